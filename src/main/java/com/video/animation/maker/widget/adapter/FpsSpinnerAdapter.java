package com.video.animation.maker.widget.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.video.animation.maker.R;

public class FpsSpinnerAdapter implements SpinnerAdapter {

  /**
   * Position p holds fps p + 1, so callers select fps - 1 (the default 12 is position 11).
   */
  public static final int MAX_FPS = 60;

  private LayoutInflater inflater;

  public FpsSpinnerAdapter(Context context) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    // no-op
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    // no-op
  }

  @Override
  public int getCount() {
    return MAX_FPS;
  }

  @Override
  public Object getItem(int i) {
    return i + 1;
  }

  @Override
  public long getItemId(int i) {
    return i + 1;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getView(int pos, View cachedView, ViewGroup parent) {
    // Reuses the recycled view; the layout root must be a TextView for the cast.
    View itemView = ((null == cachedView) ?
      inflater.inflate(R.layout.spinner_fps_item, parent, false) : cachedView);

    ((TextView) itemView).setText(String.valueOf(pos + 1));

    return itemView;
  }

  @Override
  public View getDropDownView(int pos, View cachedView, ViewGroup parent) {
    View itemView = ((null == cachedView) ?
      inflater.inflate(R.layout.spinner_fps_dropdown_item, parent, false) : cachedView);

    ((TextView) itemView).setText(String.valueOf(pos + 1));

    return itemView;
  }

  @Override
  public int getItemViewType(int pos) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }
}
