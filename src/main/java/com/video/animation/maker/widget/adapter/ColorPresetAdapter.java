package com.video.animation.maker.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.presets.ColorPreset;
import com.video.animation.maker.widget.PresetColorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists color presets, built-in ones first and then a replaceable custom list, with each row
 * showing a name and up to five swatches. Tapping a swatch asks the listener to accept its color,
 * and falls back to onPresetClicked when the swatch is empty or the color is refused. Taps
 * elsewhere on the row and long presses report the row's adapter position.
 */
public class ColorPresetAdapter extends RecyclerView.Adapter<ColorPresetAdapter.ColorPresetViewHolder> {

  /**
   * Held by reference; its size sets where custom presets begin.
   */
  private final ArrayList<ColorPreset> builtInPresets;
  private ArrayList<ColorPreset> customPresets;
  private ColorPresetListener listener;

  public ColorPresetAdapter(ArrayList<ColorPreset> builtInPresets, ColorPresetListener listener) {
    super();

    this.builtInPresets = builtInPresets;
    this.listener = listener;
    this.customPresets = new ArrayList<>();

    setHasStableIds(false);
  }

  /**
   * Copies the given presets into this adapter's own list and then refreshes every row.
   */
  public void setCustomPresets(List<ColorPreset> presets) {
    customPresets.clear();
    customPresets.addAll(presets);
    notifyDataSetChanged();
  }

  public ColorPreset getPreset(int position) {
    // Built-ins come first. Example: with 3 built-ins, position 4 reads custom index 1. Positions
    // past both lists throw.
    return position < builtInPresets.size()
        ? builtInPresets.get(position)
        : customPresets.get(position - builtInPresets.size());
  }

  @Override
  public ColorPresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(ColorPresetViewHolder holder, int position) {
    fillViewHolder(holder, position);
  }

  @Override
  public int getItemCount() {
    return builtInPresets.size() + customPresets.size();
  }

  public ColorPresetViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
    final View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_color_preset, parent, false);

    return new ColorPresetViewHolder(itemView, listener);
  }

  public void fillViewHolder(ColorPresetViewHolder holder, int position) {
    final ColorPreset preset = getPreset(position);

    holder.titleView.setText(preset.name);

    final int numColors = preset.colors.size();
    // There are always five swatches. Colors past the fifth are not shown, and unused swatches get
    // color 0, which onClick treats as empty.
    for (int i = 0; i < 5; ++i) {
      if (i < numColors) {
        holder.colorViews[i].setColor(preset.colors.get(i));
      } else {
        holder.colorViews[i].setColor(0);
      }
    }
  }

  public static final class ColorPresetViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {

    public PresetColorView[] colorViews;
    public TextView titleView;

    private ColorPresetListener listener;

    public ColorPresetViewHolder(View itemView, ColorPresetListener listener) {
      super(itemView);

      this.listener = listener;

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);

      titleView = (TextView) itemView.findViewById(R.id.title);

      colorViews = new PresetColorView[5];
      colorViews[0] = (PresetColorView) itemView.findViewById(R.id.colorPreset1);
      colorViews[1] = (PresetColorView) itemView.findViewById(R.id.colorPreset2);
      colorViews[2] = (PresetColorView) itemView.findViewById(R.id.colorPreset3);
      colorViews[3] = (PresetColorView) itemView.findViewById(R.id.colorPreset4);
      colorViews[4] = (PresetColorView) itemView.findViewById(R.id.colorPreset5);

      // Swatches get their own click listeners so that onClick can tell them apart by id. Any
      // other view id reaches the default branch.
      for (PresetColorView colorView : colorViews) {
        colorView.setOnClickListener(this);
        colorView.setOnLongClickListener(this);
      }
    }

    @Override
    public void onClick(View view) {
      int viewIndex;

      switch (view.getId()) {
        case R.id.colorPreset1:
          viewIndex = 0;
          break;

        case R.id.colorPreset2:
          viewIndex = 1;
          break;

        case R.id.colorPreset3:
          viewIndex = 2;
          break;

        case R.id.colorPreset4:
          viewIndex = 3;
          break;

        case R.id.colorPreset5:
          viewIndex = 4;
          break;

        default:
          viewIndex = -1;
      }

      if (-1 != viewIndex) {
        final int color = colorViews[viewIndex].getColor();
        // An empty swatch, or a color the listener refuses, counts as a tap on the whole preset.
        if (0 == color) {
          // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being laid
          // out again.
          listener.onPresetClicked(getAdapterPosition());

        } else if (!listener.acceptColor(color)) {
          listener.onPresetClicked(getAdapterPosition());
        }

      } else {
        listener.onPresetClicked(getAdapterPosition());
      }
    }

    @Override
    public boolean onLongClick(View view) {
      // The listener's result decides whether the long press is consumed.
      return listener.onPresetLongClicked(getAdapterPosition());
    }
  }

  public interface ColorPresetListener {
    public boolean acceptColor(int color);

    public void onPresetClicked(int position);

    public boolean onPresetLongClicked(int position);
  }
}
