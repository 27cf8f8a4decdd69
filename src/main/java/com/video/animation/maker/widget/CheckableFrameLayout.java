/*
 * A FrameLayout that implements Checkable by swapping its background: the selector_active drawable
 * when checked, and no background when unchecked. Because of this, setChecked replaces any
 * background that was set in XML.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.video.animation.maker.R;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
	
	private boolean checked = false;

	public CheckableFrameLayout(Context context) {
		super(context);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setBackgroundResource(R.drawable.selector_active);
		} else {
			// A resource id of 0 removes the background entirely.
			setBackgroundResource(0);
		}
	}

	@Override
	public void toggle() {
		setChecked(!this.checked);
	}

}
