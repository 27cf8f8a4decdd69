/*
 * Shows the user's projects in a grid whose rows come from a ProjectsLoader cursor. A tap opens a
 * project's stage, the add cell launches the project editor, and a long press opens an action mode
 * with edit, clone, delete, build-movie and backup actions. The list is reloaded by restarting the
 * loader from several paths: activity results, two broadcast receivers, and the end of the
 * background delete and clone tasks. As with the movies screen, actionMode non-null means
 * selection mode. coachMarksShown makes sure coach marks are posted at most once per fragment
 * instance.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.database.ProjectsLoader;
import com.video.animation.maker.service.ShareProjectService;
import com.video.animation.maker.widget.adapter.ProjectsAdapter;

import java.util.HashMap;

@SuppressLint("NewApi")
public class ProjectsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks {

    /**
     * Built in onCreateView; it holds the loader's cursor and the current selection.
     */
    private ProjectsAdapter adapter;
    /**
     * Non-null only while selection mode is open.
     */
    private ActionMode actionMode;

    /**
     * Set after the first coach-mark display, so later loads do not show them again.
     */
    private boolean coachMarksShown;
    /**
     * Kept so showCoachMarks can find the views of the first cells.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The loader id used by every restartLoader call, so each reload replaces the same loader.
     */
    private final int loaderId = 0;
    /**
     * The request code for the editor launched by editProject; onActivityResult matches it to
     * decide whether to reload.
     */
    private final int editRequestCode = 1;

    public ProjectsFragment() {
    }

    /**
     * The callbacks are declared raw, so the data arrives as Object. The cast holds because
     * onCreateLoader only ever builds a ProjectsLoader typed to Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onProjectsLoaded(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_projects, container,
                false);

        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.list);
        recycler.setHasFixedSize(true);

        final GridLayoutManager lm = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.projects_columns),
                GridLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(lm);
        layoutManager = lm;

        adapter = new ProjectsAdapter(listener);
        recycler.setAdapter(adapter);

        // Starts the first query as soon as the view exists; results arrive in onLoadFinished.
        loadProjects();

        IntentFilter filter = new IntentFilter(
                "com.video.animation.maker.action.PROJECT_MODIFIED");
        // Registered on the activity for the lifetime of the view and unregistered in
        // onDestroyView, so each onCreateView pairs with exactly one onDestroyView.
        getActivity().registerReceiver(modifiedReceiver, filter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

		/*
         * Content changed locally
		 */
        IntentFilter filter = new IntentFilter(
                "com.video.animation.maker.action.PROJECT_MODIFIED");
        // The local receiver lives only between onResume and onPause, so local changes are applied
        // only while the screen is in front.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the adapter's cache together with the view that used it.
        adapter.clearCache();
        getActivity().unregisterReceiver(modifiedReceiver);
    }

    @Override
    public boolean interceptsBack() {
        boolean r = false;
        if (null != actionMode) {
            actionMode.finish();
            r = true;
        }
        return r;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After editing, any non-zero result code triggers a reload; a zero result leaves the list
        // unchanged.
        if (editRequestCode == requestCode) {
            if (0 != resultCode) {
                loadProjects();
            }
        } else if (0 == requestCode) {
            // Only a positive result code is treated as carrying a new project id.
            if (0 < resultCode) {
                long id = data
                        .getLongExtra("project_id", -1);
                // A missing extra yields -1, so both a missing id and a non-positive one end in
                // the error toast rather than opening a stage.
                if (0 < id) {
                    ((ActivityHome) getActivity()).openStage(
                            id, true);
                } else {
                    Toast.makeText(getActivity(),
                            R.string.toast_error_invalid_project_id,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser && null != actionMode) {
            actionMode.finish();
        }
    }

    /**
     * Created when the fragment object is built, so posted runnables run on the looper of that
     * thread.
     */
    private Handler handler = new Handler();

    public void showCoachMarks() {
        // The work is posted rather than run inline, so it runs in a later message after the
        // current one has finished.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                HashMap<String, Rect> marks = new HashMap<String, Rect>();

                // The cell at position 0 is always passed as is; only position 1 is checked for
                // null before its rectangle is taken.
                View child = layoutManager.findViewByPosition(0);
                marks.put(
                        "add_project",
                        ActivityCoachMarks
                                .getScreenRect(child));

                child = layoutManager.findViewByPosition(1);
                if (null != child) {
                    marks.put(
                            "sample_project",
                            ActivityCoachMarks
                                    .getScreenRect(child));
                }

                ((ActivityHome) getActivity()).showCoachMarks(marks);
            }
        };
        handler.post(r);
    }

    public void loadProjects() {
        // restartLoader drops the previous loader's results and queries again, so repeated calls
        // give fresh data rather than a cached cursor.
        getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderType,
            Bundle bundle) {
        return new ProjectsLoader(getActivity().getApplicationContext());
    }

    public void onProjectsLoaded(
            Loader<Cursor> loader,
            Cursor data) {
        // The previous cursor is replaced by the new one on every load.
        adapter.swapCursor(data);

        // Both conditions must hold: the preference check and the per-instance flag, so a reload
        // does not repeat the coach marks.
        if (!coachMarksShown && AppStatePrefs.shouldShowCoachMark(100)) {
            showCoachMarks();
            coachMarksShown = true;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null lets the adapter drop its reference to the cursor the loader is about to
        // release.
        adapter.swapCursor(null);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore changes broadcast by this screen itself
            String caller = intent.getStringExtra("caller");
            // Broadcasts tagged with caller "projects" came from this screen's own removeProject
            // calls; they are skipped because the delete task already reloads.
            boolean mFromThis = TextUtils.equals("projects", caller);
            if (!mFromThis) {
                loadProjects();
            }
        }
    };

    /**
     * Listens system-wide to the same action as refreshReceiver, but for the whole view lifetime
     * and with no caller filter, so it also reloads while the fragment is paused.
     */
    private BroadcastReceiver modifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.video.animation.maker.action.PROJECT_MODIFIED"
                    .equals(intent.getAction())) {
                loadProjects();
            }
        }
    };

    private void exportProject(long projectId) {
        // When unlocked, the export runs in ShareProjectService with the project id; otherwise the
        // host's confirm dialog is shown and nothing is exported.
        if (UnlockerPrefs.isUnlocked()) {
            Toast.makeText(getActivity(), R.string.project_share_export_active_title, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), ShareProjectService.class);
            intent.setAction("com.video.animation.maker.action.EXPORT_PROJECT");
            intent.putExtra("project_id", projectId);
            ((ActivityHome) getActivity()).startShareService(2, intent);
            String event = AnalyticsEvents.shareProjectEvent;
        } else {
            ((ActivityHome) getActivity()).showConfirmDialog();
        }
    }

    private void deleteProjects(final long[] ids) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The plural message is used for two or more ids, the singular one otherwise.
        if (1 < ids.length) {
            builder.setMessage(R.string.dialog_message_remove_selected_projects);
        } else {
            builder.setMessage(R.string.dialog_message_remove_selected_project);
        }
        builder.setNegativeButton(R.string.dialog_action_cancel, null);
        builder.setPositiveButton(R.string.dialog_action_remove,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing on confirm only, as in the movies screen, keeps the selection
                        // if the user cancels.
                        actionMode.finish();
                        new DeleteProjectsTask().start(ids);
                    }
                });
        builder.show();

        String event = AnalyticsEvents.projectDeleteEvent;
    }

    private void cloneProjects(final long[] ids) {
        // Unlike delete, cloning starts at once with no confirmation dialog.
        new CloneProjectTask().start(ids);

        String event = AnalyticsEvents.projectCloneEvent;
    }

    private void editProject(long projectId) {
        Intent intent = ActivityProjectEditor
                .createIntent(getActivity(), projectId);
        // The result comes back to onActivityResult under editRequestCode.
        startActivityForResult(intent, editRequestCode);

        // Analytics parameters are prepared but never sent
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.fromParam,
                AnalyticsEvents.projectsSource);
        String event = AnalyticsEvents.projectSettingsOpenEvent;
    }

    private void buildMovie(long projectId) {
        Intent intent = new Intent(getActivity(), ActivityBuildMovie.class);
        intent.setAction("com.video.animation.maker.action.BUILD");
        intent.putExtra("projectId", projectId);
        // Started without a request code, so its result never reaches onActivityResult.
        startActivity(intent);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.fromParam,
                AnalyticsEvents.projectsSource);
        String event = AnalyticsEvents.movieExportOpenEvent;
    }

    /**
     * For example, with 3 selected only delete is visible; with exactly 1 all five actions are
     * visible.
     */
    private void updateActionMode(int selectCount) {
        Menu menu = actionMode.getMenu();
        actionMode.setTitle(selectCount + "");
        menu.findItem(R.id.action_edit).setVisible(1 == selectCount);
        menu.findItem(R.id.action_clone).setVisible(1 == selectCount);
        menu.findItem(R.id.action_delete).setVisible(0 < selectCount);
        menu.findItem(R.id.action_build_movie).setVisible(
                1 == selectCount);
        menu.findItem(R.id.action_backup_project).setVisible(
                1 == selectCount);
    }

    private ProjectsAdapter.ProjectActionListener listener = new ProjectsAdapter.ProjectActionListener() {
        @Override
        public void onAddClick() {
            ActivityHome activity = (ActivityHome) getActivity();
            // The add cell does nothing while selection mode is open.
            if (null == actionMode) {
                if (activity.isExternalStorageAvailable()) {
                    Intent intent = new Intent(activity,
                            ActivityProjectEditor.class);
                    intent.setAction("com.bravetro.flipbook.ACTION_ADD_PROJECT");
                    // Request code 0 sends the result to the new-project branch of
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(getActivity(),
                            R.string.toast_warn_external_storage_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onProjectClick(int position, long id) {
            ActivityHome activity = (ActivityHome) getActivity();
            if (null == actionMode) {
                if (activity.isExternalStorageAvailable()) {
                    activity.openStage(id, false);
                } else {
                    Toast.makeText(activity,
                            R.string.toast_warn_external_storage_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // In selection mode a tap toggles that cell instead of opening it.
                adapter.toggleSelection(position);
                updateActionMode(adapter.getSelectedCount());
            }
        }

        @Override
        public boolean onProjectLongClick(int position, long id) {
            boolean r = false;
            // Returns true and selects the cell only when it starts the mode; later long presses
            // return false.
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
            mode.getMenuInflater().inflate(R.menu.action_mode_edit_projects, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed; visibility is managed by
            // updateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean r = true;

            final int itemId = item.getItemId();
            // The ids are read before any branch, because mode.finish() clears the selection. Delete
            // keeps the mode open until the dialog is confirmed.
            long[] ids = adapter.getSelectedIds();
            if (itemId == R.id.action_edit) {
                // Edit, build and backup are shown only for a single selection, so ids[0] is the
                // selected project.
                editProject(ids[0]);
                mode.finish();
            } else if (itemId == R.id.action_clone) {
                cloneProjects(ids);
                mode.finish();
            } else if (itemId == R.id.action_delete) {
                deleteProjects(ids);
            } else if (itemId == R.id.action_build_movie) {
                buildMovie(ids[0]);
                mode.finish();
            } else if (itemId == R.id.action_backup_project) {
                exportProject(ids[0]);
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
     * doInBackground returns 0 when every id was removed, -1 when none were, and -2 for a partial
     * result. For example, 3 ids with 2 removed gives -2, which reloads and shows a toast. An
     * empty array gives 0, because removed equals the length before the zero check is reached.
     */
    final class DeleteProjectsTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressDialog progressDialog;
        private long[] ids;

        public void start(long[] ids) {
            this.ids = ids;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog
                    .setMessage(getString(R.string.dialog_progress_removing_projects));
            progressDialog.setMax(ids.length);
            progressDialog.show();
            execute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int removed = 0;
            for (int i = 0; i < ids.length; i++) {
                // Each removal runs on the background thread and is counted only when it reports
                // success; the loop goes on after a failure.
                if (ProjectsManager.removeProject(
                        getContext(), ids[i],
                        "projects")) {
                    removed++;
                }
                publishProgress(i);
            }

            if (removed == ids.length) {
                return 0;
            } else if (0 == removed) {
                return -1;
            } else {
                return -2;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteFinished(result);
        }

        protected void onDeleteFinished(Integer result) {
            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // gone.
            progressDialog.dismiss();

            if (!isAdded()) {
                return;
            }

            // A full success reloads silently, a total failure only shows an error toast with no
            // reload, and a partial result does both.
            if (0 == result) {
                loadProjects();
            } else if (-1 == result) {
                Toast.makeText(getActivity(),
                        R.string.toast_error_removing_projects,
                        Toast.LENGTH_SHORT).show();
            } else {
                loadProjects();
                Toast.makeText(getActivity(),
                        "Some projects failed to be removed!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class CloneProjectTask extends
            AsyncTask<Void, Integer, Long[]> {

        private long[] ids;
        ProgressDialog progressDialog;

        public void start(long[] ids) {
            this.ids = ids;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog
                    .setMessage(getString(R.string.dialog_progress_cloning_project));
            progressDialog.setMax(ids.length);
            progressDialog.show();
            execute();
        }

        @Override
        protected Long[] doInBackground(Void... params) {
            // One slot per input id, filled in order with what cloneProject returns.
            Long[] id = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                id[i] = ProjectsManager.cloneProject(getContext(), ids[i], null);
                publishProgress(i);
            }
            return id;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Long[] result) {
            onCloneFinished(result);
        }

        protected void onCloneFinished(Long[] ids) {
            // As in the delete task, the dialog is dismissed even if the fragment has been
            // detached. Any non-empty input counts as success; the individual clone ids are not
            // checked.
            progressDialog.dismiss();
            if (!isAdded()) {
                return;
            }

            // An empty result can only come from an empty input array, because the output has the
            // same length as the ids.
            if (0 < ids.length) {
                loadProjects();
            } else {
                Toast.makeText(getActivity(),
                        R.string.toast_error_cloning_project,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
