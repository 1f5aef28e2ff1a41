/*
 * AppCompat button with only the constructor that layout inflation uses, so it is meant to be
 * declared in XML.
 */
package com.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MButton extends AppCompatButton {

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
