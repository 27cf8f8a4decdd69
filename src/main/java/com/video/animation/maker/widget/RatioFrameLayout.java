package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.video.animation.maker.R;

/**
 * Custom frame which preserve a specific aspect ratio. The aspect ratio can be set programmatically
 * or from an XML attribute. The format of the string is width:height.
 */
public class RatioFrameLayout extends FrameLayout {

  /**
   * Width divided by height; 1 keeps the frame square until a ratio is set in XML or code.
   */
  private float aspectRatio = 1f;

  public RatioFrameLayout(Context context) {
    this(context, null);
  }

  public RatioFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray typedArray = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.RatioFrameLayout, defStyleAttr, 0);

    String aspectRatio = null;

    final int attrCount = typedArray.getIndexCount();
    for (int i = 0; i < attrCount; i++) {
      final int attr = typedArray.getIndex(i);
      switch (attr) {
        // Matches the attribute's index within the styleable, not a resource id.
        case R.styleable.RatioFrameLayout_aspectRatio:
          aspectRatio = typedArray.getString(attr);
          break;
      }
    }

    // The array must be recycled before parsing the ratio, which can throw on a malformed string.
    typedArray.recycle();

    if (null != aspectRatio) {
      setAspectRatio(aspectRatio);
    }
  }

  public void setAspectRatio(String ratio) {
    // Expects exactly "w:h"; a string without a colon throws ArrayIndexOutOfBoundsException and a
    // non-number throws NumberFormatException. "16:9" gives about 1.778.
    final String[] parts = ratio.split(":");
    aspectRatio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
    requestLayout();
  }

  public void setAspectRatio(float ratio) {
    aspectRatio = ratio;
    requestLayout();
  }

  @Override
  public boolean shouldDelayChildPressedState() {
    return false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    float expectedWidth = 0f;
    float expectedHeight = 0f;

    if (MeasureSpec.AT_MOST == widthMode) {
      // parent has max width restriction

      if (MeasureSpec.AT_MOST == heightMode) {
        // parent has max height restriction

        // start with width
        expectedWidth = heightSize * aspectRatio;
        // Both candidates are computed so the smaller box wins: with 1000x500 max and ratio 16/9,
        // width from height is about 889, which fits, so height stays 500.
        expectedHeight = widthSize / aspectRatio;

        if (expectedWidth > widthSize) {
          // width dominant restriction
          expectedWidth = widthSize;
        } else if (expectedHeight > heightSize) {
          // height dominant restriction
          expectedHeight = heightSize;
        } else {
          // matches restrictions
          expectedWidth = widthSize;
          // Reached when neither candidate exceeds its limit, which holds only when the ratio
          // matches the box exactly.
          expectedHeight = heightSize;
        }

      } else if (MeasureSpec.EXACTLY == heightMode) {
        // fixed height

        // we are not allowed to exceed max width
        expectedWidth = Math.min(heightSize * aspectRatio, widthSize);
        expectedHeight = heightSize;

      } else if (MeasureSpec.UNSPECIFIED == heightMode) {

        // satisfy minimum height requirement
        expectedWidth = widthSize;
        expectedHeight = widthSize / aspectRatio;

      } else {
        // TODO some other mode?
      }

    } else if (MeasureSpec.EXACTLY == widthMode) {
      // fixed width

      if (MeasureSpec.EXACTLY == heightMode) {
        // parent has fixed height

        // start with width
        expectedWidth = heightSize * aspectRatio;
        expectedHeight = widthSize / aspectRatio;

        if (expectedWidth > widthSize) {
          // width dominant restriction
          expectedWidth = widthSize;
        } else if (expectedHeight > heightSize) {
          // height dominant restriction
          expectedHeight = heightSize;
        } else {
          // matches restrictions
          expectedWidth = widthSize;
          expectedHeight = heightSize;
        }

      } else if (MeasureSpec.AT_MOST == heightMode) {
        // we are not allowed to exceed max height
        expectedWidth = widthSize;
        expectedHeight = Math.min(widthSize / aspectRatio, heightSize);

      } else if (MeasureSpec.UNSPECIFIED == heightMode) {

        // satisfy minimum height requirement
        expectedWidth = widthSize;
        expectedHeight = widthSize / aspectRatio;

      } else {
        // TODO some other mode?
      }

    } else if (MeasureSpec.UNSPECIFIED == widthMode) {
      // no width requirement by parent

      if (MeasureSpec.EXACTLY == heightMode) {
        // parent mandated height

        // satisfy minimum width requirement
        expectedWidth = heightSize * aspectRatio;
        expectedHeight = heightSize;

      } else if (MeasureSpec.AT_MOST == heightMode) {
        // we are not allowed to exceed max height

        // satisfy minimum width requirement
        expectedWidth = heightSize * aspectRatio;
        expectedHeight = heightSize;

      } else if (MeasureSpec.UNSPECIFIED == heightMode) {
        // we set the size

        // keep current size
      }
    }

    // A zero result means no rule applied (both unspecified, or an unknown mode), so the parent's
    // specs pass through unchanged.
    if ((0 != expectedWidth) && (0 != expectedHeight)) {
      // try to honor aspect ratio for fixed or max dimensions
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(expectedWidth), MeasureSpec.EXACTLY);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(expectedHeight), MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
