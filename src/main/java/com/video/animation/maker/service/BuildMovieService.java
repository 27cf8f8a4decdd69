/*
 * Runs one movie export at a time as a service that clients bind to, turning a RenderRequest into
 * a ProjectExport over the project's frames and layer state. Export callbacks are posted to a
 * Handler, which keeps the static progress, result and state fields current, drives a progress
 * notification and holds a partial wake lock from export start until completion. While a client is
 * bound, the service stays out of the foreground and reports through ProgressListener. When the
 * last client unbinds during a running export, it moves to the foreground with the notification;
 * when nothing is running, it resets the static state and stops itself.
 */
package com.video.animation.maker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.ProjectExport;
import com.video.animation.maker.ActivityStage;
import com.video.animation.maker.App;
import com.video.animation.maker.R;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BuildMovieService extends Service {

    /**
     * Shared by startForeground and NotificationManager.notify, so each update replaces the one
     * notification rather than adding a new one.
     */
    private static final int NOTIFICATION_ID = R.id.notification_build_movie_service;

    private final IBinder binder = new ServiceBinder();
    /**
     * Non-null while an export exists; startBuild refuses a second build while this one reports
     * isRunning, and cancelBuild and onDestroy stop it and drop it.
     */
    private ProjectExport projectExport;
    private ProgressListener progressListener;
    private ServiceHandler handler;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private PowerManager.WakeLock wakeLock;

    /**
     * True between bind and unbind; while set, the handler leaves the notification alone and
     * clients see progress through the listener instead.
     */
    private boolean isBound;

    private Map<String, String> statusParams;

    /**
     * The status fields are static so that getBuildState and the other static getters can read the
     * last build without binding; onCreate and an idle onUnbind reset them.
     */
    private static int progress = 0;
    private static int resultCode = 0;
    private static String projectTitle;
    private static Uri outputUri;
    private static String outputMimeType;
    private static BuildState buildState = BuildState.IDLE;

    @Override
    public void onCreate() {
        Log.i("BuildMovieService", "onCreate()");

        statusParams = new HashMap<String, String>();

        // The no-argument Handler binds to the looper of the thread running onCreate, so every
        // message below, and every listener callback, is handled on that thread.
        handler = new ServiceHandler();
        progress = 0;
        resultCode = 0;
        buildState = BuildState.IDLE;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; the handler acquires it
        // on MSG_START and releases it on MSG_COMPLETE.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AnimationMaker Movie Builder");

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat);
        notificationBuilder.setContentTitle(getString(R.string.notif_movie_builder_title));

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BuildMovieService", "onStartCommand()");
        // Builds are started only through the binder, so after being killed the service is not
        // restarted with nothing to do.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BuildMovieService", "onBind()");

        isBound = true;

        // A bound client shows progress itself, so any foreground notification left from an
        // earlier unbind is removed.
        stopForeground(true);

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("BuildMovieService", "onRebind()");
        isBound = true;

        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        progressListener = null;
        isBound = false;

        if (projectExport == null || !projectExport.isRunning()) {
            Log.i("BuildMovieService", "onUnbind() -> Nothing running shut down service!");

            progress = 0;
            resultCode = 0;
            buildState = BuildState.IDLE;
            projectTitle = null;
            outputUri = null;
            outputMimeType = null;

            stopSelf();
        } else {
            Log.i("BuildMovieService", "onUnbind() -> Show notification");
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Returning true makes the system call onRebind, not onBind, when a client binds again,
        // which is where isBound is set back.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i("BuildMovieService", "onDestroy()");

        if (projectExport != null) {
            projectExport.stopExport();
            projectExport = null;
        }

        stopForeground(true);
    }

    /**
     * Every failure found before the export starts is turned into a negative code and reported
     * through the same MSG_COMPLETE path a finished export uses. The checks run in order (project
     * dir, movies dir and space, database), and each runs only while error is still 0, so the
     * first failure wins.
     */
    public void startBuild(RenderRequest request) {
        if (projectExport != null && projectExport.isRunning()) {
            Log.w("BuildMovieService", "startBuild() -> Already started");
            return;
        }

        progress = 0;
        resultCode = 0;
        buildState = BuildState.RENDERING;

        int error = 0;
        CursorFrames cursor = null;

        statusParams.clear();
        // statusParams is cleared so the fps, format, error and canceled entries describe only
        // this build.
        statusParams.put("fps", "" + request.fps);

        Intent intentStage = new Intent(this, ActivityStage.class);
        intentStage.putExtra("project_id", request.projectId);
        intentStage.putExtra("req_action", 1);
        intentStage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping the notification
        // opens the stage for this request's project.
        PendingIntent pendingIntentStage = PendingIntent.getActivity(this, 0, intentStage, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(pendingIntentStage);

        projectTitle = request.projectName;

        File projectRoot = FileManager.getProjectDir(this, request.projectId);
        if (projectRoot == null) {
            error = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            Log.e("BuildMovieService", "External storage not accessible!");
        }

        if (error == 0) {
            File mediaDir = FileManager.getMoviesDir();
            if (mediaDir == null) {
                error = Common.ERROR_DIRECTORY_NOT_FOUND;
                Log.e("BuildMovieService", "Failed to get movies dir!");
            }

            // 50 * 1024 * 1024 = 52,428,800 bytes of usable space must remain in the movies
            // directory, or the build fails with ERROR_STORAGE_SPACE_LOW.
            long requiredSpace = 50 * 1024 * 1024;
            if (mediaDir != null && requiredSpace > mediaDir.getUsableSpace()) {
                error = Common.ERROR_STORAGE_SPACE_LOW;
            }
        }

        SQLiteDatabase database = null;
        String layersStateString = null;

        if (error == 0) {
            database = App.getDatabase();
            if (database == null || !database.isOpen()) {
                error = Common.ERROR_DB_NOT_ACCESSIBLE;
                Log.e("BuildMovieService", "Unable to get access to db!");
            } else {
                layersStateString = ProjectsManager.getLayersState(database, request.projectId);
                Cursor frames = ProjectsManager.queryFrames(database, "_id", request.projectId);
                // The raw cursor is wrapped so the export can walk frame ids; from here this
                // method owns it until the export takes it.
                cursor = new CursorFrames(frames);
            }
        }

        String filename = null;

        if (error == 0) {
            ProjectExport.Builder builder = new ProjectExport.Builder();
            // The flag is passed negated, so a request with watermark set to true builds with the
            // watermark disabled.
            builder.setWatermarkEnabled(!request.watermark);
            builder.setBackgroundDisabled(request.transparentBackground);
            builder.setFps(request.fps);
            builder.setOutputSize(request.width, request.height);
            builder.setTitle(request.projectName);
            builder.setProjectRoot(projectRoot.getAbsolutePath());
            builder.setFramesCursor(cursor);
            builder.setLayersState(layersStateString);

            try {
                // The trimmed project name is URL-encoded for use as the output file name, e.g. "
                // My Movie " becomes "My+Movie".
                filename = URLEncoder.encode(request.projectName.trim(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                error = Common.ERROR_INVALID_FILENAME;
                Log.e("BuildMovieService", "Unable to encode filename!", ex);
            }

            if (error == 0) {
                int movieFormat = ProjectExport.OUTPUT_FORMAT_MP4;

                switch (request.format) {
                    // MP4
                    case 0:
                        outputMimeType = "video/mp4";
                        statusParams.put("format", "MP4");
                        break;

                    // GIF
                    case 1:
                        outputMimeType = "image/gif";
                        statusParams.put("format", "GIF");
                        movieFormat = ProjectExport.OUTPUT_FORMAT_GIF;
                        break;

                    // PNG
                    case 2:
                        outputMimeType = "application/zip";
                        movieFormat = ProjectExport.OUTPUT_FORMAT_PNG_SEQ;
                        statusParams.put("format", "PNG IMAGE SEQ");
                        break;

                    default:
                        movieFormat = -1;
                        Log.w("BuildMovieService", "Invalid output format!");
                        break;
                }

                // FileManager.getMoviesDir() is called again here; the earlier null check on the
                // same call is what this line relies on.
                builder.setOutput(FileManager.getMoviesDir().getAbsolutePath(), filename, movieFormat);
                projectExport = builder.build();

                if (projectExport != null) {
                    projectExport.setExportListener(exportListener);

                    // The frames cursor is left to the export from here on
                    if (!projectExport.startExport()) {
                        // Clearing the reference in both branches stops the close below, since the
                        // export now holds the cursor.
                        cursor = null;
                        error = -21;
                    } else {
                        cursor = null;
                    }
                } else {
                    error = -2;
                    Log.e("BuildMovieService", "Unable to create the projet export object!");
                }
            }
        }

        // Reached with a live cursor only when a step after the query failed, such as filename
        // encoding, so the cursor is not leaked.
        if (cursor != null) {
            cursor.close();
        }

        // Report failure
        if (error < 0) {
            handler.sendMessage(handler.obtainMessage(MSG_COMPLETE, error, 0));
        }
    }

    /**
     * Detaches the listener before stopping, then reports ERROR_USER_CANCELED itself, so exactly
     * one MSG_COMPLETE follows a cancel. When nothing is running, it only drops the export
     * reference.
     */
    public void cancelBuild() {
        if (projectExport != null) {
            if (projectExport.isRunning()) {
                // Its own later end report would mark the build complete again after onUnbind
                // has cleared it.
                projectExport.setExportListener(null);
                projectExport.stopExport();
                handler.sendMessage(handler.obtainMessage(MSG_COMPLETE, Common.ERROR_USER_CANCELED, 0));
            }
            projectExport = null;
        }
    }

    public static BuildState getBuildState() {
        return buildState;
    }

    public static int getProgress() {
        return progress;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static String getProjectTitle() {
        return projectTitle;
    }

    public static Uri getOutputUri() {
        return outputUri;
    }

    public static String getOutputMimeType() {
        return outputMimeType;
    }

    /**
     * Plain request holder filled by the caller. format selects the output: 0 is MP4, 1 is GIF, 2
     * is a PNG sequence zipped; any other value is logged as invalid.
     */
    public static final class RenderRequest {
        public long projectId;
        public String projectName;
        public boolean watermark;
        public boolean transparentBackground;
        public int width;
        public int height;
        public int format;
        public int fps;
    }

    private static final int MSG_START = 1000;
    private static final int MSG_PROGRESS = 1001;
    private static final int MSG_COMPLETE = 1002;

    /**
     * Applies export events on the service's thread in the order they were posted: start, progress
     * updates, then complete.
     */
    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    notificationBuilder.setProgress(100, 0, false);
                    notificationBuilder.setContentText(getString(R.string.dialog_export_progress_rendering_video));

                    if (!isBound) {
                        // Only an unbound service goes to the foreground; a bound one leaves
                        // progress to its listener.
                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    wakeLock.acquire();

                    if (progressListener != null) {
                        progressListener.onBuildStart();
                    }
                    break;

                case MSG_PROGRESS:
                    int p = msg.arg1;
                    // arg1 carries the percentage, used against a maximum of 100 for the
                    // notification bar.
                    progress = p;

                    notificationBuilder.setProgress(100, p, false);

                    if (!isBound) {
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    if (progressListener != null) {
                        progressListener.onProgress(p);
                    }
                    break;

                case MSG_COMPLETE:
                    int result = msg.arg1;
                    resultCode = result;

                    // Any end, success or failure, leaves progress at 100 and the state at
                    // COMPLETE; resultCode distinguishes them, with 0 meaning success.
                    progress = 100;
                    buildState = BuildState.COMPLETE;

                    if (result == 0) {
                        notificationBuilder.setProgress(100, 100, false);
                        notificationBuilder.setContentText(getString(R.string.dialog_export_progress_rendering_complete));
                    } else {
                        // A maximum of 0 removes the progress bar, and the text shows the result
                        // code.
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentText(getString(R.string.dialog_export_progress_rendering_error, result));
                    }

                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    // Passing false leaves the final notification on screen while the service
                    // leaves the foreground.
                    stopForeground(false);

                    if (!isBound) {
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    // Only MP4 and GIF output is broadcast to the media scanner; the zipped PNG
                    // sequence is not.
                    if (result == 0 && (TextUtils.equals(outputMimeType, "video/mp4")
                            || TextUtils.equals(outputMimeType, "image/gif"))) {
                        Intent intentScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, BuildMovieService.outputUri);
                        BuildMovieService.this.sendBroadcast(intentScan);
                    }

                    statusParams.put("error", "" + result);
                    statusParams.put("canceled", "" + (result == Common.ERROR_USER_CANCELED));

                    if (progressListener != null) {
                        progressListener.onBuildEnd(result);
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The export's callbacks only post messages, so all state and notification changes happen on
     * the handler's thread, whichever thread calls these.
     */
    private ProjectExport.ExportListener exportListener = new ProjectExport.ExportListener() {
        @Override
        public void onExportStart() {
            handler.sendEmptyMessage(MSG_START);
        }

        @Override
        public void onExportProgress(int i) {
            handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, i, 0));
        }

        @Override
        public void onExportEnd(int ret, String output) {
            if (0 == ret) {
                // outputUri is set only on success, before MSG_COMPLETE is posted, so the
                // handler's scan broadcast sees the new file.
                outputUri = Uri.fromFile(new File(output));
            }
            handler.sendMessage(handler.obtainMessage(MSG_COMPLETE, ret, 0));
        }
    };

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onBuildStart();

        void onProgress(int p);

        void onBuildEnd(int result);
    }

    public class ServiceBinder extends Binder {
        public BuildMovieService getService() {
            return BuildMovieService.this;
        }
    }

    public enum BuildState {
        IDLE, RENDERING, COMPLETE
    }

    /**
     * Adapts an Android Cursor to the FramesCursor the export reads; getFrameId takes the frame id
     * from column 0 of the frames query.
     */
    private static final class CursorFrames extends FramesCursor {
        private Cursor cursor;

        public CursorFrames(Cursor cursor) {
            super();
            this.cursor = cursor;
        }

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public int count() {
            return cursor.getCount();
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPosition(int pos) {
            return cursor.moveToPosition(pos);
        }

        @Override
        public long getFrameId() {
            return cursor.getLong(0);
        }
    }
}
