package com.video.animation.maker;

/**
 * The styleable arrays of res/values/attrs.xml that the custom widgets read by index.
 */
public final class ResourceIds {
    public static final class Styleable {
        public static final int[] DialogActionBar = R.styleable.DialogActionBar;
        public static final int[] CTextView = R.styleable.CTextView;
        public static final int[] CLinearLayout = R.styleable.CLinearLayout;
        public static final int[] RatioFrameLayout = R.styleable.RatioFrameLayout;
        public static final int[] ExportLayout = R.styleable.ExportLayout;
    }
}
