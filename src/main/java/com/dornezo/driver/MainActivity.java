package com.dornezo.driver;

import android.content.Context;
import android.os.Bundle;

import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.zalnevan.DeliveryFragment;
import com.zalnevan.InactiveFragment;

/**
 * The launcher: shows the activation status for a driver whose stored profile is not active yet,
 * and the delivery home for an active one.
 */
public class MainActivity extends BaseActivity {

    public GeneralFunctions generalFunc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generalFunc = MyApp.getInstance().getGeneralFun(getActContext());
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            boolean active = generalFunc.getJsonValue("eStatus", generalFunc.retrieveValue("User_Profile")).equalsIgnoreCase("active");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, active ? new DeliveryFragment() : new InactiveFragment()).commit();
        }
    }

    public Context getActContext() {
        return MainActivity.this;
    }
}
