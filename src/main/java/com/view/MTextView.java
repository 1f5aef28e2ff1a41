/*
 * AppCompat text view with only the constructor that layout inflation uses, so it is meant to be
 * declared in XML.
 */
package com.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MTextView extends AppCompatTextView {

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
