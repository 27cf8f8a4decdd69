package com.video.animation.maker.widget.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravetro.fclib.io.ProjectExport;
import com.video.animation.maker.R;

/**
 * Fixed spinner adapter offering two export formats. Each ProjectExport format constant is paired
 * with the display label at the same index. Item ids are the format constants, and indexOfValue
 * maps a constant back to its position.
 */
public class FormatSpinnerAdapter implements SpinnerAdapter {

  /**
   * The two arrays are parallel and must keep the same length: getCount uses formatValues, while
   * the views read formatLabels.
   */
  public static int[] formatValues = {ProjectExport.OUTPUT_FORMAT_MP4, ProjectExport.OUTPUT_FORMAT_GIF};
  public static String[] formatLabels = {"Video (MP4)", "Animated GIF"};

  private LayoutInflater inflater;

  public FormatSpinnerAdapter(Context context) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * The data never changes, so observers are not stored and are never notified.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    // no-op
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    // no-op
  }

  /**
   * Returns -1 for a format constant that is not listed.
   */
  public int indexOfValue(int value) {
    int result = -1;

    for (int i = 0; i < formatValues.length; ++i) {
      if (formatValues[i] == value) {
        result = i;
        break;
      }
    }

    return result;
  }

  @Override
  public int getCount() {
    return formatValues.length;
  }

  @Override
  public Object getItem(int i) {
    return formatLabels[i];
  }

  @Override
  public long getItemId(int i) {
    // The id is the format constant itself, and it stays stable because the arrays are fixed,
    // which matches hasStableIds.
    return formatValues[i];
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getView(int pos, View cachedView, ViewGroup parent) {
    // A recycled view is reused as is; the layout's root must be a TextView for the cast below.
    View itemView = ((null == cachedView) ?
      inflater.inflate(R.layout.spinner_fps_item, parent, false) : cachedView);

    ((TextView) itemView).setText(formatLabels[pos]);

    return itemView;
  }

  @Override
  public View getDropDownView(int pos, View cachedView, ViewGroup parent) {
    View itemView = ((null == cachedView) ?
      inflater.inflate(R.layout.spinner_fps_dropdown_item, parent, false) : cachedView);

    ((TextView) itemView).setText(formatLabels[pos]);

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
    // There are always two entries, so the adapter is never empty.
    return false;
  }
}
