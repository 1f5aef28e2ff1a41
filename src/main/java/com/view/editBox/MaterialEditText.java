package com.view.editBox;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialEditText extends com.rengwuxian.materialedittext.MaterialEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the hint and the floating label to the same text. */
    public void setBothText(String text) {
        setHint(text);
        setFloatingLabelText(text);
    }
}
