/*
 * Subclass of the library's ripple layout with only the inflation constructor, so layouts can
 * refer to it under this package.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialRippleLayout extends com.balysv.materialripple.MaterialRippleLayout {

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
