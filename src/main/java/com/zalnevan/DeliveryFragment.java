/*
 * Inflates the fragment_delivery layout as this fragment's view and keeps a reference to it in
 * fragmentView; no data or listeners are attached.
 */
package com.zalnevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornezo.driver.R;

public class DeliveryFragment extends Fragment {

    View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the view to container to the fragment manager.
        fragmentView = inflater.inflate(R.layout.fragment_delivery, container, false);

        return fragmentView;
    }
}
