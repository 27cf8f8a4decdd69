/*
 * Shows a project's frames in a grid and lets the user select, drag-move, insert, copy, paste,
 * delete and share them. Frames come from a FramesLoader cursor that is swapped into a
 * FrameAdapter; the first load scrolls to a requested frame. Every edit goes through a
 * FrameTaskRunner whose callback reloads the frames, sets dataChanged and offers an undo snackbar.
 * A group drag runs in a fixed order: a long press on a selected frame calls startSelectionDrag,
 * each swap calls onFrameMoved, and the idle state calls clearDrag, which starts the move task.
 * Results go to the hosting activity through FramesViewerListener: a clicked position, or -1 when
 * leaving by back or navigation.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravetro.fclib.io.FramesManager;
import com.video.animation.maker.frames.FrameTaskRunner;
import com.video.animation.maker.database.FramesLoader;
import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.sharing.ShareIntents;
import com.video.animation.maker.widget.adapter.FrameAdapter;

import java.util.HashMap;
import java.util.Map;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * The host activity is expected to implement FramesViewerListener; every use of it is guarded by
 * instanceof, so without it results are dropped and the adapter gets a null FramesManager.
 */
@SuppressLint("NewApi")
public class FramesViewerFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "FramesViewer";

    /**
     * Fragment argument keys, read back in onCreateView.
     */
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_LAYER_IDS = "layer_ids";
    private static final String KEY_SHOW_FRAME_POS = "show_frame_pos";
    private static final String KEY_LAYER_OPACITIES = "layer_opacities";
    private static final String KEY_FRAME_RATIO = "frame_ratio";
    /**
     * Not a fragment argument: it is put in the loader's args bundle and read back in
     * onFramesLoaded through FramesLoader.getArgs.
     */
    private static final String KEY_SHOW_POSITION = "show_position";

    /**
     * onFramesLoaded treats RELOAD as a plain cursor swap and any other id, such as SHOW_POSITION,
     * as a swap followed by a scroll.
     */
    private static final int LOADER_FRAMES_SHOW_POSITION = 1;
    private static final int LOADER_FRAMES_RELOAD = 3;

    /**
     * Callback for our containing activity to handle no longer needed fragment
     * instance.
     */
    public  interface FramesViewerListener {

        /**
         * Receives the frame position to show, or -1 when leaving by back or navigation, together
         * with whether any edit or undo succeeded since the last report.
         */
        public void onFramesResult(int showThisFramePos, boolean dataChanged);

        /**
         * Supplies the FramesManager handed to the FrameAdapter when the view is created.
         */
        public FramesManager getFramesManager();
    }

    private RecyclerView framesList;
    private Toolbar toolbar;

    private long projectId;
    private int[] layerIds;
    private FrameAdapter adapter;
    private ActionMode actionMode;
    private Snackbar snackbar;
    /**
     * Frame position to frame id, as produced by the last successful copy; null before any copy
     * and while a copy runs, which hides the paste action.
     */
    private SparseArray<Long> clipboard;
    /**
     * Set by every successful edit or undo callback; cleared only after a frame click has been
     * reported to the listener.
     */
    private boolean dataChanged;

    private RecyclerView animatedList;

    private ItemTouchHelper dragHelper;
    /**
     * Adapter position where the dragged group will land; set at drag start and after each swap,
     * then handed to moveFrames by clearDrag.
     */
    private int pendingPosition;
    /**
     * True only while the other selected frames are being slid onto the dragged one; it gates the
     * drawing in onChildDrawOver.
     */
    private boolean animating;

    /**
     * One slot per other selected frame: a snapshot, where it is drawn now (currentPositions), and
     * its left/top at drag start (targetPositions, the interpolation base). dragRect holds the
     * dragged view's bounds that the snapshots slide toward.
     */
    private Bitmap[] dragBitmaps;
    private int[][] currentPositions;
    private int[][] targetPositions;
    private Rect dragRect;

    private SlideAnimationHandler animationHandler = new SlideAnimationHandler();
    
    /**
     * Packs the creation arguments; sourcePosition becomes the position scrolled to after the
     * first load.
     */
    static FramesViewerFragment newInstance(long projectId, int sourcePosition,
            float frameRatio, int[] layerIds, float[] layerOpacities) {
        final Bundle args = new Bundle();
        args.putLong(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_SHOW_FRAME_POS, sourcePosition);
        args.putIntArray(KEY_LAYER_IDS, layerIds);
        args.putFloatArray(KEY_LAYER_OPACITIES, layerOpacities);
        args.putFloat(KEY_FRAME_RATIO, frameRatio);
        FramesViewerFragment fragment = new FramesViewerFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frames_viewer, container, false);
        

        // Arguments are read on each view creation; projectId falls back to -1 and frameRatio to 1
        // when absent.
        final Bundle args = getArguments();
        int showFramePos = args.getInt(KEY_SHOW_FRAME_POS);
        projectId = args.getLong(KEY_PROJECT_ID, -1);
        layerIds = args.getIntArray(KEY_LAYER_IDS);
        args.getFloatArray(KEY_LAYER_OPACITIES);
        float frameRatio = args.getFloat(KEY_FRAME_RATIO, 1);
        
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.frames_viewer_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The navigation icon reports -1 (no frame to show) with dataChanged, as back does in
        // interceptsBack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FramesViewerListener) {
                    final FramesViewerListener listener =
                            (FramesViewerListener) getActivity();
                    listener.onFramesResult(-1, dataChanged);
                }
            }
        });
        // Actions on this toolbar menu go to menuItemListener; they are separate from the action
        // mode menu.
        toolbar.inflateMenu(R.menu.action_bar_frames);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.frames_viewer_columns)));
        framesList = list;

        VerticalRecyclerViewFastScroller fastScroller =
                (VerticalRecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(list);
        // The fast scroller needs the list's scroll events to keep its handle in sync with the
        // list.
        list.setOnScrollListener(fastScroller.getOnScrollListener());
        // Drags are only started by hand from startSelectionDrag, because touchCallback turns off
        // long-press dragging.
        dragHelper = new ItemTouchHelper(touchCallback);
        dragHelper.attachToRecyclerView(list);
        // Stays null if the activity is not a FramesViewerListener.
        FramesManager framesManager = null;
        if (getActivity() instanceof FramesViewerListener) {
            final FramesViewerFragment.FramesViewerListener listener =
                    (FramesViewerFragment.FramesViewerListener) getActivity();
            framesManager = listener.getFramesManager();
        }
        adapter = new FrameAdapter(framesManager, adapterListener);
        adapter.setThumbScale(frameRatio);
        adapter.setLayerIds(layerIds);
        list.setAdapter(adapter);
        // The same list as framesList; the drag code uses this reference to read children and to
        // redraw.
        animatedList = list;



        // The first load uses the SHOW_POSITION id so that onFramesLoaded scrolls to the frame
        // given in the arguments.
        final Bundle loaderArgs = new Bundle();
        loaderArgs.putInt(KEY_SHOW_POSITION, showFramePos);
        restartLoader(LOADER_FRAMES_SHOW_POSITION, loaderArgs);

        return view;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Dismissing here is not the undo action, so the bar's callback treats it as a plain
        // dismissal and finalizes a pending removal.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public boolean interceptsBack() {
        // Back first closes an open action mode, which clears the selection, and only otherwise
        // reports to the activity; true is returned on every path, so the press is consumed here.
        if (actionMode != null) {
            /*
             * This call will also unset the actionMode member, via callback
             * call.
             */
            actionMode.finish();
        } else if (getActivity() instanceof FramesViewerListener) {
            final FramesViewerListener listener =
                    (FramesViewerListener) getActivity();
            listener.onFramesResult(-1, dataChanged);
        }
        return true;
    }

    /**
     * Snapshots every other selected frame that is currently laid out as a child and records its
     * left/top as both its current and its start position. There is one slot fewer than the
     * selection because the held frame is excluded; with 4 selected there are 3 slots. Selected
     * frames scrolled out of view get no snapshot, so their slots stay null and are skipped when
     * drawing. animating becomes true only when at least one slot exists.
     */
    private void prepareDragBitmaps(FrameAdapter.FrameHolder holder, int holderPosition) {
        animating = false;
        final int selectedCount = adapter.getSelectedIds().size();
        final int bitmapCount = selectedCount - 1;
        if (bitmapCount > 0) {
            dragBitmaps = new Bitmap[bitmapCount];
            currentPositions = new int[bitmapCount][2];
            targetPositions = new int[bitmapCount][2];
            dragRect = new Rect();
            holder.frameView.getHitRect(dragRect);
            int bitmapIndex = 0;
            for (int i = 0; i < animatedList.getChildCount(); i++) {
                View child = animatedList.getChildAt(i);
                int childPosition = animatedList.getChildAdapterPosition(child);
                if (adapter.isSelected(childPosition) && childPosition != holderPosition) {
                    // Each snapshot is created from the child's drawing cache, which is built
                    // first.
                    child.buildDrawingCache();
                    dragBitmaps[bitmapIndex] = Bitmap.createBitmap(child.getDrawingCache());
                    currentPositions[bitmapIndex][0] = child.getLeft();
                    currentPositions[bitmapIndex][1] = child.getTop();
                    targetPositions[bitmapIndex][0] = currentPositions[bitmapIndex][0];
                    targetPositions[bitmapIndex][1] = currentPositions[bitmapIndex][1];
                    bitmapIndex++;
                }
            }
            animating = true;
        }
    }

    /**
     * Frees and nulls every snapshot; after this the handler sees no bitmaps and stops, and
     * clearDrag has already cleared animating so nothing draws them.
     */
    private void recycleDragBitmaps() {
        if (dragBitmaps != null) {
            for (int i = 0; i < dragBitmaps.length; i++) {
                if (dragBitmaps[i] != null && !dragBitmaps[i].isRecycled()) {
                    dragBitmaps[i].recycle();
                }
                dragBitmaps[i] = null;
            }
            dragBitmaps = null;
        }
    }

    /**
     * Collapses the selection into the held frame for the drag. Every other selected position is
     * announced as removed, the held item is moved to its collapsed index, and the remaining items
     * are refreshed. Example: 10 frames with 2, 5 and 7 selected, holding 5: one selected frame
     * lies before it, lastPosition = 10 - 2 - 1 = 7, newPos = 4, pendingPosition = 5, and
     * positions 0-4 and 6-7 are refreshed. Nothing happens when every frame is selected, because
     * there is nowhere to move them.
     */
    private void startSelectionDrag(FrameAdapter.FrameHolder holder) {
        FrameAdapter frameAdapter = adapter;
        SparseArray<Long> selected = frameAdapter.getSelectedIds();
        final int selectedCount = selected.size();
        if (selected.size() == frameAdapter.getItemCount()) {
            return;
        }
        int holderPosition = holder.getAdapterPosition();
        prepareDragBitmaps(holder, holderPosition);

        int selectedBeforeCount = 0;
        // SparseArray keys are kept in ascending order, so walking from the end announces higher
        // positions first, before the lower removals would shift them.
        for (int i = selectedCount - 1; i >= 0; i--) {
            int position = selected.keyAt(i);
            if (position != holderPosition) {
                frameAdapter.notifyItemRemoved(position);
            }
            if (position < holderPosition) {
                selectedBeforeCount++;
            }
        }
        // The last index once the other selected frames are gone: the item count minus
        // (selectedCount - 1), minus 1.
        final int lastPosition = frameAdapter.getItemCount() - (selectedCount - 1) - 1;
        int newPos = holderPosition - selectedBeforeCount;
        newPos = Math.max(newPos, 0);
        // Keeps the held frame's own index unless that index is past the shortened list's end.
        pendingPosition = Math.min(holderPosition, lastPosition);
        // The adapter runs in collapsed mode for the whole drag, and clearDrag switches it back
        // before the move task is started.
        frameAdapter.setCollapsed(true);
        frameAdapter.beginMove(newPos, holderPosition);
        frameAdapter.setMoveTarget(pendingPosition);
        frameAdapter.notifyItemMoved(newPos, pendingPosition);
        // The two ranges cover everything except pendingPosition: from 0 up to it, and from just
        // after it through lastPosition.
        frameAdapter.notifyItemRangeChanged(0, pendingPosition);
        frameAdapter.notifyItemRangeChanged(
                pendingPosition + 1, lastPosition - pendingPosition);
        if (animating) {
            animationHandler.startAnimation();
        }
        // Drag is started by hand, because isLongPressDragEnabled returns false.
        dragHelper.startDrag(holder);
    }

    /**
     * Called by touchCallback after each swap; the drop uses the last hovered position, and the
     * adapter learns where the held frame now sits.
     */
    private void onFrameMoved(int fromPosition, int toPosition) {
        pendingPosition = toPosition;
        adapter.setMoveTarget(pendingPosition);
        adapter.notifyItemMoved(fromPosition, pendingPosition);
    }

    /**
     * Runs when the touch helper goes idle after a drag. The slide is stopped first so nothing
     * draws bitmaps that are about to be recycled. The adapter leaves collapsed mode before the
     * move task is started, and the task's reload then refreshes the list. The bitmaps are
     * recycled last.
     */
    private void clearDrag() {
        animating = false;
        animationHandler.stopAnimation();
        adapter.setCollapsed(false);
        moveFrames(pendingPosition, adapter.getSelectedIds());
        recycleDragBitmaps();
    }

    /**
     * Restarting replaces any earlier load for the same id, so every call queries again with the
     * new args.
     */
    public void restartLoader(int ident, Bundle args) {
        getLoaderManager().restartLoader(ident, args, this);
    }
    
    /**
     * Used by every successful task callback; the RELOAD id swaps the cursor without scrolling.
     */
    public void reloadFrames() {
        getLoaderManager().restartLoader(LOADER_FRAMES_RELOAD, null, this);
    }

    /**
     * Does nothing on an empty list. Otherwise it enters selection mode, selects every frame, and
     * then either opens the action mode or refreshes the open one's title and menu.
     */
    private void selectAll() {
        if (adapter.getItemCount() > 0) {
            adapter.setSelectionMode(true, false);
            adapter.selectAll(true);
            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback);
            } else {
                actionMode.invalidate();
            }
        }
    }

    /**
     * A negative direction inserts before the first selected frame (or at 0); any other value
     * inserts after the last selected frame (or at the end). On success the callback reloads,
     * flags the change and offers undo, with the count the task reports.
     */
    private void insertFramesAdjacent(int direction) {
        final int insertPosition;
        if (direction < 0) {
            insertPosition = getInsertPositionBefore();
        } else {
            insertPosition = getInsertPositionAfter();
        }
        boolean showProgress = false;
        FrameTaskRunner runner = new FrameTaskRunner(
                getActivity(), new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask baseTask) {
                if (result != 0) {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadFrames();
                dataChanged = true;
                final String message = getResources().getQuantityString(
                        R.plurals.snackbar_message_frames_added, baseTask.getResultCode(),
                        baseTask.getResultCode());
                showUndoSnackbar(message, baseTask.getUndoEvent());
            }
        }, showProgress);
        runner.insertFrame(projectId, insertPosition);
        final Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put(AnalyticsEvents.actionParam, direction < 0 ? "before" : "after");
        final String eventName = AnalyticsEvents.framesViewerNewFrameEvent;
    }

    /**
     * Passes count to the runner's insertFrames; a success follows the same reload, flag and undo
     * path as the other edits.
     */
    private void insertFramesBetween(int count) {
        // Size of the result after insertion, used only to decide whether a progress dialog is
        // shown. Example: 300 frames with count 1 gives 600, over the 500 threshold.
        int frameCount = adapter.getItemCount() * (count + 1);
        boolean showProgress = 500 < frameCount;
        FrameTaskRunner runner = new FrameTaskRunner(
                getActivity(), new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask baseTask) {
                if (result != 0) {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadFrames();
                dataChanged = true;
                String message = getResources().getQuantityString(
                        R.plurals.snackbar_message_frames_added, baseTask.getResultCode(),
                        baseTask.getResultCode());
                showUndoSnackbar(message, baseTask.getUndoEvent());
            }
        }, showProgress);
        runner.insertFrames(projectId, count);
        final Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put(AnalyticsEvents.actionParam, "inbetween");
        final String eventName = AnalyticsEvents.framesViewerNewFrameEvent;
    }

    /**
     * Called only from clearDrag, with the drop position and the adapter's selection map (position
     * to id); on success the moved count the task reports is shown with an undo action.
     */
    private void moveFrames(int insertPosition, SparseArray<Long> selectedFrames) {
        boolean showProgress = false;
        FrameTaskRunner runner = new FrameTaskRunner(
                getActivity(), new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask baseTask) {
                if (result != 0) {
                    Toast.makeText(
                            getActivity(), R.string.toast_error_moving_frames, Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadFrames();
                dataChanged = true;
                String message = getResources().getQuantityString(
                        R.plurals.snackbar_message_frames_moved, baseTask.getResultCode(),
                        baseTask.getResultCode());
                showUndoSnackbar(message, baseTask.getUndoEvent());
            }
        }, showProgress);
        runner.moveFrames(projectId, insertPosition, selectedFrames);
        final Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put(AnalyticsEvents.frameCountParam, "" + selectedFrames.size());
        final String eventName = AnalyticsEvents.framesViewerMoveFramesEvent;
    }

    /**
     * Removes the selected frames through the runner; on success the undo snackbar's dismissal
     * later flushes the removal unless undo was chosen.
     */
    public void deleteSelectedFrames() {
        int count = adapter.getSelectedCount();
        // Deleting more than 20 frames shows a progress dialog.
        boolean showProgress = 20 < count;
        FrameTaskRunner runner = new FrameTaskRunner(
                getActivity(), new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask baseTask) {
                if (result != 0) {
                    Toast.makeText(getActivity(), R.string.toast_error_removing_frame, Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadFrames();
                dataChanged = true;
                String message = getResources().getQuantityString(
                        R.plurals.snackbar_message_frames_removed, baseTask.getResultCode(),
                        baseTask.getResultCode());
                showUndoSnackbar(message, baseTask.getUndoEvent());
            }
        }, showProgress);

        final SparseArray<Long> selectedFrames = adapter.getSelectedIds();
        runner.removeFrames(projectId, selectedFrames, false);
        final String eventName = AnalyticsEvents.framesViewerDeleteEvent;
    }

    /**
     * The clipboard is cleared before the task starts, so paste stays hidden until the copy
     * succeeds. On success the task's frame map becomes the clipboard, and both the action mode
     * menu (by invalidation) and the toolbar paste item are updated.
     */
    private void copyFrames() {
        FrameTaskRunner.FrameTaskCallback callback = new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask task) {
                if (result == 0) {
                    FrameTaskRunner.CopyFramesTask copyTask = (FrameTaskRunner.CopyFramesTask) task;
                    clipboard = copyTask.getFrameMap();
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                    toolbar.getMenu().findItem(R.id.action_paste).setVisible(
                            (clipboard != null && clipboard.size() > 0));
                } else {
                    Log.e(TAG, "Copy failed with error=" + result);
                    Toast.makeText(getActivity(), R.string.toast_error_copy_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        FrameTaskRunner runner = new FrameTaskRunner(getActivity(), callback, true);
        clipboard = null;
        runner.copyFrames(projectId, adapter.getSelectedIds());
        final String eventName = AnalyticsEvents.framesViewerCopyEvent;
    }

    /**
     * Uses the same insert position rules as insertFramesAdjacent and passes the current clipboard
     * to the runner.
     */
    private void pasteFrames(int direction) {
        final int insertPosition;
        if (direction < 0) {
            insertPosition = getInsertPositionBefore();
        } else {
            insertPosition = getInsertPositionAfter();
        }

        FrameTaskRunner.FrameTaskCallback callback = new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask task) {
                if (result == 0) {
                    reloadFrames();
                    dataChanged = true;
                    String message = getResources().getQuantityString(
                            R.plurals.snackbar_message_frames_pasted, task.getResultCode(),
                            task.getResultCode());
                    showUndoSnackbar(message, task.getUndoEvent());
                } else {
                    Log.e(TAG, "Paste failed with error=" + result);
                    Toast.makeText(getActivity(), R.string.toast_error_paste_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        FrameTaskRunner runner = new FrameTaskRunner(getActivity(), callback, true);
        runner.pasteFrames(projectId, insertPosition, clipboard);
        final Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put(AnalyticsEvents.actionParam, direction < 0 ? "before" : "after");
        final String eventName = AnalyticsEvents.framesViewerPasteEvent;
    }

    /**
     * Shares the first selected frame; the action mode only offers sharing when exactly one frame
     * is selected. The runner loads the frame with the current layer ids, and the resulting URI is
     * sent as a PNG share intent.
     */
    private void shareFrames() {
        FrameTaskRunner.FrameTaskCallback callback = new FrameTaskRunner.FrameTaskCallback() {
            @Override
            public void onFinished(int result, FrameTaskRunner.FrameTask task) {
                if (result == 0) {
                    FrameTaskRunner.LoadFrameTask loadTask = (FrameTaskRunner.LoadFrameTask) task;
                    // Send the share intent.
                    ShareIntents.sendShareIntent(getActivity(), null, null,
                            "AnimationMaker project frame", loadTask.getUri(),
                            "image/png");
                } else {
                    Log.e(TAG, "Share failed with error=" + result);
                    Toast.makeText(getActivity(),
                            String.format(getActivity().getString(R.string.toast_project_generic_error),
                                    result), Toast.LENGTH_LONG).show();
                }
            }
        };
        FrameTaskRunner runner = new FrameTaskRunner(getActivity(), callback, true);
        // Index 0 is the lowest selected position; keyAt gives the position and valueAt gives the
        // frame id.
        long frameId = adapter.getSelectedIds().valueAt(0);

        int frameNumber = adapter.getSelectedIds().keyAt(0);
        runner.loadFrame(projectId, frameId, frameNumber, layerIds);
        final String eventName = AnalyticsEvents.framesViewerShareFrameEvent;
    }

    /**
     * Replaces any visible bar with one for the latest edit. The undo button's click handler is
     * empty: the work happens in onDismissed, where an action dismissal runs runner.undo, and any
     * other dismissal of a removal flushes the removed frames. The context is read once here and
     * used by the runners that the callback creates.
     */
    private void showUndoSnackbar(String message, final FrameTaskRunner.UndoEvent undoEvent) {
        final Context context = getContext();
        if (snackbar != null) {
            // A removal has already flushed the frames the old bar would flush; flushing now
            // would take the frames of this removal with them.
            if (undoEvent instanceof FrameTaskRunner.RemoveFramesUndo) {
                snackbar.setCallback(null);
            }
            // Dismissing the old bar runs its own callback as a non-action dismissal, unless that
            // callback was removed above.
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(animatedList, message, Snackbar.LENGTH_LONG);
        // An action must be set for the undo button to appear on the bar.
        snackbar.setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * update and processing are handled in snackbar
                 * callback.
                 */
            }
        });
        snackbar.setCallback(new Snackbar.Callback() {
            // Set once the bar has been shown; the dismiss event then tells an undo (the action)
            // from a timeout, swipe or replacement.
            boolean undoRequested = false;
            @Override
            public void onShown(Snackbar snackbar) {
                undoRequested = true;
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (undoRequested) {
                    undoRequested = false;
                    // Dismissed through the undo action.
                    if (DISMISS_EVENT_ACTION == event) {
                        FrameTaskRunner runner = new FrameTaskRunner(context, new FrameTaskRunner.FrameTaskCallback() {
                            @Override
                            public void onFinished(int result, FrameTaskRunner.FrameTask task) {
                                if (result != 0) {
                                    String message = String.format(
                                            getString(R.string.toast_project_generic_error),
                                            result);
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                reloadFrames();
                                dataChanged = true;
                            }
                        }, false);
                        runner.undo(undoEvent);
                    } else if (undoEvent instanceof FrameTaskRunner.RemoveFramesUndo) {
                        // finalize the removal.
                        new FrameTaskRunner(context, null, false).flushFrames(projectId);  // No need for a callback.
                    }
                }
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    /**
     * Callers treat a negative result as no selection.
     */
    private int getFirstSelectedPosition() {
        return adapter.getFirstSelected();
    }

    /**
     * Callers treat a negative result as no selection.
     */
    private int getLastSelectedPosition() {
        return adapter.getLastSelected();
    }

    /**
     * Outside selection mode this returns 0; inside it, the first selected position, falling back
     * to 0 when that is negative.
     */
    private int getInsertPositionBefore() {
        int position = 0;
        if (adapter.isSelectionMode()) {
            position = getFirstSelectedPosition();
            if (position < 0) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * In selection mode this returns one past the last selected position, so last selected 4 gives
     * 5. With no selection, or outside selection mode, it returns the item count, which appends at
     * the end.
     */
    private int getInsertPositionAfter() {
        int position;
        if (adapter.isSelectionMode()) {
            position = getLastSelectedPosition();
            if (position < 0) {
                position = adapter.getItemCount();
            } else {
                position++;
            }
        } else {
            position = adapter.getItemCount();
        }
        return position;
    }

    /**
     * Handles toolbar actions outside the action mode; any other id returns false.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    // switch to selection mode.
                    selectAll();
                    return true;
                case R.id.action_paste_before:
                    pasteFrames(-1);
                    return true;
                case R.id.action_paste_after:
                    pasteFrames(+1);
                    return true;
                case R.id.action_new_frame_before:
                    insertFramesAdjacent(-1);
                    return true;
                case R.id.action_new_frame_after:
                    insertFramesAdjacent(+1);
                    return true;
                case R.id.action_new_frame_between_all:
                    insertFramesBetween(1);
                    return true;
            }
            return false;
        }
    };

    /**
     * Drag callback; while several selected frames are dragged, the other
     * selected frames are drawn sliding onto the dragged one.
     */
    private ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {
        // Long presses go to adapterListener, which starts the drag itself through
        // startSelectionDrag.
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag up, down, left and right; no swipe.
            int dragFlags = 15;
            return makeMovementFlags(dragFlags, 0);
        }

        // Every target is accepted so the held frame can move anywhere; the bookkeeping happens in
        // onMoved.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        // super moves nothing itself here; onFrameMoved records the new target and notifies the
        // adapter.
        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            onFrameMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The idle state arrives when the held view is released; that is when the collected
            // move is committed.
            super.onSelectedChanged(viewHolder, actionState);
            // Idle: the drag has ended.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE){
                clearDrag();
            }
        }

        // Redrawn on every frame of the list: dragRect follows the dragged view, so the handler
        // slides toward its current place. Each snapshot is drawn at the dragged view's size, at
        // its current interpolated top-left.
        @Override
        public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder selected, float x, float y, int actionState, boolean isCurrent) {
            super.onChildDrawOver(canvas, recyclerView, selected, x, y, actionState, isCurrent);
            if (animating) {
                final Rect selectedRect = new Rect();
                selected.itemView.getHitRect(selectedRect);
                dragRect.set(selectedRect);
                for (int i = 0; i < dragBitmaps.length; i++) {
                    if (dragBitmaps[i] != null && !dragBitmaps[i].isRecycled()) {
                        selectedRect.offsetTo(currentPositions[i][0], currentPositions[i][1]);
                        canvas.drawBitmap(dragBitmaps[i], null, selectedRect, null);
                    }
                }
            }
        }
    };

    private FrameAdapter.SelectionListener adapterListener = new FrameAdapter.SelectionListener() {

        // Refreshes the action mode's count and menu after each selection change.
        @Override
        public void onItemSelected(int position, long id, boolean selected) {
            actionMode.invalidate();
        }

        // Reports the clicked position, then clears dataChanged so the next report covers only
        // later edits.
        @Override
        public void onItemClick(int position, long id) {
            if (getActivity() instanceof FramesViewerListener) {
                final FramesViewerListener listener =
                        (FramesViewerListener) getActivity();
                listener.onFramesResult(position, dataChanged);
            }
            dataChanged = false;
        }

        // The first long press enters selection mode with that frame checked and opens the action
        // mode. A long press on an already selected frame while the action mode is open starts the
        // group drag. Any other long press is not consumed.
        @Override
        public boolean onItemLongClick(int position, long id, FrameAdapter.FrameHolder holder) {
            boolean consumed = false;
            if (actionMode == null) {
                adapter.setSelectionMode(true, false);
                holder.setChecked(true);
                adapter.toggleSelection(position, false);
                actionMode = toolbar.startActionMode(actionModeCallback);
                consumed = true;
            } else if (adapter.isSelected(position)) {
                startSelectionDrag(holder);
                consumed = true;
            }
            return consumed;
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_edit_frames, menu);

            return true;
        }

        // The title shows the selected count. Paste is offered only with a non-empty clipboard,
        // select-all only while some frames are unselected, delete with at least one selected, and
        // share with exactly one.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedCount = adapter.getSelectedCount();
            mode.setTitle(String.valueOf(selectedCount));

            menu.findItem(R.id.action_paste).setVisible(
                    (clipboard != null && clipboard.size() > 0));
            menu.findItem(R.id.action_select_all).setVisible(
                    (selectedCount != adapter.getItemCount()));
            menu.findItem(R.id.action_delete).setVisible(
                    (selectedCount > 0));
            menu.findItem(R.id.action_share).setVisible(
                    selectedCount == 1);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            int id = item.getItemId();
            if (id == R.id.action_copy) {
                copyFrames();
            } else if (id == R.id.action_paste_before) {
                pasteFrames(-1);
            } else if (id == R.id.action_paste_after) {
                pasteFrames(+1);
            } else if (id == R.id.action_new_frame_before) {
                insertFramesAdjacent(-1);
            } else if (id == R.id.action_new_frame_after) {
                insertFramesAdjacent(+1);
            } else if (id == R.id.action_select_all) {
                selectAll();
            } else if (id == R.id.action_delete) {
                deleteSelectedFrames();
            } else if (id == R.id.action_share) {
                shareFrames();
            } else {
                handled = false;
            }
            return handled;
        }

        // actionMode is cleared first, because interceptsBack and long-press handling test it for
        // null; then the selection is dropped and selection mode left.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection(false);
            adapter.setSelectionMode(false, true);
        }
    };

    /**
     * Runs the slide by re-posting message 1 every 10 ms on the looper this handler was created
     * with, until the slide completes or stopAnimation clears running.
     */
    private class SlideAnimationHandler extends Handler {

        private long startTime;
        private boolean running;

        public void startAnimation() {
            startTime = System.currentTimeMillis();
            running = true;
            sendEmptyMessage(1);
        }

        public void stopAnimation() {
            running = false;
        }

        /**
         * Moves each snapshot linearly from its start to the dragged frame's top-left. At 200 ms
         * progress is 0.5, so a start x of 100 with dragRect.left at 300 is drawn at 200. At
         * progress 1, or with no bitmaps, it stops and clears animating, so the snapshots are no
         * longer drawn.
         */
        @Override
        public void handleMessage(Message msg) {
            Rect targetRect = dragRect;
            long now = System.currentTimeMillis();
            // Slide over 400 ms.
            float progress = (now - startTime)
                    / 400.0f;
            progress = Math.min(1.0f, progress);
            if (progress == 1.0f || dragBitmaps == null ||
                    dragBitmaps.length == 0) {
                // Finished, or nothing to animate.
                running = false;
                animating = false;
            } else {
                for (int i = 0; i < dragBitmaps.length; i++) {
                    float dx = targetRect.left - targetPositions[i][0];
                    float dy = targetRect.top - targetPositions[i][1];
                    currentPositions[i][0] = (int) (dx * progress + targetPositions[i][0]);
                    currentPositions[i][1] = (int) (dy * progress + targetPositions[i][1]);
                }
            }
            // Forces a redraw so onChildDrawOver picks up the new positions.
            animatedList.postInvalidate();

            if (running) {
                sendEmptyMessageDelayed(1, 10);
            }
        }
    }

    /**
     * The callbacks are declared raw, so the data is cast to the Cursor that FramesLoader
     * produces.
     */
    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        onFramesLoaded(loader, (Cursor) data);
    }

    /**
     * Every id gets the same FramesLoader for this project, with the projection string and the
     * args bundle that onFramesLoaded reads back through getArgs.
     */
    @Override
    public Loader<Cursor> onCreateLoader(
            int ident, Bundle args) {
        return new FramesLoader(getActivity().getApplicationContext(),
                "_id,frameNumber", projectId, args);
    }

    /**
     * Swaps in the new cursor; a null cursor is logged and still swapped in, which leaves the
     * adapter without data. Ids other than RELOAD also scroll to the KEY_SHOW_POSITION value from
     * the loader args (0 if absent). An open action mode is refreshed afterwards so its count and
     * menu match the new data.
     */
    public void onFramesLoaded(
            Loader<Cursor> loader, Cursor cursor) {
        final int ident = loader.getId();
        final FramesLoader framesLoader = (FramesLoader) loader;
        if (cursor == null) {
            Log.e(TAG, "onLoadFinished() -> Have no data must Got null cursor? What!?");
            adapter.swapCursor(cursor, true);
            return;
        }

        switch(ident) {
            case LOADER_FRAMES_RELOAD:
                adapter.swapCursor(cursor, true);
                break;
            default: {
                int showPosition = framesLoader.getArgs().getInt(KEY_SHOW_POSITION);
                adapter.swapCursor(cursor, true);
                framesList.scrollToPosition(showPosition);
                }
                break;
        }
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * Drops the cursor so the adapter no longer holds data from a reset loader.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null, true);
    }
}
