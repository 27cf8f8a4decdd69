/*
 * Shows the saved movies in a grid fed by MovieAdapter. A tap plays a movie, but once a long press
 * has opened a contextual action mode, taps toggle the selection instead. The action mode's menu
 * offers delete for any selection and share for exactly one. Delete asks for confirmation, then
 * DeleteMoviesTask removes the files on a background thread behind a progress dialog and rescans.
 * The actionMode field is the shared state: non-null means selection mode, and onDestroyActionMode
 * is the single place that nulls it and clears the selection.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.widget.adapter.MovieAdapter;

import java.util.HashMap;

@SuppressLint("NewApi")
public class MoviesFragment extends BaseFragment {

    /**
     * Created in onCreateView and used by every later callback, so onResume and the listeners rely
     * on the view having been created first.
     */
    private MovieAdapter adapter;
    /**
     * Non-null only while selection mode is open: set by a long press, reset to null in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    public MoviesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_movies, container, false);

        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.list);
        recycler.setHasFixedSize(true);

        // The column count comes from an integer resource, so it can differ between
        // configurations.
        GridLayoutManager lm = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.projects_columns),
                GridLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(lm);

        // itemListener is a field initializer, so it already exists when the adapter is built
        // here.
        adapter = new MovieAdapter(itemListener);
        recycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so files added or removed while the fragment was paused are
        // picked up.
        adapter.startScan();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.releaseThumbnails();
    }

    @Override
    public boolean interceptsBack() {
        // Returns true only when the back press was used up closing selection mode; otherwise the
        // host handles back as usual.
        boolean r = false;
        if (null != actionMode) {
            actionMode.finish();
            r = true;
        }
        return r;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Selection mode is closed when the fragment stops being visible, so a mode opened here
        // cannot act on a hidden page.
        if (!isVisibleToUser && null != actionMode) {
            actionMode.finish();
        }
    }

    /**
     * Hands the movie's name, uri and mime type to ActivityBuildMovie under the SHARE action,
     * keyed by literal extra names.
     */
    private void shareMovie(final MovieAdapter.MovieInfo info) {
        Intent intent = new Intent(getActivity(), ActivityBuildMovie.class);
        intent.setAction("com.video.animation.maker.action.SHARE");
        intent.putExtra("mediaTile", info.name);
        intent.putExtra("mediaData", info.uri);
        intent.putExtra("mediaMime", info.mimeType);
        getActivity().startActivity(intent);

        // Analytics parameters are prepared but never sent
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.fromParam,
                AnalyticsEvents.moviesSource);
        String event = AnalyticsEvents.movieShareEvent;
    }

    private void deleteMovies(final long[] ids) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Two or more ids get the plural message; one id gets the singular one.
        if (1 < ids.length) {
            builder.setMessage(R.string.dialog_message_remove_selected_movies);
        } else {
            builder.setMessage(R.string.dialog_message_remove_selected_movie);
        }
        builder.setNegativeButton(R.string.dialog_action_cancel, null);
        builder.setPositiveButton(R.string.dialog_action_remove,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode is finished only on confirm, so Cancel keeps the selection. The
                        // ids were captured before the dialog, so clearing the selection here does
                        // not change them.
                        actionMode.finish();
                        new DeleteMoviesTask().start(ids);
                    }
                });
        builder.show();

        String event = AnalyticsEvents.movieDeleteEvent;
    }

    /**
     * For example, with 2 selected the title reads "2", delete is shown and share is hidden; with
     * 0 selected both are hidden.
     */
    private void updateActionMode(int selectCount) {
        Menu menu = actionMode.getMenu();
        actionMode.setTitle(selectCount + "");
        menu.findItem(R.id.action_delete).setVisible(0 < selectCount);
        menu.findItem(R.id.action_share).setVisible(1 == selectCount);
    }

    private MovieAdapter.MovieClickListener itemListener = new MovieAdapter.MovieClickListener() {
        @Override
        public void onMovieClick(int position) {
            // The cast assumes the host activity is an ActivityHome.
            ActivityHome activity = (ActivityHome) getActivity();
            if (activity.isExternalStorageAvailable()) {
                // Outside selection mode a tap plays the movie; inside it, the tap toggles that
                // cell and refreshes the menu.
                if (null == actionMode) {
                    MovieAdapter.MovieInfo info = adapter.getMovieInfo(position);
                    activity.openMediaPlayer(info.name, info.uri, info.mimeType);
                } else {
                    adapter.toggleSelection(position);
                    updateActionMode(adapter.getSelectedCount());
                }
            } else {
                Toast.makeText(getActivity(),
                        R.string.toast_warn_external_storage_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean onMovieLongClick(int position) {
            boolean r = false;
            // Only a long press that starts the mode returns true and selects a cell; during an
            // open mode a long press does nothing and returns false.
            if (null == actionMode) {
                r = true;
                actionMode = ((AppCompatActivity) getActivity())
                        .startSupportActionMode(actionModeCallback);
                adapter.toggleSelection(position);
                updateActionMode(adapter.getSelectedCount());
            }
            return r;
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_edit_movies, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; item visibility is set
            // through updateActionMode instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean r = true;

            final int itemId = item.getItemId();
            if (itemId == R.id.action_delete) {
                long[] ids = adapter.getSelectedIds();
                deleteMovies(ids);
            } else if (itemId == R.id.action_share) {
                long[] ids = adapter.getSelectedIds();
                // Share is shown only when exactly one item is selected, so ids[0] is the only
                // entry read.
                int i = (int) ids[0];
                shareMovie(adapter.getMovieInfo(i));
                mode.finish();
            } else {
                r = false;
            }

            return r;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
        }
    };

    /**
     * start() stores the ids and shows the dialog before execute(), so doInBackground always sees
     * a filled ids array.
     */
    final class DeleteMoviesTask extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog progressDialog;
        private long[] ids;

        public void start(long[] ids) {
            this.ids = ids;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.dialog_progress_removing_movies));
            // Progress is published as the loop index, so 3 ids report 0, 1 and 2 against a
            // maximum of 3.
            progressDialog.setMax(ids.length);
            progressDialog.show();
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean r = 0 < ids.length;
            for (int i = 0; i < ids.length; i++) {
                // Every file is tried; one failure makes the result false, as does an empty
                // array.
                r &= adapter.getMovieFile((int) ids[i]).delete();
                publishProgress(i);
            }
            return r;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        protected void onDeleteFinished(Boolean result) {
            // The dialog is dismissed before the isAdded check, so it does not stay on screen
            // after the fragment has left.
            progressDialog.dismiss();

            // When the fragment is detached, getActivity() returns null, so the toast and the
            // rescan are skipped.
            if (!isAdded()) {
                return;
            }

            if (!result) {
                Toast.makeText(getActivity(), "Failed to delete one or more movies!", Toast.LENGTH_SHORT).show();
            }
            // Rescanned after a failure too, as the other files may be gone.
            adapter.startScan();
        }
    };
}
