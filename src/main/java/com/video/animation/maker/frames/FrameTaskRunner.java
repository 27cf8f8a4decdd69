/*
 * Runs one frame-editing operation on a project off the UI thread and reports its outcome through
 * a callback. The operations are insert, move, remove, copy, paste, flush, undo, or render a
 * frame. Each public entry method sets the progress message when a dialog exists and calls execute
 * with a FrameTask subclass. doInBackground stores that task and calls perform, which returns 0 or
 * a Common error code from doWork. onPostExecute dismisses the dialog and hands the code and the
 * task to the callback, which can read getResultCode and any recorded UndoEvent. An AsyncTask
 * executes only once, so each runner instance takes a single entry call.
 */
package com.video.animation.maker.frames;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.smasher.ImageTools;
import com.video.animation.maker.App;
import com.video.animation.maker.R;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.util.AspectRatioUtils;
import com.video.animation.maker.util.FileUtils;

import java.io.File;
import java.util.List;

public class FrameTaskRunner extends AsyncTask<FrameTaskRunner.FrameTask, Integer, Integer> {
    private Context context;
    /**
     * Stays null unless the constructor was asked for a dialog, so every use checks for null
     * first.
     */
    private ProgressDialog progressDialog;
    private FrameTaskCallback callback;
    /**
     * Set by runTask on the background thread and handed to the callback by handleResult, so the
     * caller can read the count, undo event, frame map or uri that the task produced.
     */
    private FrameTask task;

    /**
     * Reverts one completed operation. undo returns false when the revert could not run; it runs
     * on the background thread when passed through the runner's undo method.
     */
    public static abstract class UndoEvent {
        public abstract boolean undo();
    }

    /**
     * Base of every operation. doWork returns 0 on success or a Common error code. getResultCode
     * returns a task-specific value read after the run, and doWork may call setUndoEvent to record
     * how to revert its change.
     */
    public static abstract class FrameTask {
        private UndoEvent undoEvent;

        public UndoEvent getUndoEvent() {
            return undoEvent;
        }
        /**
         * Package-private, so only tasks in this package record an undo event, normally at the end
         * of a successful doWork.
         */
        void setUndoEvent(UndoEvent undoEvent) {
            this.undoEvent = undoEvent;
        }
        public abstract int getResultCode();
        protected abstract int doWork();

        /**
         * Package-private entry used by runTask; it only delegates to doWork.
         */
        int perform() {
            return doWork();
        }
    }

    /**
     * Reverts a removal that was not forced. It first deletes the placeholder frame that was added
     * when the removal emptied the project, then restores the removed frames kept for undo.
     */
    public static class RemoveFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        private long newFrameId;

        public RemoveFramesUndo(Context context, long projectId, long newFrameId) {
            this.context = context;
            this.projectId = projectId;
            this.newFrameId = newFrameId;
        }

        @Override
        public boolean undo() {
            // Only an unavailable database makes this false; a failed placeholder delete or
            // restoring no frames is logged and still reports success.
            boolean result = true;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // RemoveFramesTask passes 0 when it added no placeholder, so there is then nothing
                // to delete.
                if (0 < this.newFrameId) {
                    if (!ProjectsManager.removeProjectFrame(this.context, db, this.projectId, this.newFrameId, true)) {
                        Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Unable to remove new frameId!");
                    }
                }

                if (ProjectsManager.restoreRemovedFrames(db, this.projectId) <= 0) {
                    Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Nothing to undo... mm weird... :/");
                }
            } else {
                Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Unable to open db!");
                result = false;
            }

            return result;
        }
    }

    /**
     * Reverts an insert by removing the frames listed in frameMap, keyed by frame number with the
     * new frame id as value.
     */
    public static class InsertFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameMap;

        /**
         * Keeps the map it is given by reference; InsertFramesTask builds a fresh map for each
         * run.
         */
        public InsertFramesUndo(Context context, long projectId, SparseArray<Long> frameMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameMap = frameMap;
        }

        @Override
        public boolean undo() {
            boolean result;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Removes with forced set to true, the same flag for which RemoveFramesTask
                // records no undo event.
                result = ProjectsManager.removeProjectFrames(this.context, db, this.projectId, this.frameMap, true);
            } else {
                Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Unable to open db!");
                result = false;
            }

            return result;
        }
    }

    /**
     * Reverts a move by passing the same map the move used to reorderFrames.
     */
    public static class MoveFramesUndo extends UndoEvent {
        private long projectId;
        private SparseArray<Long> frameMap;

        public MoveFramesUndo(long projectId, SparseArray<Long> frameMap) {
            this.projectId = projectId;
            this.frameMap = frameMap;
        }

        /**
         * Puts the frame ids back from the saved map. A failed reorderFrames is logged but still
         * reports success.
         */
        @Override
        public boolean undo() {
            boolean result = true;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                if (!ProjectsManager.reorderFrames(db, this.projectId, this.frameMap)) {
                    Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Failed to undo!");
                }
            } else {
                Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Unable to open db!");
                result = false;
            }

            return result;
        }
    }

    /**
     * Reverts a paste by removing the frames whose new ids PasteFramesTask inserted.
     */
    public static class PasteFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameMap;

        public PasteFramesUndo(Context context, long projectId, SparseArray<Long> frameMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameMap = frameMap;
        }

        @Override
        public boolean undo() {
            // Starts false, so an unavailable database reports a failed undo.
            boolean result = false;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                result = ProjectsManager.removeProjectFrames(this.context, db, this.projectId, this.frameMap, true);
            } else {
                Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Unable to open db!");
            }

            return result;
        }
    }

    /**
     * Builds the dialog only on request. Marked not cancelable, so the user cannot dismiss it
     * while the task runs; handleResult or handleCancelled dismiss it.
     */
    public FrameTaskRunner(Context context, FrameTaskCallback callback, boolean showProgressDialog) {
        this.context = context;
        this.callback = callback;

        if (showProgressDialog) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCancelable(false);
        }
    }

    public void insertFrames(long projectId, int count) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_inserting_new_frames));
        }

        // Mode 0x01 inserts count frames after each frame; the frame number is unused in that mode.
        this.execute(new InsertFramesTask(this.context, projectId, 0x01, 0, count));
    }

    /**
     * Mode 0x00 inserts a single new frame at frameNumber. Any other mode inserts count new frames
     * after each frame. On success it records an InsertFramesUndo that removes those frames again.
     */
    private static class InsertFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private int resultCount;
        private int insertMode, frameNumber, count;

        InsertFramesTask(Context context, long projectId, int insertMode, int frameNumber, int count) {
            this.context = context;
            this.projectId = projectId;
            this.insertMode = insertMode;
            this.frameNumber = frameNumber;
            this.count = count;
        }

        @Override
        public int getResultCode() {
            return this.resultCount;
        }

        @Override
        protected int doWork() {
            int resultCode = 0;
            SparseArray<Long> frameMap = null;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Mode 0x00 yields a one-entry map keyed by frameNumber; for example, frameNumber
                // 3 and a new id 42 give {3: 42}.
                if (this.insertMode == 0x00) {
                    long frameId;
                    frameId = ProjectsManager.insertNewFrame(db, projectId, frameNumber);
                    // Ids of 0 or less mean the frame was not inserted.
                    if (0 < frameId) {
                        frameMap = new SparseArray<Long>(1);
                        frameMap.append(this.frameNumber, frameId);
                        resultCount = 1;
                    } else {
                        // resultCount stays 0 on failure and no undo event is recorded.
                        resultCode = Common.ERROR_ADD_FRAME_FAILED;
                    }
                } else {
                    // expandFrames returns the map of inserted frames or null on failure; the
                    // map's size becomes the result count.
                    frameMap = ProjectsManager.expandFrames(db, projectId, count);
                    if (frameMap == null) {
                        resultCode = Common.ERROR_ADD_FRAME_FAILED;
                    } else {
                        resultCount = frameMap.size();
                    }
                }

                // Undo is recorded only when a frame map was obtained, so InsertFramesUndo never
                // gets a null map.
                if (resultCode == 0x00) {
                    setUndoEvent(new InsertFramesUndo(this.context, this.projectId, frameMap));
                }
            } else {
                resultCode = Common.ERROR_DB_NOT_ACCESSIBLE;
            }

            return resultCode;
        }
    }

    /**
     * Mode 0x00 inserts one frame at frameNumber; the count of 1 is not read in that mode.
     */
    public void insertFrame(long projectId, int frameNumber) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_inserting_new_frame));
        }

        this.execute(new InsertFramesTask(this.context, projectId, 0x00, frameNumber, 1));
    }

    /**
     * frameMap holds the selected frames as frame number to frame id; targetPosition is where
     * shiftFrameNumbers places them.
     */
    public void moveFrames(long projectId, int targetPosition, SparseArray<Long> frameMap) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_moving_frames));
        }

        this.execute(new MoveFramesTask(projectId, frameMap, targetPosition));
    }

    private static class MoveFramesTask extends FrameTask {
        private int resultCount;
        private long projectId;
        private SparseArray<Long> frameMap;
        private int targetIndex;

        MoveFramesTask(long projectId, SparseArray<Long> frameMap, int targetIndex) {
            this.projectId = projectId;
            // The task works on its own copy, so changes the caller makes to its map while the
            // task runs do not reach the background thread.
            this.frameMap = frameMap.clone();
            this.targetIndex = targetIndex;
        }

        @Override
        public int getResultCode() {
            return this.resultCount;
        }

        @Override
        protected int doWork() {
            int result = 0;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                if (!ProjectsManager.shiftFrameNumbers(db, this.projectId, this.frameMap, this.targetIndex)) {
                    result = Common.ERROR_MOVE_FRAMES_FAILED;
                } else {
                    // Result count is the number of frames moved. The undo event gets the same
                    // copied map that shiftFrameNumbers was given.
                    this.resultCount = this.frameMap.size();
                    setUndoEvent(new MoveFramesUndo(this.projectId, this.frameMap));
                }
            } else {
                result = Common.ERROR_DB_NOT_ACCESSIBLE;
            }

            return result;
        }
    }

    /**
     * forced is passed through to removeProjectFrames; only a removal that is not forced can be
     * undone afterwards.
     */
    public void removeFrames(long projectId, SparseArray<Long> framesSet, boolean forced) {
        Log.i("FrameUtils", "removeFrames()");

        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_removing_frames));
        }

        this.execute(new RemoveFramesTask(this.context, projectId, framesSet, forced));
    }

    private static class RemoveFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private int resultCount;
        private SparseArray<Long> frameMap;
        boolean forced;

        RemoveFramesTask(Context context, long projectId, SparseArray<Long> frameMap, boolean forced) {
            this.context = context;
            this.projectId = projectId;
            this.frameMap = frameMap.clone();
            this.forced = forced;
        }

        @Override
        public int getResultCode() {
            return this.resultCount;
        }

        @Override
        protected int doWork() {
            int result = 0;
            // Stays 0 unless a placeholder frame is added; RemoveFramesUndo treats 0 as nothing to
            // delete.
            long insertedFrameId = 0;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Frames an earlier removal kept for its undo go for good first: the undo of this
                // removal brings back every removed frame of the project.
                ProjectsManager.flushProjectFrames(this.context, db, this.projectId);
                // The removal and the placeholder insert commit together. setTransactionSuccessful
                // is called only when result is 0, so a failed placeholder insert rolls the
                // removal back too. The flush above runs outside this transaction.
                db.beginTransaction();
                try {
                    if (ProjectsManager.removeProjectFrames(this.context, db, this.projectId, this.frameMap, this.forced)) {
                        // Frames have been removed, now make sure there's at least 1 frame left...
                        int frameCount = ProjectsManager.countFrames(db, this.projectId);
                        // A project never stays empty. For example, removing all 5 frames of a
                        // 5-frame project leaves a count of 0, and one new frame is added at
                        // number 0.
                        if (frameCount <= 0) {
                            insertedFrameId = ProjectsManager.addFrame(db, this.projectId, 0);
                            if (0 >= insertedFrameId) {
                                result = Common.ERROR_ADD_FRAME_FAILED;
                            }
                        }

                        // Counts the frames requested for removal, not the frames counted in the
                        // database afterwards.
                        this.resultCount = this.frameMap.size();

                        if (result == 0) {
                            // Undo is recorded only for removals that are not forced.
                            if (!this.forced) {
                                setUndoEvent(new RemoveFramesUndo(this.context, this.projectId, insertedFrameId));
                            }
                        }
                    } else {
                        result = Common.ERROR_REMOVE_FRAME_FAILED;
                    }
                    
                    if (result == 0) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
            } else {
                result = Common.ERROR_DB_NOT_ACCESSIBLE;
            }

            return result;
        }
    }

    /**
     * frameMap holds the selected frames as frame number to frame id; their images go to the
     * clipboard for a later paste.
     */
    public void copyFrames(long projectId, SparseArray<Long> frameMap) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_copying));
        }

        this.execute(new CopyFramesTask(this.context, projectId, frameMap));
    }

    /**
     * Copies every selected frame of every layer into the clipboard subdirectory. Frames without a
     * layer file are skipped. A failed image copy empties the clipboard and ends the task with
     * -217; callers read the copied ids through getFrameMap.
     */
    public static class CopyFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameMap;

        CopyFramesTask(Context context, long projectId, SparseArray<Long> frameMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameMap = frameMap.clone();
        }

        @Override
        public int getResultCode() {
            // Always 0; the copied ids are read through getFrameMap instead.
            return 0;
        }

        @Override
        protected int doWork() {
            int result = 0;

            int framesCount = this.frameMap.size();
            File clipboardDir = FileManager.getClipboardDir(this.context);
            File projectsDir = FileManager.getProjectsDir(this.context);
            // Both directories must resolve; otherwise the task fails with a storage error before
            // touching the database.
            if (clipboardDir != null && projectsDir != null) {
                SQLiteDatabase db = App.getDatabase();
                if (db != null && db.isOpen()) {
                    File clipboardSubdir = new File(clipboardDir, "framesViewer");
                    // Creates the clipboard subdirectory only when it is missing; a failed mkdirs
                    // ends the task.
                    if (!clipboardSubdir.isDirectory() && !clipboardSubdir.mkdirs()) {
                        result = Common.ERROR_UNABLE_TO_CREATE_DIR;
                        Log.e("FrameUtils", "CopyTask() -> Unable to create the clipboard directory!");
                    } else {
                        List<Layer> layers = ProjectsManager.getLayers(db, this.projectId);
                        if (layers == null) {
                            result = Common.ERROR_NO_LAYERS_AVAILABLE;
                        } else {
                            long frameId;
                            File frameFile, layerOut;

                            // Empties the clipboard first, so files from an earlier copy never mix
                            // with this one.
                            FileUtils.clearDirectory(clipboardSubdir, false);
                            
                            for (Layer layer : layers) {
                                // Layers form the outer loop and frames the inner one. The result
                                // check stops the inner loop of every later layer once a copy
                                // fails.
                                for (int index = 0; result == 0 && index < framesCount; index++) {
                                    frameId = this.frameMap.valueAt(index);
                                    frameFile = FileManager.getLayerFile(projectsDir, this.projectId, layer.id, frameId);
                                    if (frameFile.exists()) {
                                        // Clipboard names join layer id and frame id; layer 2 and
                                        // frame 17 give l2f17.png.
                                        layerOut = new File(clipboardSubdir, "l" + layer.id + "f" + frameId + ".png");
                                        if (!ImageTools.copyImage(frameFile.getAbsolutePath(), layerOut.getAbsolutePath())) {
                                            // A failed copy wipes the clipboard and fails the
                                            // task, so no later layer is copied.
                                            FileUtils.clearDirectory(clipboardSubdir, false); // Clean-up corrupt data
                                            result = Common.ERROR_COPY_FAILED;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = Common.ERROR_DB_NOT_ACCESSIBLE;
                }
            } else {
                result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            }

            return result;
        }

        /**
         * PasteFramesTask finds clipboard files by the ids of the map it is given, so passing this
         * map to pasteFrames makes the names match.
         */
        public SparseArray<Long> getFrameMap() {
            return frameMap;
        }
    }

    /**
     * frameNumber is where the new frames go; frameMap must be the map the copy used, because its
     * ids name the clipboard files.
     */
    public void pasteFrames(long projectId, int frameNumber, SparseArray<Long> frameMap) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_pasting_frame));
        }

        this.execute(new PasteFramesTask(this.context, projectId, frameNumber, frameMap));
    }

    private static class PasteFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private int frameIndex;
        private int resultCount;
        private SparseArray<Long> frameMap;

        PasteFramesTask(Context context, long projectId, int frameIndex, SparseArray<Long> frameMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameIndex = frameIndex;
            this.frameMap = frameMap.clone();
        }

        @Override
        public int getResultCode() {
            return this.resultCount;
        }

        @Override
        protected int doWork() {
            int result = 0;

            int framesCount = this.frameMap.size();
            File clipboardDir = FileManager.getClipboardDir(this.context);
            File projectsDir = FileManager.getProjectsDir(this.context);
            if (clipboardDir != null && projectsDir != null) {
                // The same subdirectory that CopyFramesTask writes to.
                File clipboardSubdir = new File(clipboardDir, "framesViewer");
                if (!clipboardSubdir.isDirectory() && !clipboardSubdir.mkdirs()) {
                    result = Common.ERROR_UNABLE_TO_CREATE_DIR;
                } else {
                    SQLiteDatabase db = App.getDatabase();
                    if (db != null && db.isOpen()) {
                        List<Layer> layers = ProjectsManager.getLayers(db, this.projectId);
                        if (layers == null) {
                            result = Common.ERROR_NO_LAYERS_AVAILABLE;
                        } else {
                            // The frame insert and the file copies share one transaction. It is
                            // committed only when result is 0, so a failed paste leaves no new
                            // frame rows.
                            db.beginTransaction();
                            try {
                                File frameFile, layerOut;
                                // Inserts framesCount new frames at frameIndex and returns their
                                // ids in order, or null when the insert fails.
                                SparseArray<Long> frameIdMap = ProjectsManager.insertFrames(db, this.projectId, this.frameIndex, framesCount);
                                if (frameIdMap != null) {
                                    for (Layer layer : layers) {
                                        // Now, copy PNG frames from the clipboard to each of the inserted frames
                                        for (int index = 0; result == 0 && index < framesCount; index++) {
                                            // Index i pairs the i-th copied frame with the i-th
                                            // new frame. For example, copied id 17 and new id 40
                                            // at index 0 send l2f17.png to layer 2's file for
                                            // frame 40.
                                            frameFile = new File(clipboardSubdir, "l" + layer.id + "f" + this.frameMap.valueAt(index) + ".png");
                                            // A clipboard file that is missing is skipped, so that
                                            // new frame gets no file for that layer.
                                            if (frameFile.exists()) {
                                                layerOut = FileManager.getLayerFile(projectsDir, this.projectId, layer.id, frameIdMap.valueAt(index));
                                                if (!ImageTools.copyImage(frameFile.getAbsolutePath(), layerOut.getAbsolutePath())) {
                                                    FileUtils.clearDirectory(clipboardSubdir, false); // Clean-up corrupt data
                                                    // The pasted files go too, and no later layer is
                                                    // pasted: the rollback frees their frame ids for
                                                    // the next new frames.
                                                    ProjectsManager.removeProjectFrames(this.context, db, this.projectId, frameIdMap, true);
                                                    result = Common.ERROR_PASTE_FAILED;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    result = Common.ERROR_INSERT_FRAMES_FAILED;
                                }

                                if (result == 0) {
                                    // Result count is the number of frames inserted. The undo
                                    // event is recorded only after the transaction is marked
                                    // successful.
                                    this.resultCount = frameIdMap.size();
                                    db.setTransactionSuccessful();
                                    setUndoEvent(new PasteFramesUndo(this.context, this.projectId, frameIdMap));
                                }
                            } finally {
                                db.endTransaction();
                            }
                        }
                    } else {
                        result = Common.ERROR_DB_NOT_ACCESSIBLE;
                    }
                }
            } else {
                result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            }

            return result;
        }
    }

    /**
     * Sets no progress message, unlike the other entry methods.
     */
    public void flushFrames(long projectId) {
        Log.i("FrameUtils", "flushFrames()");
        this.execute(new FlushFramesTask(this.context, projectId));
    }

    /**
     * A non-negative value from flushProjectFrames becomes the result code and the task reports
     * 0. Negative values are passed through as the error.
     */
    private static class FlushFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private int resultCode;

        FlushFramesTask(Context context, long projectId) {
            this.context = context;
            this.projectId = projectId;
        }

        @Override
        public int getResultCode() {
            return this.resultCode;
        }

        @Override
        protected int doWork() {
            int result = 0;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                result = ProjectsManager.flushProjectFrames(this.context, db, this.projectId);
                if (result >= 0) {
                    this.resultCode = result;
                    result = 0;
                }
            } else {
                result = Common.ERROR_DB_NOT_ACCESSIBLE;
            }

            return result;
        }
    }

    /**
     * Runs the event's undo on the background thread. The callback then receives an UndoTask whose
     * getUndoEvent returns the event just reverted.
     */
    public void undo(UndoEvent undoEvent) {
        Log.i("FrameUtils", "undo()");
        this.execute(new UndoTask(undoEvent));
    }

    /**
     * Stores the event through setUndoEvent, so the same field that tasks fill with new events
     * carries the event being undone.
     */
    private static class UndoTask extends FrameTask {
        UndoTask(UndoEvent undoEvent) {
            setUndoEvent(undoEvent);
        }

        @Override
        public int getResultCode() {
            return 0;
        }
        
        @Override
        protected int doWork() {
            // Maps the event's boolean to the runner's codes: true gives 0, false gives
            // ERROR_UNDO_FAILED.
            return getUndoEvent().undo() ? 0 : Common.ERROR_UNDO_FAILED;
        }
    }

    /**
     * layerIds chooses which layers are drawn over the background; frameNumber only names the
     * output file.
     */
    public void loadFrame(long projectId, long frameId, int frameNumber, int[] layerIds) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.context.getString(R.string.dialog_progress_loading));
        }

        this.execute(new LoadFrameTask(this.context, projectId, frameId, frameNumber, layerIds));
    }

    /**
     * Combines the background and the given layers of one frame into a canvas-sized bitmap,
     * then saves it as a temp PNG. getUri is set only when the save returns 0.
     */
    public static class LoadFrameTask extends FrameTask {
        private Context context;
        private long projectId, frameId;
        private int frameNumber;
        private int[] layerIds;
        private Uri uri;

        LoadFrameTask(Context context, long projectId, long frameId, int frameNumber, int[] layerIds) {
            this.context = context;
            this.projectId = projectId;
            this.frameId = frameId;
            this.frameNumber = frameNumber;
            this.layerIds = layerIds;
        }

        public Uri getUri() {
            return this.uri;
        }

        @Override
        public int getResultCode() {
            return 0;
        }

        @Override
        protected int doWork() {
            int result = 0;

            File projectDir = FileManager.getProjectDir(this.context, this.projectId);
            if (projectDir != null) {
                AspectRatioUtils.ScaledSize canvasSize = ProjectsManager.getProjectCanvasSize(this.projectId);
                if (canvasSize != null) {
                    // The bitmap has the project's canvas size in ARGB_8888, so layer transparency
                    // is kept.
                    Bitmap bitmap = Bitmap.createBitmap(canvasSize.width, canvasSize.height, Bitmap.Config.ARGB_8888);

                    String projectDirStr = projectDir.getAbsolutePath();

                    // Background first, then the frame's file of each layer.
                    String[] layerFiles = new String[this.layerIds.length + 1];
                    // The array holds one entry per layer plus the background; two layer ids give
                    // an array of three paths.
                    layerFiles[0] = projectDirStr + "/" + FileManager.getBackgroundFileName();
                    for (int index = 0, len = this.layerIds.length; index < len; index++) {
                        layerFiles[index + 1] = projectDirStr + "/" + FileManager.getLayerFileName(this.layerIds[index], this.frameId);
                    }

                    if (FramesManager.loadFrame(layerFiles, null, bitmap)) {
                        // The temp file is named by frame number; frameNumber 4 gives frame_4.png,
                        // and a later load of the same number writes over it.
                        File outFileTmp = new File(FileManager.getTempDir(this.context), "frame_" + this.frameNumber + ".png");
                        // saveBitmap returns 0 on success. Any other value becomes the task's
                        // result, and uri stays null.
                        result = FileManager.saveBitmap(outFileTmp, bitmap);
                        if (result == 0) {
                            this.uri = Uri.fromFile(outFileTmp);
                        }
                    } else {
                        result = Common.ERROR_LOAD_IMAGE_FAILED;
                    }

                    // Recycled whether or not the save succeeded; the caller reads the image
                    // through the saved file's uri.
                    bitmap.recycle();
                } else {
                    // A null canvas size is reported as a database error.
                    result = Common.ERROR_DB_NOT_ACCESSIBLE;
                }
            } else {
                result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            }

            return result;
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible while the task works.
     */
    @Override
    protected void onPreExecute() {
        if(this.progressDialog != null) {
            this.progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(FrameTask... args) {
        return runTask(args);
    }

    @Override
    protected void onCancelled(Integer result) {
        // A cancelled run never reaches onPostExecute; this path reports the cancel instead.
        handleCancelled(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    /**
     * Only the first argument is used; every entry method passes exactly one task.
     */
    protected Integer runTask(FrameTask... args) {
        this.task = args[0];
        return this.task.perform();
    }

    protected void handleCancelled(Integer result) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        
        if (this.callback != null) {
            // The task is passed as null on cancel, so callbacks must not read task data for this
            // code.
            this.callback.onFinished(Common.ERROR_USER_CANCELED, null);
        }
    }

    protected void handleResult(Integer result) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.callback != null) {
            // result is 0 or a Common error code from doWork. The task is passed even on failure,
            // but it holds an undo event only after success.
            this.callback.onFinished(result, this.task);
        }
    }

    /**
     * Called on the UI thread once the task finishes or is cancelled.
     */
    public interface FrameTaskCallback {
        void onFinished(int result, FrameTask task);
    }
}
