/*
 * Feeds a RecyclerView of background thumbnails: up to two custom slots as header rows, then every
 * name listed under the bg_presets asset folder. Callers push the selection and slot contents
 * through updateSelection and updateCustomSlotOne/Two. PresetItem.update reports whether anything
 * changed, and only then are headerCount and selectedPosition recomputed and rows refreshed.
 * Custom slot drawables are built once in createDrawable, while preset rows load in the background
 * through ThumbnailLoadTask, and all rows share one LruCache keyed by asset name. Clicks return
 * adapter positions, which getItemAt maps back to a PresetItem.
 */
package com.video.animation.maker.widget.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.video.animation.maker.R;
import com.video.animation.maker.project.AssetImageLoader;
import com.video.animation.maker.util.BitmapLoader;
import com.video.animation.maker.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

public class BackgroundAdapter
    extends RecyclerView.Adapter<BackgroundAdapter.ThumbnailViewHolder> {

  /**
   * Asset names read once in the constructor. Their order is the row order after the headers.
   */
  private ArrayList<String> presetNames;

  /**
   * These three holders are never replaced; only their fields change through update.
   */
  private final PresetItem selectedItem;
  private final PresetItem customSlotOne;
  private final PresetItem customSlotTwo;

  private OnItemClickListener listener;

  /**
   * Built when a slot changes and reused on every bind, so binding a header row does no decoding.
   */
  private Drawable slotOneDrawable;
  private Drawable slotTwoDrawable;

  private Context context;
  /**
   * Adapter position of the selected row, or -1 when nothing matches. It stays 0 (the int default)
   * until computeSelectedPosition first runs.
   */
  private int selectedPosition;
  /**
   * Number of non-empty custom slots (0, 1 or 2), which is also the offset of the first preset
   * row.
   */
  private int headerCount;

  private LruCache<String, Bitmap> thumbnailCache;

  private final int thumbnailHeight;

  public BackgroundAdapter(Context context, OnItemClickListener listener) {
    super();

    this.context = context;
    this.listener = listener;

    selectedItem = new PresetItem();
    customSlotOne = new PresetItem();
    customSlotTwo = new PresetItem();

    presetNames = new ArrayList<String>();

    // set the cache size to 1/8th the available memory
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Sizes are in kilobytes. Example: a 256 MB heap gives maxMemory 262144 and a cache of 32768
    // KB.
    final int cacheSize = maxMemory / 8;

    thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String s, Bitmap bitmap) {
        // measure size in kilobytes
        return computeSize(s, bitmap);
      }

      protected int computeSize(String s, Bitmap bitmap) {
        // Counts 4 bytes per pixel, in KB to match cacheSize. Example: a 300 x 200 bitmap counts
        // as 240000 / 1024 = 234 KB.
        return (4 * bitmap.getWidth() * bitmap.getHeight()) / 1024;
      }
    };

    loadPresetNames(context, presetNames);

    final Resources resources = context.getResources();
    thumbnailHeight = resources.getDimensionPixelSize(R.dimen.project_background_image_preview_target_heigh);
  }

  public void updateSelection(String value, String source) {
    // Only the old and new rows are refreshed, since the row layout does not change; -1 on either
    // side means there is no row to refresh.
    if (selectedItem.update(value, source)) {
      final int oldSelection = selectedPosition;

      computeSelectedPosition();

      if (-1 != oldSelection) {
        notifyItemChanged(oldSelection);
      }
      if (-1 != selectedPosition) {
        notifyItemChanged(selectedPosition);
      }
    }
  }

  public void updateCustomSlotOne(String value, String source) {
    // A slot change can alter headerCount and shift every preset row, so the whole list is
    // refreshed instead of single items.
    if (customSlotOne.update(value, source)) {
      if (customSlotOne.isEmpty()) {
        slotOneDrawable = null;
      } else {
        slotOneDrawable = createDrawable(customSlotOne);
      }
      // headerCount must be updated before computeSelectedPosition, because a preset's row is its
      // index plus headerCount.
      updateHeaderCount();
      computeSelectedPosition();
      notifyDataSetChanged();
    }
  }

  public void updateCustomSlotTwo(String value, String source, boolean forceUpdate) {
    // forceUpdate forces a rebuild even when value and source are unchanged.
    if (customSlotTwo.update(value, source) || forceUpdate) {
      if (customSlotTwo.isEmpty()) {
        slotTwoDrawable = null;
      } else {
        slotTwoDrawable = createDrawable(customSlotTwo);
      }
      updateHeaderCount();
      computeSelectedPosition();
      notifyDataSetChanged();
    }
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Uses the same position mapping as fillViewHolder. Example: with only slot two set (headerCount
   * 1), position 0 is slot two and position 1 is preset 0; with both slots empty, position 0 is
   * preset 0. Returns null when no slot applies and there are no presets.
   */
  public PresetItem getItemAt(int position) {
    PresetItem result = null;

    if (0 == position) {

      // first item: slot one if set, otherwise slot two, otherwise a preset

      if (!customSlotOne.isEmpty()) {
        // use slot one
        result = customSlotOne;

      } else if (!customSlotTwo.isEmpty()) {
        // use slot two
        result = customSlotTwo;
      }

    } else if (1 == position) {

      // second item is slot two only when both slots are set,
      // otherwise it is a preset

      if ((customSlotOne.isEmpty() || customSlotTwo.isEmpty())) {
        // skip the header items
        position = position - headerCount;
      } else {
        // use slot two
        result = customSlotTwo;
      }

    } else {
      // skip the header items
      position = position - headerCount;
    }

    if (null == result) {
      if (!presetNames.isEmpty()) {
        // A new item is built on each call. Its type stays at the default 0, which is the preset
        // code.
        result = new PresetItem(presetNames.get(position), "preset");
      }
    }

    return result;
  }

  @Override
  public int getItemCount() {
    return headerCount + presetNames.size();
  }

  @Override
  public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
    fillViewHolder(holder, position);
  }

  public ThumbnailViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
    final View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_bg_image, parent, false);

    // Every holder gets the same cache, so a thumbnail decoded for one row serves any later row
    // with that preset.
    return new ThumbnailViewHolder(itemView, listener, thumbnailCache);
  }

  public void fillViewHolder(ThumbnailViewHolder holder, int position) {
    // Stored so that a click reports the position this holder was last bound to.
    holder.position = position;
    // A recycled holder's pending preset load must not overwrite the row bound now.
    if (null != holder.loadTask) {
      holder.loadTask.cancel(true);
    }
    holder.thumbnailView.setSelected(position == selectedPosition);

    // Row 0 is slot one, else slot two, else the first preset; row 1 is slot two only when both
    // slots are set. Preset rows index presetNames at position minus headerCount.
    if (0 == position) {

      // first item: slot one if set, otherwise slot two, otherwise a preset

      if (!customSlotOne.isEmpty()) {

        // use slot one
        holder.thumbnailView.setImageDrawable(slotOneDrawable);

      } else if (!customSlotTwo.isEmpty()) {

        // use slot two
        holder.thumbnailView.setImageDrawable(slotTwoDrawable);

      } else {

        // use preset
        holder.loadThumbnail(presetNames.get(position));
      }

    } else if (1 == position) {

      // second item is slot two only when both slots are set,
      // otherwise it is a preset

      if ((customSlotOne.isEmpty() || customSlotTwo.isEmpty())) {

        // use preset
        holder.loadThumbnail(presetNames.get(position - headerCount));

      } else {

        // use slot two
        holder.thumbnailView.setImageDrawable(slotTwoDrawable);
      }

    } else {

      // use preset
      holder.loadThumbnail(presetNames.get(position - headerCount));
    }
  }

  private void computeSelectedPosition() {
    // Reset first, so that an empty selection or one that matches no row leaves -1.
    selectedPosition = -1;

    if (!selectedItem.isEmpty()) {
      // Presets are found by name with a linear search. Example: with headerCount 2, a match at
      // index 3 gives row 5.
      if (0 == selectedItem.type) {

        // selected item is a preset

        for (int i = 0; i < presetNames.size(); ++i) {
          final String preset = presetNames.get(i);

          if (preset.equals(selectedItem.value)) {
            selectedPosition = i + headerCount;
            break;
          }
        }

      } else {

        // selected item is a custom source

        if (!customSlotOne.isEmpty() && !customSlotTwo.isEmpty()) {

          // SLOT ONE, when enabled
          // SLOT TWO, when enabled
          if (customSlotOne.isSameAs(selectedItem)) {
            selectedPosition = 0;
          } else if (customSlotTwo.isSameAs(selectedItem)) {
            selectedPosition = 1;
          }

        } else if (customSlotOne.isSameAs(selectedItem) ||
            customSlotTwo.isSameAs(selectedItem)) {

          // the selected item matches one of the two custom slots

          // there is only one header
          selectedPosition = 0;
        }
      }
    }
  }

  private void updateHeaderCount() {
    // Equivalent to counting the non-empty slots.
    if (customSlotOne.isEmpty()) {
      if (customSlotTwo.isEmpty()) {
        headerCount = 0;

      } else {
        headerCount = 1;
      }

    } else {
      if (customSlotTwo.isEmpty()) {
        headerCount = 1;

      } else {
        headerCount = 2;
      }
    }
  }

  private Drawable createDrawable(PresetItem item) {
    Drawable result = null;
    // Color items hold the color as a decimal integer string; a value that does not parse throws
    // NumberFormatException.
    if (1 == item.type) {

      result = new ColorDrawable(Integer.parseInt(item.value));

    } else if (0 == item.type) {

      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      // This first pass fills only outWidth and outHeight, with no pixel data, so the scale can be
      // chosen before the real decode.
      BitmapFactory.decodeFile(item.value, options);

      // Integer division: a source no taller than twice the target gives 1 or 0, clamped to 1, so
      // the image is only subsampled when it is at least twice the target height.
      final int scale = Math.max(1, (options.outHeight / thumbnailHeight));

      // Example: outHeight 1000 and thumbnailHeight 300 give a sample size of 3.
      options.inSampleSize = scale;
      options.inJustDecodeBounds = false;

      final Bitmap bitmap = BitmapFactory.decodeFile(item.value, options);

      result = new BitmapDrawable(context.getResources(), bitmap);

    } else if (2 == item.type) {

      // Imported items store a URI string. Only its path is decoded, at a fixed sample size of 6,
      // and a failed decode leaves the result null. Any type other than 0, 1 or 2 also returns
      // null.
      final String path = Uri.parse(item.value).getPath();
      final Bitmap bitmap = BitmapLoader.decodeSampled(path, 6);
      if (null != bitmap) {
        result = new BitmapDrawable(context.getResources(), bitmap);
      }
    }
    return result;
  }

  private void loadPresetNames(Context context, ArrayList<String> presetNames) {
    final AssetManager assets = context.getAssets();
    // On IOException the error is printed and whatever names were added so far stay, so the list
    // may be empty.
    try {

      final String assetPath = "bg_presets";
      String[] names = assets.list(assetPath);
      if (null != names) {

        for (String name : names) {
          presetNames.add(name);
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Defines how we handle item click events.
   */
  public static interface OnItemClickListener {
    public void onItemClick(int position);
  }

  /**
   * Holds a background choice as value and source strings, with type derived from source in
   * update: 0 preset, 1 color, 2 import, -1 anything else.
   */
  public static final class PresetItem {
    public String value;
    public String source;
    public int type;

    // 0 = preset
    // 1 = color
    // 2 = import

    public PresetItem() {
    }

    public PresetItem(String value, String source) {
      this.value = value;
      this.source = source;
    }

    /**
     * Returns true only when value or source differs from the current one. Only then are both
     * replaced and type re-derived, so repeated calls with the same pair trigger no refresh.
     */
    public boolean update(String value, String source) {
      boolean result = false;

      if (!StringUtils.isSameString(this.value, value) ||
          !StringUtils.isSameString(this.source, source)) {

        this.value = value;
        this.source = source;

        if (StringUtils.isSameString(source, "preset")) {
          type = 0;
        } else if (StringUtils.isSameString(source, "color")) {
          type = 1;
        } else if (StringUtils.isSameString(source, "import")) {
          type = 2;
        } else {
          type = -1;
        }

        result = true;
      }

      return result;
    }

    public boolean isEmpty() {
      // Empty only when both strings are blank; an item with just one of them set counts as
      // present.
      return StringUtils.isBlank(value) && StringUtils.isBlank(source);
    }

    public boolean isSameAs(PresetItem item) {
      return StringUtils.isSameString(value, item.value)
          && StringUtils.isSameString(source, item.source);
    }
  }

  public static class ThumbnailViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    /**
     * Set in fillViewHolder each time the holder is bound, and passed to the listener on click.
     */
    public int position;
    public ImageButton thumbnailView;
    public ThumbnailLoadTask loadTask;

    private OnItemClickListener listener;

    private LruCache<String, Bitmap> cache;

    public ThumbnailViewHolder(View itemView, OnItemClickListener listener,
                               LruCache<String, Bitmap> cache) {

      super(itemView);

      this.listener = listener;
      this.cache = cache;

      thumbnailView = (ImageButton) itemView.findViewById(R.id.image);
      thumbnailView.setOnClickListener(this);
    }

    /**
     * A fresh task is made for every load, since an AsyncTask runs only once. The old task is
     * cancelled so that a late result cannot overwrite this row.
     */
    public void loadThumbnail(String preset) {
      if (null != loadTask) {
        // cancel any previous task
        loadTask.cancel(true);
      }

      loadTask = new ThumbnailLoadTask(thumbnailView.getContext(), thumbnailView, cache);
      loadTask.startLoad(preset);
    }

    @Override
    public void onClick(View view) {
      if (null != listener) {
        listener.onItemClick(position);
      }
    }
  }

  /**
   * One-shot loader for one preset thumbnail. startLoad serves a cache hit at once; otherwise it
   * clears the view and decodes in the background, then caches and shows the result.
   */
  private static final class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
    private Context context;
    private ImageView imageView;
    private LruCache<String, Bitmap> cache;
    private String path;

    public ThumbnailLoadTask(Context context, ImageView imageView,
                             LruCache<String, Bitmap> cache) {
      this.context = context;
      this.imageView = imageView;
      this.cache = cache;
    }

    public void startLoad(String path) {
      this.path = path;

      final Bitmap cachedBitmap = cache.get(path);
      if (null != cachedBitmap) {
        imageView.setImageBitmap(cachedBitmap);

      } else {
        // Clearing first keeps a recycled row from showing its previous thumbnail while the new
        // one decodes.
        imageView.setImageBitmap(null);
        this.execute(path);
      }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      return decodeThumbnail(params);
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
      // A cancelled task still caches any bitmap it finished, so a later bind finds it, but it
      // leaves the view alone because the view may now belong to another row.
      cacheBitmap(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      showBitmap(bitmap);
    }

    protected Bitmap decodeThumbnail(String... params) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 6;
      // Presets are always decoded at 1/6 of their size, whatever the row height.
      return AssetImageLoader.loadAssetBitmap(context, "bg_presets", params[0], options);
    }

    protected void cacheBitmap(Bitmap bitmap) {
      if (null == bitmap) {
        cache.remove(path);
      } else {
        cache.put(path, bitmap);
      }
    }

    protected void showBitmap(Bitmap bitmap) {
      if (null == bitmap) {
        cache.remove(path);
      } else {
        cache.put(path, bitmap);
      }
      // A null result removes the cache entry and also clears the image.
      imageView.setImageBitmap(bitmap);
    }
  }
}
