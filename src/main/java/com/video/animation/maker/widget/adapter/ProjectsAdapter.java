/*
 * Lists saved projects in a RecyclerView from a cursor, with an "add project" tile at position 0
 * and each later position mapped to cursor row position minus one. Each project row owns a
 * ThumbnailLoader that, in a posted step, composites one frame's background and layer files on an
 * AsyncTask and keeps the result in an LRU cache sized in kilobytes. A multi-selection is tracked
 * by position and by id side by side, and it is reset whenever the cursor is swapped. Clicks reach
 * the listener with the position and id recorded at bind time.
 */
package com.video.animation.maker.widget.adapter;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.video.animation.maker.App;
import com.video.animation.maker.R;
import com.video.animation.maker.database.FramesTable;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.util.AspectRatioUtils;
import com.video.animation.maker.util.AspectRatioUtils.ScaledSize;

import java.io.File;
import java.util.List;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {

    private ProjectActionListener listener;
    private Cursor cursor;
    private android.support.v4.util.LruCache<Long, Bitmap> bitmapCache;

    /**
     * Selection is stored twice: by adapter position for drawing the selected state, and by
     * project id for getSelectedIds; toggleSelection and clearSelection keep the two sets and
     * selectedCount in step.
     */
    private final SparseBooleanArray selectedPositions;
    private final android.support.v4.util.LongSparseArray<Integer> selectedIds;
    private int selectedCount;

    public ProjectsAdapter(ProjectActionListener listener) {

        this.listener = listener;
        selectedPositions = new SparseBooleanArray();
        selectedIds = new android.support.v4.util.LongSparseArray<Integer>();

        // The cache gets an eighth of the heap limit in kilobytes; a 64 MB limit gives 65536 KB
        // and an 8192 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        bitmapCache = new android.support.v4.util.LruCache<Long, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            // Counts four bytes per pixel, matching the ARGB_8888 bitmaps built in decodeFrames; a
            // 320x180 thumbnail weighs 230400 bytes, or 225 KB.
            protected int bitmapSize(Long key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
            }
        };

        setHasStableIds(true);
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

    public Cursor swapCursor(Cursor newCursor) {

        if (newCursor == cursor) {
            return null;
        }

        final Cursor oldCursor = cursor;
        cursor = newCursor;

        // The stored positions and ids belong to the old cursor's rows, so the selection is
        // emptied along with the swap.
        selectedCount = 0;
        selectedPositions.clear();
        selectedIds.clear();
        notifyDataSetChanged();

        return oldCursor;
    }

    /**
     * Positions are converted to project ids through getItemId, so the cursor must still hold the
     * row being toggled.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position)) {
            selectedCount--;
            selectedPositions.delete(position);
            selectedIds.delete(getItemId(position));
        } else {
            selectedCount++;
            selectedPositions.append(position, true);
            selectedIds.put(getItemId(position), position);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedCount = 0;
        selectedPositions.clear();
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * LongSparseArray keeps its keys sorted, so the ids come back in ascending order and not in
     * the order they were selected.
     */
    public long[] getSelectedIds() {
        final int count = selectedIds.size();
        final long[] result = new long[count];
        for (int i = 0; i < count; i++) {
            result[i] = selectedIds.keyAt(i);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // One slot more than the cursor rows, for the add tile at position 0.
        return 1 + (cursor != null ? cursor.getCount() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 100 is the add tile at the top; every other position is a project row of type 101.
        return position == 0 ? 100 : 101;
    }

    @Override
    public long getItemId(int position) {
        long result = 0;
        final Cursor data = cursor;
        // Position 0, the add tile, keeps id 0; position 3 reads cursor row 2.
        if (position > 0) {
            if (data.moveToPosition(position - 1)) {
                result = data.getLong(0);
            }
        }
        return result;
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ProjectViewHolder holder;
        if (100 == viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.list_item_add_project, viewGroup, false);

            holder = new ProjectViewHolder(view, listener);

        } else {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.list_item_project, viewGroup, false);

            holder = new ProjectViewHolder(view, listener);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.thumbnailLoader = new ThumbnailLoader(holder.imageView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder viewHolder, int i) {
        final Cursor data = cursor;

        if (i > 0) {
            data.moveToPosition(i - 1);
            // The holder stores the bound position and id itself, so clicks report these values
            // instead of asking the adapter.
            viewHolder.position = i;
            viewHolder.itemId = data.getLong(0);
            final String name = data.getString(1);
            if (name != null) {
                viewHolder.titleView.setText(name);
            } else {
                viewHolder.titleView.setText("");
            }

            final int frameWidth = data.getInt(3);
            final int frameHeight = data.getInt(4);
            // Only projects with positive frame sizes get a thumbnail. The cursor columns are 2
            // for the fps and 3 and 4 for the width and height passed to the loader.
            if (frameWidth > 0 && frameHeight > 0) {
                viewHolder.thumbnailLoader.load(data.getLong(0), data.getInt(2), data.getInt(3), data.getInt(4));
            } else {
                viewHolder.imageView.setImageBitmap(null);
            }

            // Restores the highlight from the position-keyed selection, since recycled views can
            // carry another row's state.
            viewHolder.itemView.setSelected(selectedPositions.get(i));
        }

    }

    public interface ProjectActionListener {
        public void onProjectClick(int position, long itemId);

        public boolean onProjectLongClick(int position, long itemId);

        public void onAddClick();
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public int position;
        public long itemId;
        public TextView titleView;
        public ImageView imageView;
        public ThumbnailLoader thumbnailLoader;
        public ProjectActionListener listener;

        public ProjectViewHolder(View view, ProjectActionListener listener) {
            super(view);
            this.listener = listener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the add tile keeps itemId 0, as it is never bound, so that value selects the
            // add action.
            if (0 == itemId) {
                listener.onAddClick();

            } else {
                listener.onProjectClick(position, itemId);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press on the add tile returns false, leaving the event unconsumed.
            return 0 < itemId ? listener.onProjectLongClick(position, itemId) : false;
        }
    }

    /**
     * Manages thumbnail loading for each item.
     */
    final class ThumbnailLoader implements Runnable {

        /**
         * Created on the thread that builds the holder, so run is posted back to that thread's
         * queue.
         */
        Handler handler = new Handler();

        long projectId;
        int fps;
        int thumbWidth;
        int thumbHeight;
        /**
         * Stays null when the project directory is unavailable, and then no load is posted.
         */
        String projectPath;
        ImageView imageView;

        ThumbnailTask loadTask;

        public ThumbnailLoader(ImageView imageView) {
            this.imageView = imageView;
        }

        public void load(long projectId, int fps, int thumbWidth, int thumbHeight) {
            final File projectDir = FileManager.getProjectDir(imageView.getContext(), projectId);

            this.projectId = projectId;
            this.fps = fps;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;

            if (projectDir != null) {
                projectPath = projectDir.getAbsolutePath();

            } else {
                Log.e("ProjectsAdapter", "ImageLoader -> External storage not available!!!!");
                projectPath = null;
            }

            // Cancels the task started for an earlier bind so its preview is not shown, because
            // projectId now belongs to the new binding.
            if (loadTask != null) {
                loadTask.cancel(true);
            }

            // Shows the cached thumbnail at once; a cache miss sets null and clears the previous
            // project's image from the recycled view.
            final Bitmap bitmap = bitmapCache.get(projectId);
            imageView.setImageBitmap(bitmap);

            // Dropping any pending run before posting means rapid rebinds start a single task, and
            // it reads the view's measured size later instead of during binding.
            handler.removeCallbacks(this);
            if (projectPath != null) handler.post(this);
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {

            // Fits the project's frame size into the image view's measured size, which sets the
            // size of the thumbnail bitmap.
            final AspectRatioUtils.ScaledSize size = AspectRatioUtils.fitSize(
                    thumbWidth,
                    thumbHeight,
                    imageView.getMeasuredWidth(),
                    imageView.getMeasuredHeight());

            // load thumbnail
            loadTask = new ThumbnailTask();
            // From Honeycomb on, the thread pool lets several thumbnails decode at once instead of
            // queuing on the serial executor.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, size);

            } else {
                loadTask.execute(size);
            }
        }

        class ThumbnailTask extends AsyncTask<ScaledSize, Bitmap, Bitmap> {

            @Override
            protected Bitmap doInBackground(AspectRatioUtils.ScaledSize... params) {
                return decodeFrames(params);
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                showPreview(values);
            }

            protected Bitmap decodeFrames(AspectRatioUtils.ScaledSize... params) {
                final AspectRatioUtils.ScaledSize size = params[0];
                Bitmap result = null;
                final SQLiteDatabase db = App.getDatabase();
                // The thumbnail is the first of the frames taken every half second. For example,
                // fps 10 queries interval 5, and values under 2 clamp to 1.
                if (db != null && db.isOpen()) {
                    // query the frame used for the thumbnail
                    final Cursor frameCursor = FramesTable.queryFramesByInterval(
                            db, "_id", projectId, Math.max(1, fps / 2));

                    if (frameCursor.moveToFirst()) {
                        // The target bitmap is created only when a frame exists; with no frames
                        // the result stays null and nothing is published.
                        result = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                        final long frameId = frameCursor.getLong(0);
                        final List<Layer> layers = ProjectsManager.getLayers(db, projectId);
                        // One slot is added for the background; with 2 layers there are 3 entries,
                        // index 0 for the background at full opacity and 1 and 2 for the layer
                        // files of this frame.
                        final int numLayers = layers.size() + 1;
                        final String[] filePaths = new String[numLayers];
                        final float[] opacities = new float[numLayers];
                        // add bg layer
                        filePaths[0] = projectPath + "/" + FileManager.getBackgroundFileName();
                        opacities[0] = 1.0f;

                        for (int i = 0; i < layers.size(); i++) {
                            filePaths[i + 1] = projectPath + "/" +
                                    FileManager.getLayerFileName(layers.get(i).id, frameId);
                            opacities[i + 1] = layers.get(i).opacity;
                        }

                        // Render
                        FramesManager.loadFrame(filePaths, opacities, result);

                        // The bitmap reaches the UI thread through onProgressUpdate, because
                        // onPostExecute is not overridden here.
                        publishProgress(result);
                    }
                    // The cursor is closed whether or not a frame was found.
                    frameCursor.close();
                }
                return result;
            }

            /**
             * A task cancelled because the row was rebound to another project drops its bitmap,
             * since projectId now names that other project.
             */
            protected void showPreview(Bitmap... bitmaps) {
                if (isCancelled()) {
                    return;
                }
                // Cached under the current project id, so the next bind of that project shows it
                // without decoding.
                bitmapCache.put(projectId, bitmaps[0]);
                imageView.setImageBitmap(bitmaps[0]);
            }
        }
    }
}
