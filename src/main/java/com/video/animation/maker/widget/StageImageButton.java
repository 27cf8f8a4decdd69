/*
 * Routes each non-null image set on this button, given as a resource id or a drawable, through
 * DrawableTinter with R.color.stage_button_tint before the ImageButton shows it.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.video.animation.maker.R;
import com.video.animation.maker.drawable.DrawableTinter;

public class StageImageButton extends ImageButton {

  public StageImageButton(Context context) {
    super(context);
  }

  public StageImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StageImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setImageResource(int resId) {
    // A zero id skips DrawableTinter and goes straight to the superclass, so no resource load is
    // tried for id 0.
    if (0 != resId) {
      setImageDrawable(DrawableTinter.createFromResources(getContext(), resId, R.color.stage_button_tint));
    } else {
      super.setImageResource(resId);
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // Null passes through unchanged, so clearing the image never reaches DrawableTinter.
    if (null != drawable) {
      super.setImageDrawable(DrawableTinter.createFromDrawable(getContext(), drawable, R.color.stage_button_tint));
    } else {
      super.setImageDrawable(drawable);
    }
  }
}
