package com.video.animation.maker.widget.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.video.animation.maker.R;

public class FpsSpinnerAdapter extends ArrayAdapter<Integer> {

  /**
   * Position p holds fps p + 1, so callers select fps - 1 (the default 12 is position 11).
   */
  public static final int MAX_FPS = 60;

  public FpsSpinnerAdapter(Context context) {
    super(context, R.layout.spinner_fps_item);
    setDropDownViewResource(R.layout.spinner_fps_dropdown_item);
    // Fills the values 1 to MAX_FPS in order, so there are 60 entries and no 0 fps entry.
    for (int fps = 1; fps <= MAX_FPS; fps++) {
      add(fps);
    }
  }
}
