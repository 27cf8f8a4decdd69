/*
 * Exercises the frames grid end to end under Robolectric. A project and its frame pictures are
 * written straight into the app database and project folder, the stage activity is built on that
 * project, and its frames button opens the grid fragment. The tests then drive the grid through
 * action mode menu items, undo bar taps and hand-made touch events. Background work is awaited by
 * waitFor, which takes turns advancing the paused main looper and sleeping. openViewer or
 * twoFrames must run first, since the other helpers read the state they set. Results are checked
 * against the database order of live frame ids, soft-removed rows and the frame files on disk.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.bravetro.fclib.io.FramesManager;
import com.video.animation.maker.database.FramesTable;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.widget.timeline.TimelineLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The frames grid opened from the stage's frames button: select, delete, undo, drag, copy, paste, share, pick. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FramesViewerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openViewer or twoFrames; frames, removedRows and file all query by it.
     */
    private long projectId;
    private ActivityStage stage;
    /**
     * Both stay null until openViewer has found the open grid fragment and its list.
     */
    private FramesViewerFragment viewer;
    private RecyclerView grid;

    /** Runs the main looper and its clock while background tasks go on, until done answers true. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 rounds, each running 50 ms of main looper time and then sleeping 10 ms of
        // real time so background threads can progress; a wait is capped at 20 s of looper time.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a wait that used up all 400 rounds
        // fails with this message.
        assertTrue("timed out", done.call());
    }

    /** A project of count frames, frame i a plain picture of red i * 40; the stage open on it, then its frames grid. */
    private List<Long> openViewer(int count) throws Exception {
        // Storage is reported as mounted before the project and any of its files are created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectRecord record = new ProjectRecord();
        record.canvasWidth = 32;
        record.canvasHeight = 18;
        projectId = ProjectsManager.insertProject(context, record);
        // Starts at 1 because the test relies on a new project already having one frame, so count
        // 4 means three addFrame calls and a grid of four.
        for (int i = 1; i < count; i++) {
            FramesTable.addFrame(App.getDatabase(), projectId, -1);
        }
        List<Long> frames = frames();
        for (int i = 0; i < count; i++) {
            Bitmap picture = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
            // Each frame gets its own solid colour, so count 6 gives reds 0, 40, 80, 120, 160 and
            // 200, all inside 0..255, and frames can be told apart by their pixels.
            picture.eraseColor(Color.rgb(i * 40, 0, 0));
            // Each picture goes to the first layer's file of its frame, the same path file()
            // returns.
            FramesManager.saveImage(file(frames.get(i)).getPath(), picture);
        }
        stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent(context, ActivityStage.class).putExtra("project_id", projectId)).setup().get();
        // The grid fragment appears asynchronously, so the wait needs the fragment, its view and
        // an adapter that already holds all count frames.
        stage.findViewById(R.id.framesButton).performClick();
        waitFor(() -> (viewer = (FramesViewerFragment) stage.getSupportFragmentManager()
                .findFragmentById(R.id.framesContainer)) != null && viewer.getView() != null && gridCount() == count);
        // Cached only now, because the fragment's view does not exist until the wait above
        // succeeds.
        grid = (RecyclerView) viewer.getView().findViewById(R.id.list);
        return frames;
    }

    /** A blank project of two frames, with no screen open. */
    private List<Long> twoFrames() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One addFrame on top of the frame a new project starts with gives two frames; no pictures
        // are saved and no activity is built.
        projectId = ProjectsManager.insertProject(context, new ProjectRecord());
        FramesTable.addFrame(App.getDatabase(), projectId, -1);
        return frames();
    }

    private int gridCount() {
        // Looks the list up afresh instead of using grid, because openViewer calls this inside its
        // wait, before grid is set.
        return ((RecyclerView) viewer.getView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /** Live frame ids in frame number order. */
    private List<Long> frames() {
        // Only the _id column is read; the cursor is closed before returning, and a project with
        // no live frames gives an empty list.
        Cursor cursor = ProjectsManager.queryFrames(App.getDatabase(), "_id", projectId);
        List<Long> ids = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private long removedRows() {
        // Counts frames marked removed but not yet purged, which is what a pending undo holds;
        // tests expect 0 once an undo or the bar's end has settled the change.
        return DatabaseUtils.queryNumEntries(App.getDatabase(), "framesTable", "removedState=1 AND projectId=" + projectId);
    }

    private File file(long frameId) {
        // Always the first layer, matching where openViewer saved the pictures.
        int layerId = ProjectsManager.getLayers(App.getDatabase(), projectId).get(0).id;
        return FileManager.getLayerFile(FileManager.getProjectsDir(context), projectId, layerId, frameId);
    }

    private View cell(int position) {
        // Null for a position with no laid-out view, so tests only touch cells that are on screen.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /** The viewer's selection mode (actionMode) or the undo bar of its latest change (snackbar). */
    private Object field(String name) throws Exception {
        // The private field is read by name, so renaming it in the fragment makes getDeclaredField
        // throw NoSuchFieldException.
        Field field = FramesViewerFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(viewer);
    }

    private ActionMode mode() throws Exception {
        return (ActionMode) field("actionMode");
    }

    private Snackbar bar() throws Exception {
        return (Snackbar) field("snackbar");
    }

    /** Waits for a change to show in the grid, then for its undo bar to slide in. */
    private void waitForChange(int gridCount) throws Exception {
        // bar() is checked for null first because no undo bar exists before the first change; the
        // extra 500 ms of looper time lets the shown bar settle before the test taps or selects
        // again.
        waitFor(() -> gridCount() == gridCount && bar() != null && bar().isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void runAndWait(int itemId, int gridCount) throws Exception {
        // Picks the item from the selection's action mode menu, just as a tap on it would.
        mode().getMenu().performIdentifierAction(itemId, 0);
        waitForChange(gridCount);
    }

    private void tapUndo(int gridCount) throws Exception {
        // Kept in a local so the wait below keeps watching this bar, even if the fragment's field
        // changes after the undo.
        final Snackbar bar = bar();
        bar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Done when the grid is back to gridCount items and the bar is neither shown nor waiting
        // to show.
        waitFor(() -> gridCount() == gridCount && !bar.isShownOrQueued());
    }

    private void touch(int action, float x, float y, long downTime) {
        // Every event of one gesture shares downTime, so the grid sees down, moves and up as a
        // single touch; meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        grid.dispatchTouchEvent(event);
        // Returns the event to the shared pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void deletedFrameIsGoneAndThePickedFrameShowsOnTheStage() throws Exception {
        List<Long> frames = openViewer(4);
        cell(1).performLongClick();
        // The long press selected the second frame; deleting it leaves three cells and an undo
        // bar.
        runAndWait(R.id.action_delete, 3);
        // Back leaves selection mode while the grid stays open, so the tap below picks a frame
        // instead of selecting it.
        stage.onBackPressed();
        cell(2).performClick();
        final RecyclerView timeline = (RecyclerView) stage.findViewById(R.id.timeline);
        // The wait needs the removal purged from the table and the stage's timeline adapter at
        // four items.
        waitFor(() -> removedRows() == 0 && timeline.getAdapter().getItemCount() == 4);

        assertNull(stage.getSupportFragmentManager().findFragmentById(R.id.framesContainer));
        // Grid position 2 of [f0, f2, f3] is the original fourth frame, and the stage's timeline
        // lands on that same position 2.
        assertEquals(2, ((TimelineLayoutManager) timeline.getLayoutManager()).getCurrentPosition());
        assertEquals(Arrays.asList(frames.get(0), frames.get(2), frames.get(3)), frames());
        // Purging the removal also deleted the frame's picture file.
        assertFalse(file(frames.get(1)).exists());
    }

    @Test
    public void undoBringsBackOnlyTheLatestRemoval() throws Exception {
        List<Long> frames = openViewer(4);
        cell(1).performLongClick();
        runAndWait(R.id.action_delete, 3);
        // a second removal before the first bar has gone
        cell(1).performClick();
        runAndWait(R.id.action_delete, 2);
        // After the first delete the grid was [f0, f2, f3], so the second delete took f2 and left
        // [f0, f3]; undo brings back f2 only, and f1 stays gone.
        tapUndo(3);
        assertEquals(Arrays.asList(frames.get(0), frames.get(2), frames.get(3)), frames());
        assertTrue(file(frames.get(2)).exists());
        // The second change committed the first removal, which deleted f1's file.
        assertFalse(file(frames.get(1)).exists());
        assertEquals(0, removedRows());
    }

    @Test
    public void removingEveryFrameLeavesOneBlankFrameUntilUndoOrTheBarGoes() throws Exception {
        List<Long> frames = openViewer(3);
        cell(0).performLongClick();
        // Select all picks every cell, so the title counts 3 and the select-all item hides.
        mode().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", mode().getTitle());
        assertFalse(mode().getMenu().findItem(R.id.action_select_all).isVisible());
        // Removing all three leaves one cell, a blank frame with a new id, as the next line
        // checks.
        runAndWait(R.id.action_delete, 1);
        assertFalse(frames.contains(frames().get(0)));
        // Undo restores the three originals in order and drops the blank frame.
        tapUndo(3);
        assertEquals(frames, frames());

        cell(0).performClick();
        runAndWait(R.id.action_delete, 2);
        final Snackbar bar = bar();
        // Once the bar has gone the removal is purged, leaving [f1, f2] and no picture for f0.
        waitFor(() -> !bar.isShownOrQueued() && removedRows() == 0);
        assertEquals(frames.subList(1, 3), frames());
        assertFalse(file(frames.get(0)).exists());
    }

    @Test
    public void draggingTheSelectionMovesItsFramesTogether() throws Exception {
        List<Long> frames = openViewer(6);
        cell(0).performLongClick();
        cell(1).performClick();
        // A long press on the second selected frame picks up both; the finger then goes to the
        // right part of the fourth cell, so the held frame swaps its way to slot 3.
        float x = cell(1).getX() + cell(1).getWidth() / 2f;
        float y = cell(1).getY() + cell(1).getHeight() / 2f;
        // dx runs from the centre of cell 1 to 10 px inside the right edge of cell 3.
        float dx = cell(3).getRight() - 10 - x;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // Holding the pair folds them into one cell, so the grid shows 5 items; waiting for layout
        // keeps the moves below from landing on stale positions.
        waitFor(() -> gridCount() == 5 && !grid.isLayoutRequested());
        // Twenty steps of dx / 20, with 20 ms of looper time each, let the held cell pass over
        // every cell in between instead of jumping.
        for (int i = 1; i <= 20; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 20, y, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(MotionEvent.ACTION_UP, x + dx, y, down);
        waitForChange(6);
        // The held cell settled in slot 3 of the five-cell grid, so it unfolds as f0 and f1 at
        // positions 3 and 4, while f2 to f4 shift left.
        assertEquals(Arrays.asList(frames.get(2), frames.get(3), frames.get(4), frames.get(0), frames.get(1),
                frames.get(5)), frames());

        tapUndo(6);
        // The grid can be restored before the database order is, so the original order is awaited
        // separately.
        waitFor(() -> frames.equals(frames()));
    }

    @Test
    public void copiedFramesArePastedAfterTheSelection() throws Exception {
        List<Long> frames = openViewer(4);
        Menu toolbar = ((android.support.v7.widget.Toolbar) viewer.getView().findViewById(R.id.toolbar)).getMenu();
        // Nothing has been copied yet, so the toolbar hides paste.
        assertFalse(toolbar.findItem(R.id.action_paste).isVisible());
        cell(1).performLongClick();
        Menu menu = mode().getMenu();
        assertEquals("1", mode().getTitle());
        // With one frame selected, share and delete both show and paste stays hidden.
        assertTrue(menu.findItem(R.id.action_share).isVisible() && menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_paste).isVisible());
        cell(2).performClick();
        assertEquals("2", mode().getTitle());
        // Share hides once two frames are selected.
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        menu.performIdentifierAction(R.id.action_copy, 0);
        // Copying finishes asynchronously; paste then shows in both the mode menu and the toolbar.
        waitFor(() -> mode().getMenu().findItem(R.id.action_paste).isVisible());
        assertTrue(toolbar.findItem(R.id.action_paste).isVisible());

        // Paste-after puts the copies after the last selected cell, giving six cells: [f0, f1, f2,
        // c1, c2, f3].
        runAndWait(R.id.action_paste_after, 6);
        List<Long> pasted = frames();
        assertEquals(frames.subList(0, 3), pasted.subList(0, 3));
        assertEquals(frames.get(3), pasted.get(5));
        // The copies have new ids and their own files; equal lengths for these solid-colour
        // pictures show they hold the copied content.
        assertEquals(file(frames.get(1)).length(), file(pasted.get(3)).length());
        assertEquals(file(frames.get(2)).length(), file(pasted.get(4)).length());

        // Undo removes both pasted frames and their files, restoring the original four.
        tapUndo(4);
        assertEquals(frames, frames());
        assertFalse(file(pasted.get(3)).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsThePictureOfTheSelectedFrame() throws Exception {
        // Native graphics mode on this test lets the shared picture decode to real pixels.
        openViewer(4);
        // Drops the activities started so far, so the next one seen is the share.
        shadowOf(stage).clearNextStartedActivities();
        cell(2).performLongClick();
        mode().getMenu().performIdentifierAction(R.id.action_share, 0);
        waitFor(() -> shadowOf(stage).peekNextStartedActivity() != null);

        // The started activity wraps the send intent in EXTRA_INTENT, the layout that
        // Intent.createChooser produces.
        Intent send = shadowOf(stage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream Uri's path is read as a file path, so the test relies on a file Uri.
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // frame 2 is red 80
        assertEquals(Color.rgb(80, 0, 0), BitmapFactory.decodeFile(picture.getPath()).getPixel(5, 5));
    }

    @Test
    public void framesInBetweenFillEveryGapWhateverTheirCount() {
        List<Long> frames = twoFrames();
        // two new frames after each of the two
        assertEquals(4, ProjectsManager.expandFrames(App.getDatabase(), projectId, 2).size());
        List<Long> expanded = frames();
        assertEquals(6, expanded.size());
        assertEquals(frames.get(0), expanded.get(0));
        // New frames follow each original, so the order is [f0, n, n, f1, n, n] and f1 sits at
        // index 3.
        assertEquals(frames.get(1), expanded.get(3));
        // Frame number 5 maps to the last id, so numbers run without gaps over all six.
        assertEquals(expanded.get(5), (Long) FramesTable.getFrameId(App.getDatabase(), projectId, 5));
    }

    @Test
    public void puttingBackAFrameThatIsGoneReportsFailure() {
        List<Long> frames = twoFrames();
        // f1 is removed before the reorder below tries to place it.
        FramesTable.removeFrame(App.getDatabase(), frames.get(1), true);
        SparseArray<Long> order = new SparseArray<Long>();
        order.append(0, frames.get(1));
        // Asking to put the removed f1 at slot 0 returns false and leaves the live list as [f0].
        assertFalse(ProjectsManager.reorderFrames(App.getDatabase(), projectId, order));
        assertEquals(frames.subList(0, 1), frames());
    }
}
