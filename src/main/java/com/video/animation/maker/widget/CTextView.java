/*
 * A TextView that takes a typeface from a font preset and can upper-case all its text, both set
 * through XML attributes. Constructors share init, which reads the attributes, applies the font
 * through FontCache, and reapplies the text so that any all-caps setting takes effect. From then
 * on, the setText override upper-cases every new text using the locale captured at construction.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.video.animation.maker.DeviceCacheConfig;
import com.video.animation.maker.R;
import com.video.animation.maker.util.FontCache;

import java.util.Locale;

public class CTextView extends TextView {

    private boolean allCaps;

    private Locale locale;

    public CTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Skipped in the layout editor; on devices where DeviceCacheConfig.isIceCreamSandwichMr1()
        // is true, the view is drawn with a software layer.
        if (!isInEditMode()) {
            if (DeviceCacheConfig.isIceCreamSandwichMr1()) {
                ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Captured once, so later changes to the configuration's locale do not affect how text is
        // upper-cased.
        locale = getResources().getConfiguration().locale;

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CTextView, defStyle, 0);
        int count = attributes.getIndexCount();
        int fontPreset = -1;

        for (int i = 0; i < count; i++) {
            int attr = attributes.getIndex(i);

            // A font preset of -1 means no attribute was given.
            if (attr == R.styleable.CTextView_fontPreset) {
                fontPreset = attributes.getInt(attr, -1);
            } else if (attr == R.styleable.CTextView_allCaps) {
                allCaps = attributes.getBoolean(attr, false);
            }
        }

        attributes.recycle();

        setFontId(fontPreset);

        if (allCaps) {
            // TextView's constructor sets the XML text before init has read allCaps, so the text
            // is set again here to pass it through the upper-casing override.
            setText(getText());
        }

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null and empty text pass through unchanged.
        if (allCaps && text != null && text.length() > 0) {
            text = text.toString().toUpperCase(locale);
        }
        super.setText(text, type);
    }

    public void setFontId(int fontPreset) {
        // An unknown preset, including -1, is handled by FontCache; a null result keeps the
        // current typeface.
        Typeface font = FontCache.getFontPreset(getContext(), fontPreset);
        if (font != null) {
            setTypeface(font);
        }
    }
}
