/*
 * Static helpers that manage animation projects, each made of a row in the projects table, rows in
 * the frames table and a directory of per-layer, per-frame image files under the projects
 * directory. Creating, cloning and removing a project combine database writes with directory and
 * file work, and on failure they undo what they created. Most frame operations pass straight
 * through to FramesTable; frame removal and flushing also delete the matching layer files. The
 * layer list is never stored on its own: it is rebuilt from the project's layersState column
 * through a LayersManager. Methods taking a caller's database join any transaction already open on
 * it instead of starting their own.
 */
package com.video.animation.maker.project;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.bravetro.smasher.ImageTools;
import com.video.animation.maker.App;
import com.video.animation.maker.R;
import com.video.animation.maker.database.FramesTable;
import com.video.animation.maker.database.ProjectsTable;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.util.AspectRatioUtils;
import com.video.animation.maker.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class ProjectsManager {

    private static final String TAG = "ProjectsManager";
    /**
     * Progress value reported when an operation has finished; cloneProject sends it as its last
     * report.
     */
    private static final int mOperationProgressIncrement = 100;
    /**
     * Share of progress (96) spread over frame copying in cloneProject; the first 4 points belong
     * to copying the background image, so 4 + 96 ends at 100.
     */
    private static final int mCloneProgressIncrement = mOperationProgressIncrement - 4/*Background copy*/;

    /**
     * Receives cloneProject's progress: 0 at the start, 4 after the background image, one value
     * per copied frame, then 100.
     */
    public static interface ProgressListener {
        public void onProgress(int progress);
    }

    /**
     * Creates a project with a default first layer and first frame through createProject, using
     * the app database; returns the new row id when positive, otherwise a Common error code.
     */
    public static long insertProject(Context context, ProjectRecord xProject) {
        SQLiteDatabase db = App.getDatabase();
        long result;
        if(db != null && db.isOpen()) {
            result = createProject(context, db, xProject, true);
        } else {
            // Db is not open
            result = Common.ERROR_DB_NOT_ACCESSIBLE;
        }
        return result;
    }
    
    /**
     * Unlike insertProject, no default layer or frame is made: the record's own layersState is
     * stored, and an open transaction on the given database is joined rather than committed here.
     */
    public static long insertProjectInDb(Context context, SQLiteDatabase db, ProjectRecord xProject) {
        return createProject(context, db, xProject, false);
    }

    /**
     * Returns null when the database is closed or no row has this id; the projection order is the
     * one ProjectRecord(cursor) reads from.
     */
    public static ProjectRecord getProject(long xProjectId) {
        ProjectRecord project = null;
        SQLiteDatabase db = App.getDatabase();
        if(db != null && db.isOpen()) {
            final Cursor cursor = ProjectsTable.queryProject(db,
                    "_id,name,canvasWidth,canvasHeight,fps,toolsState,layersState,tracksState,backgroundData,backgroundType",
                    xProjectId);
            if(cursor.moveToFirst()) {
                project = new ProjectRecord(cursor);
            } else {
                Log.e(TAG , "getProject() -> Project not found in db!");
            }
            cursor.close();
        } else {
            Log.e(TAG , "getProject() -> Db is not open!");
        }
        return project;
    }

    /**
     * Reads only the two canvas columns, so column 0 is the width and column 1 the height; returns
     * null when the database is closed or the project is missing.
     */
    public static AspectRatioUtils.ScaledSize getProjectCanvasSize(long xProjectId) {
        AspectRatioUtils.ScaledSize size = null;
        SQLiteDatabase db = App.getDatabase();
        if(db != null && db.isOpen()) {
            final Cursor cursor = ProjectsTable.queryProject(db, "canvasWidth,canvasHeight", xProjectId);
            if(cursor.moveToFirst()) {
                size = new AspectRatioUtils.ScaledSize(cursor.getInt(0), cursor.getInt(1));
            } else {
                Log.e(TAG , "getProjectCanvasSize() -> Project not found in db!");
            }
            cursor.close();
        } else {
            Log.e(TAG , "getProjectCanvasSize() -> Db is not open!");
        }
        return size;
    }

    /**
     * Returns false without touching anything when the database is closed; otherwise the result of
     * ProjectsTable.updateProject.
     */
    public static boolean updateProject(ProjectRecord xProject) {
        SQLiteDatabase db = App.getDatabase();
        boolean result;
        if(db != null && db.isOpen()) {
            result = ProjectsTable.updateProject(db, xProject);
        } else {
            Log.e(TAG , "updateProject() -> Db is not open!");
            result = false;
        }
        return result;
    }

    /**
     * Writes only the serialized layer state; false when the database is closed.
     */
    public static boolean updateProjectLayersState(long xProjectId, String layersState) {
        SQLiteDatabase db = App.getDatabase();
        boolean result;
        if(db != null && db.isOpen()) {
            result = ProjectsTable.updateLayersState(db, xProjectId, layersState);
        } else {
            Log.e(TAG , "updateProjectLayersState() -> Db is not open!");
            result = false;
        }
        return result;
    }

    /**
     * Writes only the serialized tools state; false when the database is closed.
     */
    public static boolean updateProjectToolsState(long xProjectId, String toolsState) {
        SQLiteDatabase db = App.getDatabase();
        boolean result;
        if(db != null && db.isOpen()) {
            result = ProjectsTable.updateToolsState(db, xProjectId, toolsState);
        } else {
            Log.e(TAG , "updateProjectToolsState() -> Db is not open!");
            result = false;
        }
        return result;
    }

    /**
     * Deletes the project's frame rows, its project row and its whole directory, then tells local
     * listeners the project list changed; returns false when the project directory can't be
     * resolved or the database is closed.
     */
    public static boolean removeProject(Context context, long xProjectId, String caller) {
        SQLiteDatabase db = App.getDatabase();
        File projectDir = FileManager.getProjectDir(context, xProjectId);
        if(projectDir != null) {
            boolean dbResult = false;
            if(db != null && db.isOpen()) {
                // Frame rows and the project row go in one transaction so a project row never
                // outlives its frames on its own; an exception from the directory deletion ends
                // the transaction without marking it successful, rolling the row deletes back.
                db.beginTransaction();
                try {
                    FramesTable.deleteProjectFrames(db, xProjectId);
                    ProjectsTable.deleteProject(db, xProjectId);
                    FileUtils.deleteDir(projectDir, true);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                dbResult = true;
            } else {
                Log.e(TAG , "removeProject() -> Db is not open!");
            }
            if(dbResult) {
                // The caller string travels in the broadcast so a receiver can tell whether it
                // caused the change itself; cloneProject passes null here when cleaning up.
                Intent intent = new Intent("com.video.animation.maker.action.PROJECT_MODIFIED");
                intent.putExtra("caller", caller);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            return dbResult;
        } else {
            Log.e(TAG , "removeProject() -> External storage not accessible!");
            return false;
        }
    }
    
    /**
     * Copies a project: a new row named with a " (copy)" suffix, the same layers, the background
     * image and every frame with each layer's image file. Returns the new project id, or an error
     * code after removing whatever part of the copy was created.
     */
    public static long cloneProject(Context context, long xSrcProjectId, ProgressListener listener) {
        long result;
        SQLiteDatabase db = App.getDatabase();
        File baseDir = FileManager.getProjectsDir(context);
        if(baseDir != null) {
            int err = 0;
            ProjectRecord cloneProject = null;
            if(db != null && db.isOpen()) {
                if(listener != null) listener.onProgress(0);
                final ProjectRecord srcProject = getProject(xSrcProjectId);
                cloneProject = new ProjectRecord(srcProject);
                cloneProject.name = cloneProject.name + " (copy)";
                cloneProject.layersState = srcProject.layersState;
                // createLayerFirst is false so the copied layersState is kept; the clone therefore
                // has the same layer ids as the source and no extra first frame.
                final long projId = createProject(context, db, cloneProject, false);
                if(0 < projId) {
                    cloneProject.projectId = projId;
                    final LayersManager layersManager = new LayersManager();
                    // The source layer state is loaded only to get the layer ids needed to build
                    // source and clone file paths.
                    layersManager.loadState(srcProject.layersState);
                    final File bgSrcFile = FileManager.getBackgroundFile(baseDir, srcProject.projectId);
                    if(bgSrcFile.exists()) {
                        final File bgCloneFile = FileManager.getBackgroundFile(baseDir, cloneProject.projectId);
                        if(!ImageTools.copyImage(bgSrcFile.getAbsolutePath(), bgCloneFile.getAbsolutePath())) {
                            Log.e(TAG , "cloneProject() -> Unable to clone bg image! e" + err);
                        }
                    } else {
                        Log.w(TAG , "cloneProject() -> The source project doesn't have bg image!");
                    }
                    if(listener != null) listener.onProgress(4);
                    final Cursor frameCursor = FramesTable.queryFrames(db, "_id,frameNumber", srcProject.projectId);
                    final int frameCount = frameCursor.getCount();
                    final int layerCount = layersManager.getLayersCount();
                    File layerDir;
                    // Every layer directory of the clone is created before any frame file is
                    // copied into it.
                    for(int l = 0; l < layerCount; l++) {
                        layerDir = FileManager.getLayerDir(baseDir, cloneProject.projectId, layersManager.getLayerId(l));
                        FileManager.ensureDir(layerDir);
                    }
                    long frameId;
                    int lastProgress;
                    while(frameCursor.moveToNext()) {
                        // Each frame gets a new id in the clone but keeps its frame number from
                        // column 1; since file names use the frame id, the source path uses the
                        // old id from column 0 and the clone path the new one.
                        frameId = FramesTable.insertFrame(db, cloneProject.projectId, frameCursor.getInt(1));
                        for(int l = 0; l < layerCount; l++) {
                            File srcFile = FileManager.getLayerFile(baseDir, srcProject.projectId, layersManager.getLayerId(l), frameCursor.getLong(0));
                            // Frames with no image for a layer are skipped; copy failures are only
                            // logged and do not set err, so the clone still succeeds.
                            if(srcFile.exists()) {
                                File cloneFile = FileManager.getLayerFile(baseDir, cloneProject.projectId, layersManager.getLayerId(l), frameId);
                                if(!ImageTools.copyImage(srcFile.getAbsolutePath(), cloneFile.getAbsolutePath())) {
                                    Log.e(TAG , "cloneProject() -> Unable to clone frame layer! e" + err);
                                }
                            }
                        }
                        if(listener != null) {
                            // The multiplication runs before the integer division; with 50 frames,
                            // position 0 reports 4 and position 49 reports 4 + 49 * 96 / 50 = 4 +
                            // 94 = 98, and 100 comes after the loop. With no frames the loop body
                            // never runs, so frameCount is never a divisor.
                            lastProgress = 4 + frameCursor.getPosition() * mCloneProgressIncrement / frameCount;
                            listener.onProgress(lastProgress);
                        }
                    }
                    frameCursor.close();
                    if(listener != null) listener.onProgress(mOperationProgressIncrement);
                } else {
                    // createProject returned an error code instead of an id; it becomes this
                    // method's result.
                    err = (int)projId;
                }
            } else {
                Log.e(TAG , "removeProject() -> Db is not open!");
                err = Common.ERROR_DB_NOT_ACCESSIBLE;
            }
            if(err == 0) {
                result = cloneProject.projectId;
            } else {
                if(cloneProject != null && 0 < cloneProject.projectId) {
                    removeProject(context, cloneProject.projectId, null);
                }
                result = err;
            }
        } else {
            Log.e(TAG , "cloneProject() -> External storage not accessible!");
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        return result;
    }

    /**
     * Writes the bitmap as PNG over the project's background file, the same file cloneProject
     * copies as the background image; returns 0 on success or a Common error code.
     */
    public static int saveProjectThumbnail(Context context, long xProjectId,
            Bitmap thumb) {
        int result = 0;
        File file = FileManager.getBackgroundFile(context, xProjectId);
        if(file != null) {
            try {
                FileOutputStream fOut = new FileOutputStream(file);
                thumb.compress(Bitmap.CompressFormat.PNG, 0/*ignored for PNG*/, fOut);
                fOut.close();
            } catch (FileNotFoundException e) {
                // Thrown when the file can't be opened for writing, for example when its directory
                // is missing.
                result = Common.ERROR_FILE_NOT_FOUND;
            } catch (IOException e) {
                result = Common.ERROR_FILE_WRITE_FAILED;
            }
        } else {
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        return result;
    }
    
    public static int countFrames(SQLiteDatabase db, long xProjectId) {
    	return FramesTable.getFrameCount(db, xProjectId);
    }
    
    public static Cursor queryFrames(SQLiteDatabase db, String projection, long projectId) {
        return FramesTable.queryFrames(db, projection, projectId);
    }
    
    public static long getFrameId(SQLiteDatabase db, long projectId, int frameNumber) {
        return FramesTable.getFrameId(db, projectId, frameNumber);
    }
    
    public static long addFrame(SQLiteDatabase db, long projectId, int frameNumber) {
        return FramesTable.addFrame(db, projectId, frameNumber);
    }
    
    /**
     * Adds a frame row at dstFrameNumber and copies every layer image of the source frame into it,
     * all inside one transaction; returns the new frame id or -1.
     */
    public static long cloneFrameLayers(SQLiteDatabase db, FramesManager framesManager, 
            long projectId, long srcFrameId, int dstFrameNumber) {
        long dstFrameId = -1;
        db.beginTransaction();
        try {
            dstFrameId = ProjectsManager.addFrame(db, projectId, dstFrameNumber);
            if(0 < dstFrameId) {
                List<Layer> layers = ProjectsManager.getLayers(db, projectId);
                for(Layer l : layers) {
                    // Source and destination use the same layer id, so each image stays on its own
                    // layer; a failed copy is only logged and does not roll the new frame back.
                    if(!framesManager.cloneFrameLayer(
                            srcFrameId, l.id, 
                            dstFrameId, l.id)) {
                        Log.e(TAG, "cloneProject() -> Unable to clone frame layer!");
                    }
                }
                db.setTransactionSuccessful();
            } else {
                // Any non-positive id from addFrame is reported as -1, and the transaction ends
                // without being marked successful.
                dstFrameId = -1;
            }
        } finally {
            db.endTransaction();
        }
        return dstFrameId;
    }
    
    public static long insertNewFrame(SQLiteDatabase db, long projectId, int frameNumber) {
        return FramesTable.insertNewFrame(db, projectId, frameNumber);
    }

    public static SparseArray<Long> insertFrames(SQLiteDatabase db, 
    		long projectId, int toPosition, int insertCount) {
    	return FramesTable.insertFrames(db, projectId, toPosition, insertCount);
    }
    
    public static SparseArray<Long> expandFrames(SQLiteDatabase db, long projectId, int factor) {
    	return FramesTable.expandFrames(db, projectId, factor);
    }
    
    public static boolean shiftFrameNumbers(SQLiteDatabase db, long project_id, 
            SparseArray<Long> frames, int toPosition) {
    	return FramesTable.shiftFrames(db, project_id, frames, toPosition);
    }
    
    public static boolean reorderFrames(SQLiteDatabase db, long project_id, SparseArray<Long> frames) {
    	return FramesTable.reorderFrames(db, project_id, frames);
    }

    /**
     * Removes a project frame in database and on filesystem.
     */
    public static boolean removeProjectFrame(Context context, SQLiteDatabase db, long projectId, long frameId, boolean deleteFiles) {
        File baseDir = FileManager.getProjectsDir(context);
        if(baseDir != null) {
            // The frame row is removed first and its result is what this method returns; file
            // deletion results are ignored.
            boolean result = FramesTable.removeFrame(db, frameId, deleteFiles);
            // When deleteFiles is false the layer images stay on storage; the flag is also handed
            // to FramesTable.removeFrame.
            if(deleteFiles) {
                List<Layer> layers = getLayers(db, projectId);
                File file;
                for(Layer layer : layers) {
                    file = FileManager.getLayerFile(baseDir, projectId, layer.id, frameId);
                    if(file.exists()) {
                        file.delete();
                    }
                }
            }
            return result;
        } else {
            Log.e(TAG, "removeProjectFrame() -> External storage not accessible!");
            return false;
        }
    }

    /**
     * Deletes the listed frames' layer files, when asked, and then their rows; returns true
     * whenever the projects directory is available, whatever FramesTable reports.
     */
    public static boolean removeProjectFrames(Context context, SQLiteDatabase db, long projectId, SparseArray<Long> frameIds, boolean deleteFiles) {
        boolean result;
        int numFrames = frameIds.size();
        // When the caller already holds a transaction, this method neither begins, marks nor ends
        // one, so the caller's commit or rollback decides the outcome.
        boolean dbTransaction = db.inTransaction();
        File baseDir = FileManager.getProjectsDir(context);
        if(baseDir != null) {
            if(!dbTransaction) db.beginTransaction();
            try {
                if(deleteFiles) {
                    List<Layer> layers = ProjectsManager.getLayers(db, projectId);
                    File file;
                    for(Layer layer : layers) {
                        for(int i=0; i<numFrames; i++) {
                            // Only the values of the sparse array, the frame ids, are used here;
                            // its keys are ignored.
                            file = FileManager.getLayerFile(baseDir, projectId, layer.id, frameIds.valueAt(i));
                            if(file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
                FramesTable.removeFrames(db, projectId, frameIds, deleteFiles);
                if(!dbTransaction) db.setTransactionSuccessful();
            } finally {
                if(!dbTransaction) db.endTransaction();
            }
            result = true;
        } else {
            Log.e(TAG, "removeProjectFrames() -> External storage not accessible!");
            result = false;
        }
        return result;
    }

    /**
     * Passes through to FramesTable; flushProjectFrames handles the frames that FramesTable
     * reports as removed.
     */
    public static int restoreRemovedFrames(SQLiteDatabase db, long projectId) {
        return FramesTable.restoreRemovedFrames(db, projectId);
    }

    /**
     * Deletes the layer files of every frame FramesTable reports as removed, then deletes those
     * rows; returns the result of deleteRemovedFrames, or a storage error when the projects
     * directory is unavailable.
     */
    public static int flushProjectFrames(Context context, SQLiteDatabase db, long projectId) {
        boolean dbTransaction = db.inTransaction();
        File baseDir = FileManager.getProjectsDir(context);
        int err = 0;
        if(baseDir != null) {
            Cursor frames = FramesTable.queryRemovedFrames(db, "_id", projectId);
            List<Layer> layers = ProjectsManager.getLayers(db, projectId);
            if(!dbTransaction) db.beginTransaction();
            try {
                long frameId;
                // Without layers there is no file path to build, so no files are touched, though
                // the rows are still deleted below.
                if(!layers.isEmpty()) {
                    File layerFile;
                    while(frames.moveToNext()) {
                        frameId = frames.getLong(0);
                        for(Layer l : layers) {
                            layerFile = FileManager.getLayerFile(baseDir, projectId, l.id, frameId);
                            if(layerFile.exists()) {
                                layerFile.delete();
                            }
                        }
                    }
                    if(!dbTransaction) db.setTransactionSuccessful();
                } else {
                    Log.e(TAG, "flushProjectFrames() -> There are no layers!");
                }
            } finally {
                if(!dbTransaction) db.endTransaction();
                // The cursor is closed in the finally block so it is released even if a file
                // deletion throws.
                frames.close();
            }
            // The row deletion runs after this method's own transaction has ended, so it is not
            // covered by it.
            err = FramesTable.deleteRemovedFrames(db, projectId);
        } else {
            err = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        return err;
    }

    /**
     * Returns the raw serialized layer state, or null when the project row is missing.
     */
    public static String getLayersState(SQLiteDatabase db, long projectId) {
        String result = null;
        Cursor cursor = ProjectsTable.queryProject(db, "layersState", projectId);
        if(cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }
    
    /**
     * Rebuilds the layer list by loading layersState into a fresh LayersManager; a missing project
     * gives an empty list, never null, so callers can loop over it directly.
     */
    public static List<Layer> getLayers(SQLiteDatabase db, long projectId) {
        Vector<Layer> layers = new Vector<Layer>();
        Cursor cursor = ProjectsTable.queryProject(db, "layersState", projectId);
        if(cursor.moveToFirst()) {
            final LayersManager layersManager = new LayersManager();
            layersManager.loadState(cursor.getString(0));
            layers.addAll(layersManager.getLayers());
        }
        cursor.close();
        return layers;
    }

    /**
     * Inserts the project row, prepares its directory and, when createLayerFirst is set, gives it
     * one layer and frame 0. On success it returns the new row id; on any failure it deletes the
     * directory, leaves its own transaction unmarked so the rows roll back, and returns the error
     * code.
     */
    private static long createProject(Context context, SQLiteDatabase db,
            ProjectRecord project, boolean createLayerFirst) {
        long result;
        boolean dbTransaction = db.inTransaction();
        File baseDir = FileManager.getProjectsDir(context);
        if(baseDir != null) {
            int err = 0;
            if(!dbTransaction) db.beginTransaction();
            try {
                // The default layer is built and serialized into project.layersState before the
                // insert, so the new row is stored with it; its name comes from the layer-name
                // format filled in with 1.
                if(createLayerFirst) {
                    final Context appCtx = App.getAppContext();
                    String layerNameFormat = appCtx.getString(R.string.popup_layers_item_layer);
                    LayersManager layersManager = new LayersManager();
                    layersManager.addLayer(0, String.format(layerNameFormat, 1), true);
                    project.layersState = layersManager.saveState();
                }
                result = ProjectsTable.insertProject(db, project);
                if(0 < result) {
                    File projectRootDir = FileManager.getProjectDir(baseDir, result);
                    // The directory is made sure to exist, then passed to deleteDir with false,
                    // unlike the true used to remove a whole project directory on failure.
                    if(FileManager.ensureDir(projectRootDir)) {
                        FileUtils.deleteDir(projectRootDir, false);
                    } else {
                        // unable to create the project directory
                        err = Common.ERROR_UNABLE_TO_CREATE_DIR;
                    }
                } else {
                    // unable to insert the project row
                    err = Common.ERROR_ADD_NEW_PROJECT_FAILED;
                }
                if(createLayerFirst && err == 0) { 
                    // The first frame is numbered 0 and added only after the row and directory
                    // both succeeded.
                    if(!(0 < addFrame(db, result, 0))) {
                        // unable to add the first frame
                        err = Common.ERROR_ADD_FRAME_FAILED;
                    }
                }
                if(err == 0) {
                    if(!dbTransaction) db.setTransactionSuccessful();
                } else {
                    // A positive result means the row was inserted, so its directory may exist and
                    // is removed here; the row itself is dropped by the rollback when this method
                    // owns the transaction.
                    if(0 < result) {
                        FileUtils.deleteDir(FileManager.getProjectDir(baseDir, result), true);
                    }
                }
            } finally {
                if(!dbTransaction) db.endTransaction();
            }
            // Replacing the result with the error code makes the caller see a failure even though
            // a row id had been assigned.
            if(err != 0) result = err;
        } else {
            Log.e(TAG , "newProject() -> External storage not accessible!");
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        return result;
    }

}
