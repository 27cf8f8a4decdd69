/*
 * A button-named view that adds nothing to CTextView, so it inherits that class's font preset and
 * all-caps handling.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CButton extends CTextView {
    public CButton(Context context) {
        this(context, null);
    }

    public CButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
