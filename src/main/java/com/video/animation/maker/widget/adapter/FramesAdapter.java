/*
 * Shows a project's frames as thumbnails in a RecyclerView backed by a cursor, with one extra
 * "add" tile after the last frame. Each frame row's id comes from cursor column 0 and is combined
 * with the current layer ids into a URI, which the Universal Image Loader singleton renders with
 * the options built by updateOptions. setLayers, setPlaceholder and refreshFrame clear cached
 * bitmaps or trigger rebinds when a frame's look changes. View holders send taps to the listener
 * and treat an id of zero or less as the add tile.
 */
package com.video.animation.maker.widget.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.video.animation.maker.R;
import com.video.animation.maker.project.FrameImageLoader;
import com.video.animation.maker.widget.RatioFrameLayout;
import com.video.animation.maker.widget.timeline.TimelineFrame;

import java.util.List;

public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.FrameViewHolder> {

    private FramesManager framesManager;
    private DisplayImageOptions displayOptions;
    private FrameActionListener listener;
    private Cursor cursor;
    /**
     * Ids of the layers composited into every thumbnail URI, in list order, or null when there are
     * none.
     */
    private int[] layerIds;
    private Bitmap placeholder;

    public FramesAdapter(FramesManager framesManager, FrameActionListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
        displayOptions = null;
        layerIds = null;

        setHasStableIds(true);
    }

    /**
     * Options keep bitmaps in memory only, reset the view before each load, stretch to the exact
     * view size, and pass the frames manager and scale to the downloader as extra params; no
     * rebind is requested, so only later binds use them.
     */
    public void updateOptions(float scale) {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .extraForDownloader(FrameImageLoader.LoaderParams.create(framesManager, scale))
                .build();
    }

    public void setPlaceholder(Bitmap placeholder) {
        // The identity check avoids a full rebind when the same bitmap is set again.
        if (this.placeholder != placeholder) {
            this.placeholder = placeholder;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the layer id list that goes into each frame's URI. An empty list leaves layerIds
     * null. The cache is cleared because earlier bitmaps were built from the old layer set.
     */
    public void setLayers(List<Layer> layers) {
        final int count = layers.size();
        layerIds = null;
        if (count > 0) {
            layerIds = new int[count];
            for (int i = 0; i < count; i++) {
                layerIds[i] = layers.get(i).id;
            }
        }
        // Every cached bitmap is dropped, not just frame ones, because the layer ids are part of
        // each frame's URI.
        ImageLoader.getInstance().clearMemoryCache();
        notifyDataSetChanged();
    }

    public void refreshFrame(int position, long frameId) {
        // Removes memory-cache entries found under this frame's URI prefix, so the rebind
        // requested next decodes the frame again instead of reusing the old bitmap.
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache("file://local?frameId=" + frameId + "&", ImageLoader.getInstance().getMemoryCache());
        notifyItemChanged(position);
    }

    public Cursor swapCursor(Cursor newCursor, boolean notify) {

        // Passing the current cursor again returns null and changes nothing; otherwise the
        // previous cursor is returned to the caller and is not closed here.
        if (newCursor == cursor) {
            return null;
        }

        final Cursor oldCursor = cursor;
        cursor = newCursor;

        if (notify) {
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // The extra item is the add tile, which sits last; with 3 cursor rows the count is 4 and
        // position 3 is the tile.
        return 1 + (cursor != null ? cursor.getCount() : 0);
    }

    @Override
    public long getItemId(int position) {
        long result = 0;
        final Cursor data = cursor;
        // The add tile and a missing cursor report id 0, which the holders read as the add tile;
        // frame ids come from column 0, which stable ids rely on.
        if (data != null && getItemCount() - 1 != position) {
            if (data.moveToPosition(position)) {
                result = data.getLong(0);
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 100 marks the trailing add tile and 101 marks a frame row.
        return getItemCount() - 1 == position ? 100 : 101;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        FrameViewHolder holder;

        if (100 == viewType) {
            final RatioFrameLayout view = (RatioFrameLayout) LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.list_item_add_frame, viewGroup, false);

            // Both item kinds use a 16:9 ratio, so the add tile matches the frame thumbnails.
            view.setAspectRatio(16f / 9);
            holder = new FrameViewHolder(view, listener);

        } else {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.list_item_timeline_frame, viewGroup, false);

            ((RatioFrameLayout) view.findViewById(R.id.ratioFrameLayout)).setAspectRatio(16f / 9);
            holder = new FrameViewHolder(view, listener);
            // Starts at zero so a click before binding goes to onAddClick; binding sets the real
            // frame id.
            holder.frameId = 0;
            holder.frameView = (TimelineFrame) view.findViewById(R.id.iv_frame);
            holder.numberView = (TextView) view.findViewById(R.id.tv_number);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(FrameViewHolder viewHolder, int i) {
        final Cursor data = cursor;
        // The add tile needs no binding; frame rows are bound only when the cursor can move to
        // that row.
        if (getItemViewType(i) == 101 && data.moveToPosition(i)) {
            viewHolder.frameId = data.getLong(0);
            viewHolder.frameView.setBackground(placeholder);
            // The label counts from one, so position 0 shows "1"; the placeholder background stays
            // visible until the frame image loads.
            viewHolder.numberView.setText("" + (i + 1));
            // load frame
            ImageLoader.getInstance().displayImage(
                    FrameImageLoader.buildLayersUri(viewHolder.frameId, layerIds, false),
                    viewHolder.frameView,
                    displayOptions);
        }
    }

    public interface FrameActionListener {
        public void onFrameClick(int position, long itemId);

        public boolean onFrameLongClick(int position, long itemId);

        public void onAddClick();

        public boolean onAddLongClick();
    }

    public static class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public long frameId;
        public TimelineFrame frameView;
        public TextView numberView;
        public FrameActionListener listener;

        public FrameViewHolder(View view, FrameActionListener listener) {
            super(view);
            this.listener = listener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The add tile keeps frameId 0, so any id of zero or less is handled as the add action
            // and frame clicks report the holder's current adapter position.
            if (0 >= frameId) {
                listener.onAddClick();

            } else {
                listener.onFrameClick(getAdapterPosition(), frameId);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return 0 >= frameId ? listener.onAddLongClick() : listener.onFrameLongClick(getAdapterPosition(), frameId);
        }
    }
}
