/*
 * Lists the .mp4 and .gif files of the movies directory in a RecyclerView, newest first, with
 * titles, durations, cached thumbnails and selection. startScan runs ScanTask on the thread pool
 * to build and sort MovieFile entries, which are swapped in on the main thread. Each holder's
 * ThumbnailBinder shows a bitmap from a shared LRU cache or starts a ThumbnailTask that decodes
 * one and fills the cache. Selection is kept twice, by position and by id, and since getItemId
 * returns the position the id keys equal the positions.
 */
package com.video.animation.maker.widget.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.util.TimeFormatter;
import com.video.animation.maker.widget.gif.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieHolder> {
    private MovieClickListener clickListener;
    private MovieFile[] movies;
    /**
     * selectedPositions drives the highlighted views, while selectedIds maps each id to its
     * position and feeds getSelectedIds.
     */
    private final SparseBooleanArray selectedPositions;
    private final android.support.v4.util.LongSparseArray<Integer> selectedIds;
    private android.support.v4.util.LruCache<String, Bitmap> thumbCache;
    /**
     * The latest scan; it is cancelled before being replaced.
     */
    private ScanTask scanTask;
    private int selectedCount;

    public MovieAdapter(MovieClickListener clickListener) {
        this.clickListener = clickListener;
        selectedPositions = new SparseBooleanArray();
        selectedIds = new android.support.v4.util.LongSparseArray<>();

        // The cache budget is in kilobytes, one eighth of the maximum heap. Example: a 256 MB heap
        // gives 262144 KB, so 32768 KB of thumbnails.
        final int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        thumbCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return computeSize(key, value);
            }

            protected int computeSize(String key, Bitmap bitmap) {
                // Counts 4 bytes per pixel, in kilobytes. Example: 96 by 96 gives 36; a 15 by 15
                // bitmap rounds down to 0 and adds nothing to the budget.
                return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
            }
        };

        setHasStableIds(true);
    }

    /**
     * Cancels the scan and empties the cache; thumbnail tasks already running in holders are not
     * cancelled here.
     */
    public void releaseThumbnails() {
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        thumbCache.evictAll();
    }

    public void startScan() {
        // A cancelled AsyncTask does not run onPostExecute, so an older scan can't overwrite newer
        // results.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        scanTask = new ScanTask();
        scanTask.start();
    }

    public String getMovieTitle(int position) {
        // Returns null until a scan has been published.
        return movies == null ? null : movies[position].title;
    }

    public File getMovieFile(int position) {
        return movies == null ? null : movies[position].file;
    }

    public MovieInfo getMovieInfo(int position) {
        // Builds a fresh object each call and needs a published scan, since movies is read without
        // a null check.
        MovieInfo info = new MovieInfo();
        info.name = getMovieTitle(position);
        info.uri = Uri.fromFile(movies[position].file);
        info.mimeType = movies[position].mimeType;
        return info;
    }

    /**
     * Keeps both arrays in step, then rebinds the item so its highlight changes.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position)) {
            selectedCount -= 1;
            selectedPositions.delete(position);
            selectedIds.delete(getItemId(position));
        } else {
            selectedCount += 1;
            selectedPositions.append(position, true);
            selectedIds.append(getItemId(position), position);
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

    public long[] getSelectedIds() {
        final int size = selectedIds.size();
        long[] arr = new long[size];
        // Keys come out in ascending order; because ids are positions these are the selected
        // positions.
        for (int i = 0; i < size; ++i) {
            arr[i] = selectedIds.keyAt(i);
        }
        return arr;
    }

    @Override
    public int getItemCount() {
        return movies == null ? 0 : movies.length;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids describe different files once a new scan reorders
        // the list.
        return position;
    }

    @Override
    public MovieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MovieHolder holder, int position) {
        bindHolder(holder, position);
    }

    public MovieHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_movie, parent, false);
        MovieHolder holder = new MovieHolder(view, clickListener);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.durationView = (TextView) view.findViewById(R.id.duration);
        holder.thumbView = (ImageView) view.findViewById(R.id.image);
        // One binder per holder, so each holder runs at most one thumbnail task at a time.
        holder.thumbLoader = new ThumbnailBinder(holder.thumbView);
        return holder;
    }

    public void bindHolder(MovieHolder holder, int position) {
        final MovieFile movie = movies[position];
        holder.position = position;
        holder.titleView.setText(movie.title == null ? "" : movie.title);

        // GIFs show a fixed label; an mp4 whose duration couldn't be read is formatted from 0.
        if (TextUtils.equals("image/gif", movie.mimeType)) {
            holder.durationView.setText("GIF");
        } else {
            holder.durationView.setText(TimeFormatter.formatTime(movie.durationMs, false, true));
        }
        // The absolute path is the cache key.
        holder.thumbLoader.bind(movie.file.getAbsolutePath());
        // Recycled views are re-highlighted from the position, not from the previous item.
        holder.itemView.setSelected(selectedPositions.get(position));
    }

    public static class MovieHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView durationView;
        public ImageView thumbView;
        public int position;
        public ThumbnailBinder thumbLoader;
        public MovieClickListener listener;

        public MovieHolder(View itemView, MovieClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onMovieClick(position);
        }

        @Override
        public boolean onLongClick(View view) {
            return listener.onMovieLongClick(position);
        }
    }

    public interface MovieClickListener {
        public void onMovieClick(int position);
        public boolean onMovieLongClick(int position);
    }

    /**
     * Inner class so it can reach the adapter's thumbCache.
     */
    final class ThumbnailBinder {
        ImageView imageView;
        ThumbnailTask currentTask;

        public ThumbnailBinder(ImageView targetView) {
            imageView = targetView;
        }

        @SuppressLint("NewApi")
        public void bind(String filePath) {
            if (currentTask != null) {
                // Cancelling the previous task stops its onPostExecute, so a recycled view never
                // receives an image meant for its earlier item.
                currentTask.cancel(true);
            }
            Bitmap cached = thumbCache.get(filePath);

            // Sets the cached bitmap, or null to clear the old image while a new one loads.
            imageView.setImageBitmap(cached);

            if (cached == null) {
                currentTask = new ThumbnailTask(imageView, thumbCache);
                currentTask.load(filePath);
            }
        }
    }

    /**
     * Decodes off the main thread and applies the result on it, caching it under the path given to
     * load.
     */
    private static final class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView target;
        private String path;
        android.support.v4.util.LruCache<String, Bitmap> cache;

        public ThumbnailTask(ImageView target, android.support.v4.util.LruCache<String, Bitmap> cacheMap) {
            this.target = target;
            cache = cacheMap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showThumbnail(bitmap);
        }

        public void load(String filePath) {
            path = filePath;
            // Uses AsyncTask's default executor, unlike ScanTask's thread pool.
            execute(filePath);
        }

        protected Bitmap decodeThumbnail(String... params) {
            Bitmap bitmap;
            final String filePath = params[0];

            // Chosen by extension: a GIF goes through GifDecoder and yields a bitmap only when
            // read returns 0; any other file gets a video thumbnail at MINI_KIND size, which may
            // be null.
            if (filePath.endsWith(".gif")) {
                GifDecoder decoder = new GifDecoder();
                try {
                    FileInputStream in = new FileInputStream(filePath);
                    if (decoder.read(in, 0) == 0) {
                        decoder.decode();
                        bitmap = decoder.getBitmap();
                    } else {
                        bitmap = null;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            }

            return bitmap;
        }

        protected void showThumbnail(Bitmap bitmap) {
            // A null result removes the entry so the next bind tries again.
            if (bitmap == null) {
                cache.remove(path);
            } else {
                cache.put(path, bitmap);
            }
            target.setImageBitmap(bitmap);
        }
    }

    /**
     * Sorted newest first by compareTo.
     */
    final class MovieFile implements Comparable {
        public File file;
        public String title;
        public long durationMs;
        private long lastModified;
        public String mimeType;

        @Override
        public int compareTo(Object another) {
            return compareByModified((MovieFile) another);
        }

        public MovieFile(File file) {
            this.file = file;

            final String fileName = file.getName();
            // Cuts the last four characters, the length of both ".mp4" and ".gif".
            title = fileName.substring(0, fileName.length() - 4); // strip the file extension

            try {
                // For example "My%20Film" becomes "My Film"; a malformed escape throws
                // IllegalArgumentException and the undecoded name stays.
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            lastModified = file.lastModified();

            if (fileName.endsWith(".mp4")) {
                mimeType = "video/mp4";
                final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file.getAbsolutePath());
                    // Metadata is read through the open file descriptor of the stream.
                    mmr.setDataSource(in.getFD());
                    // For mp4 files the title is replaced by the container's title metadata, when
                    // it has one.
                    final String metaTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (metaTitle != null) {
                        title = metaTitle;
                    }
                    final String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        // A missing duration makes parseInt throw, leaving durationMs at 0.
                        durationMs = Integer.parseInt(durationStr);
                    } catch (NumberFormatException e) {
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every outcome, releasing the retriever and closing the stream even
                    // after a failure above.
                    try {
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (fileName.endsWith(".gif")) {
                mimeType = "image/gif";
                durationMs = 0;
            }
        }

        public int compareByModified(MovieFile another) {
            final long otherModified = another.lastModified;
            // Reversed order puts newer files first. Example: this file at 2000, the other at
            // 1000, gives -1, so this one sorts earlier.
            return (lastModified < otherModified ? 1 : (lastModified == otherModified ? 0 : -1));
        }
    }

    public class ScanTask extends AsyncTask<Void, Void, MovieFile[]> {
        @Override
        protected MovieFile[] doInBackground(Void... params) {
            return scanFiles(params);
        }

        @Override
        protected void onPostExecute(MovieFile[] movies) {
            publishResults(movies);
        }

        public void start() {
            // The thread pool lets the scan run beside thumbnail tasks on the default executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        protected MovieFile[] scanFiles(Void... params) {
            MovieFile[] newMovies = null;
            File moviesDir = FileManager.getMoviesDir();

            // A null directory or a failed listing yields null, so movies becomes null and the
            // list shows 0 items.
            File[] files = moviesDir == null ? null : moviesDir.listFiles(new MediaFileFilter());

            if (files != null) {
                newMovies = new MovieFile[files.length];

                for (int i = 0; i < files.length; ++i) {
                    newMovies[i] = new MovieFile(files[i]);

                    // Cancellation is checked after each file, since reading mp4 metadata can be
                    // slow.
                    if (isCancelled()) {
                        return null;
                    }
                }

                Arrays.sort(newMovies);
            }

            return newMovies;
        }

        /**
         * Runs on the main thread; the selection is left as it was.
         */
        protected void publishResults(MovieFile[] newMovies) {
            movies = newMovies;
            notifyDataSetChanged();
        }
    }

    public class MovieInfo {
        public String name;
        public Uri uri;
        public String mimeType;
    }

    final class MediaFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            // The match is case-sensitive, so a name ending in ".MP4" is skipped.
            return filename.endsWith(".mp4") || filename.endsWith(".gif");
        }
    }
}
