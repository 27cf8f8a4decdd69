/*
 * Packs an animation project into a zip archive and rebuilds a new project from such an archive.
 * Export loads the project record, writes a "meta" entry as version-3 JSON, then an optional "bg"
 * entry and one entry per existing layer file named "layerIndex/frameNumber", reporting progress
 * to an optional listener. Import reads its source twice because a zip stream only moves forward:
 * the first pass finds the meta entry and parses it into ProjectMeta, and the second inserts the
 * project and its frames inside one database transaction while unpacking files. Each public import
 * or export method returns 0 on success or a Common error code instead of throwing.
 */
package com.video.animation.maker.project;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.App;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry state between calls: the progress listener used during export, and projectName
 * and exportFile, which the import and export methods write for callers to read afterwards.
 */
public class ProjectArchiver {

    /**
     * In-memory form of the archive's "meta" entry: parseMeta fills it on import and importData
     * reads its private fields directly, while export fills it through the setters and serializes
     * it with toJson.
     */
    private static final class ProjectMeta {

        public ProjectMeta() {
        }

        /**
         * Picks the format by first trying to parse JSON; a parse failure means the legacy
         * key/value text of version 1. A JSON object without a "version" key also defaults to 1
         * and is then split as key/value text. Version 3 copies layersState as stored, version 2
         * rebuilds it from a "layers" array, and version 1 creates three default layers. Every
         * failure surfaces as IllegalArgumentException, which readMeta turns into
         * ERROR_FILE_CORRUPTED.
         */
        public void parseMeta(String meta) throws IllegalArgumentException {
            JSONObject json = null;
            JSONArray arrCS = null;

            try {
                json = new JSONObject(meta);
                version = json.optInt("version", 1);
            } catch (JSONException e) {
                // Not JSON, assume the legacy key/value meta format
                version = 1;
            }

            // Version 3 requires "fps" (getInt throws when it is missing) and a positive canvas
            // size; a missing frameCount becomes 0, so importData adds no trailing empty frames.
            if (3 == version) {
                try {
                    name = json.optString("name", "Untitled project");
                    fps = json.getInt("fps");
                    canvasWidth = json.optInt("canvasWidth", 0);
                    canvasHeight = json.optInt("canvasHeight", 0);
                    layersState = json.optString("layersState", "");
                    frameCount = json.optInt("frameCount", 0);

                    // Check values
                    if (canvasWidth <= 0 || canvasHeight <= 0) {
                        // Thrown inside a try that only catches JSONException, so it reaches the
                        // caller with this message instead of the generic corrupted one.
                        throw new IllegalArgumentException("Invalid project canvas size!");
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("The project meta is corrupted!");
                }
            } else if (2 == version) {
                try {
                    name = json.optString("name", "Untitled project");
                    fps = json.getInt("fps");

                    // Canvas size is a two-element array, width first; a shorter array or
                    // non-numeric values throw JSONException. Unlike version 3, no positive-size
                    // check is made here.
                    arrCS = json.getJSONArray("canvasSize");
                    canvasWidth = arrCS.getInt(0);
                    canvasHeight = arrCS.getInt(1);

                    frameCount = json.optInt("frameCount", 0);

                    // Layers are added in array order. Archive entries refer to layers by index,
                    // and unzipProject resolves each index through this rebuilt state, so the
                    // order matters.
                    LayersManager layers = new LayersManager();

                    JSONArray arrLayers = json.getJSONArray("layers");
                    for (int i = 0; i < arrLayers.length(); i++) {
                        JSONObject layerJson = arrLayers.getJSONObject(i);

                        // Layer properties
                        String layerName = layerJson.optString("name", "Layer " + (i + 1));
                        boolean locked = layerJson.optBoolean("locked", false);
                        boolean visible = layerJson.optBoolean("visible", true);
                        // optDouble yields a double; narrowed to float for addLayer, default 1.0
                        // meaning fully opaque.
                        float opacity = (float) layerJson.optDouble("opacity", 1.0);
                        layers.addLayer(layerName, visible, locked, opacity);
                    }

                    layersState = layers.saveState();
                } catch (JSONException e) {
                    throw new IllegalArgumentException("The project meta is corrupted!");
                }
            } else if (1 == version) {
                try {
                    // Alternating key and value tokens
                    String[] properties = meta.split("=|;");
                    for (int i = 0; i < properties.length; i += 2) {
                        if ("sv".equals(properties[i])) {
                            // Only updates the stored field; the version branch has already been
                            // chosen.
                            version = Integer.parseInt(properties[i + 1]);
                        } else if ("cv".equals(properties[i])) {
                            canvasVersion = Integer.parseInt(properties[i + 1]);
                        } else if ("name".equals(properties[i])) {
                            // Names are URL-encoded in this format so they cannot contain the
                            // separators; "My%20clip" decodes to "My clip".
                            name = URLDecoder.decode(properties[i + 1], "UTF-8");
                        } else if ("canvasWidth".equals(properties[i])) {
                            canvasWidth = Integer.parseInt(properties[i + 1]);
                        } else if ("canvasHeight".equals(properties[i])) {
                            canvasHeight = Integer.parseInt(properties[i + 1]);
                        } else if ("fps".equals(properties[i])) {
                            fps = Integer.parseInt(properties[i + 1]);
                        } else if ("frameCount".equals(properties[i])) {
                            frameCount = Integer.parseInt(properties[i + 1]);
                        }
                    }

                    // Legacy meta holds no layer information, so three visible, unlocked, fully
                    // opaque layers named "Layer 1" to "Layer 3" are assumed.
                    LayersManager layers = new LayersManager();
                    for (int i = 0; i < 3; i++) {
                        layers.addLayer("Layer " + (i + 1), true, false, 1.0f);
                    }
                    layersState = layers.saveState();
                } catch (UnsupportedEncodingException e1) {
                    // UnsupportedEncodingException can only come from URLDecoder when the charset
                    // is unavailable; it is reported like any other corrupted meta.
                    throw new IllegalArgumentException("The project meta is corrupted!");
                }
            } else {
                // Any other value, such as 0 or 4, lands here, e.g. "Backup version 4 not
                // supported!".
                throw new IllegalArgumentException("Backup version " + version + " not supported!");
            }
        }

        /**
         * A null or empty name is replaced by "Untitled movie", so toJson always has a name to
         * write; imported metas without a name instead default to "Untitled project" in parseMeta.
         */
        public void setName(String name) {
            if (name == null || name.length() <= 0) {
                this.name = "Untitled movie";
            } else {
                this.name = name;
            }
        }

        public void setCanvasSize(int canvasWidth, int canvasHeight) {
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setFrameCount(int frameCount) {
            this.frameCount = frameCount;
        }

        public void setLayersState(String layersState) {
            this.layersState = layersState;
        }

        /**
         * Return a JSONObject as string.
         *
         * @throws IllegalStateException When the JSON is not valid.
         * @return The meta as a JSON string.
         */
        public String toJson() throws IllegalStateException {
            // Always writes version 3, whatever the version field holds, so archives produced here
            // are read back through the version-3 branch of parseMeta. putOpt skips a null name or
            // layersState rather than failing.
            JSONObject json = new JSONObject();
            try {
                // Version
                json.put("version", 3);

                // Name (can be null)
                json.putOpt("name", name);

                // FPS
                json.putOpt("fps", fps);

                // Canvas size
                json.put("canvasWidth", canvasWidth);
                json.put("canvasHeight", canvasHeight);

                // Layers state
                json.putOpt("layersState", layersState);

                // Frame count
                if (frameCount > 0) {
                    // A positive frame count is required; zipProject sets it from a non-empty
                    // frame query before calling, and maps the IllegalStateException to
                    // ERROR_INVALID_DATA.
                    json.put("frameCount", frameCount);
                } else {
                    throw new IllegalStateException("The project meta is not valid! Frame count is 0.");
                }
            } catch (JSONException e) {
                // Wraps JSON errors in the same unchecked exception so callers handle a single
                // type.
                throw new IllegalStateException("The project meta is not valid! " + e.getMessage());
            }

            return json.toString();
        }

        private String name;
        private int canvasWidth;
        private int canvasHeight;
        /**
         * Serialized layer configuration produced by LayersManager.saveState and consumed by
         * loadState; it travels unchanged from meta to the new project record.
         */
        private String layersState;
        private int fps;
        /**
         * Defaults to 3 for metas built for export; parseMeta overwrites it with the detected
         * version.
         */
        private int version = 3;
        @SuppressWarnings("unused")
        private int canvasVersion = 63;
        private int frameCount;
    }

    // =================== BACKUP API ==================================

    /**
     * This class represents a listener for listening to project export progress.
     */
    public static interface ProgressListener {
        /**
         * Called when progress update is available.
         * @param progress The current progress which is a value between 0 and 100.
         */
        public void onProgress(int progress);
    }

    /**
     * Name of the last successfully imported project, or of the project an export started on; null
     * before either happens.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Set by exportProject before the zip stream is opened, so it names the target file even when
     * the export later fails.
     */
    public File getExportFile() {
        return exportFile;
    }

    /**
     * A null listener turns progress reporting off; exportProject calls it synchronously on the
     * calling thread.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Import a project from a project share file.
     *
     * @param shareFile
     *            The .fc share file.
     */
    public int importProjectFile(final Context context, final File shareFile) {
        int result = 0;
        ProjectMeta backupMeta = new ProjectMeta();

        try {
            // Read meta
            {
                FileInputStream fis = new FileInputStream(shareFile);
                if (fis != null) {
                    result = readMeta(fis, backupMeta);
                }
            }

            // Read project
            if (result == 0) {
                // A fresh stream is required since the first one was read up to the meta entry and
                // closed.
                FileInputStream fis = new FileInputStream(shareFile);
                result = importData(context, backupMeta, fis);
            }
        } catch (FileNotFoundException e) {
            result = Common.ERROR_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = Common.ERROR_IO_EXCEPTION;
        }

        return result;
    }

    private ProgressListener progressListener;
    private String projectName;
    private File exportFile;

    /**
     * Import a project from a file Uri.
     */
    public int importProjectUri(final Context context, final Uri shareFileUri) {
        int result = 0;
        ContentResolver contentResolver = context.getContentResolver();
        ProjectMeta backupMeta = new ProjectMeta();

        try {
            // Read meta
            {
                InputStream itS = contentResolver.openInputStream(shareFileUri);
                if (itS != null) {
                    // Meta parsing is attempted only when the resolver returned a stream.
                    result = readMeta(itS, backupMeta);
                }
            }

            // Read project
            if (result == 0) {
                // Opened again for the data pass; importData closes it.
                result = importData(context, backupMeta, contentResolver.openInputStream(shareFileUri));
            }
        } catch (FileNotFoundException e) {
            result = Common.ERROR_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = Common.ERROR_IO_EXCEPTION;
        }

        return result;
    }

    /**
     * Import a project from an asset.
     *
     * @param assetName
     *            The project asset name.
     */
    public int importProjectAsset(final Context context, final String assetName) {
        int result = 0;
        AssetManager assetManager = context.getAssets();
        ProjectMeta backupMeta = new ProjectMeta();

        try {
            // Read meta
            {
                InputStream itS = assetManager.open(assetName);
                if (itS != null) {
                    result = readMeta(itS, backupMeta);
                }
            }

            // Read project
            if (result == 0) {
                result = importData(context, backupMeta, assetManager.open(assetName));
            }
        } catch (FileNotFoundException e) {
            result = Common.ERROR_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = Common.ERROR_IO_EXCEPTION;
        }

        return result;
    }

    /**
     * Read project's meta from an input stream.
     */
    private int readMeta(InputStream inputStream, ProjectMeta metaOut) {
        int result = 0;
        boolean metaFound = false;
        final String TAG = "ShareProject";

        // Buffer for reading the meta entry
        byte[] fileBuff = new byte[1024];

        ZipInputStream zipIs = null;
        try {
            zipIs = new ZipInputStream(inputStream);
            ZipEntry entry = null;
            while ( (entry = zipIs.getNextEntry()) != null ) {
                if ( TextUtils.equals("meta", entry.getName()) ) {
                    metaFound = true;

                    ByteArrayOutputStream metaBuff = new ByteArrayOutputStream();

                    int l = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so only the meta bytes are collected.
                    while ( (l= zipIs.read(fileBuff) ) != -1) {
                        metaBuff.write(fileBuff, 0, l);
                    }

                    metaOut.parseMeta(metaBuff.toString(UTF8));
                    // Later entries are irrelevant here; importData reopens the source to read
                    // them.
                    break;
                }
            }

            if (metaFound == false) {
                result = Common.ERROR_INVALID_FILE;
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
            result = Common.ERROR_IO_EXCEPTION;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "", e);
            result = Common.ERROR_FILE_CORRUPTED;
        } finally {
            if (zipIs != null) {
                try {
                    zipIs.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return result;
    }

    /**
     * Import data to a new project using a project's backup meta.
     */
    private int importData(final Context context, final ProjectMeta backupMeta, final InputStream inputStream) {
        final String TAG = "ShareProject";

        int result;

        // Get database
        SQLiteDatabase db = App.getDatabase();
        if (db != null && db.isOpen()) {
            ZipInputStream zipIs = null;

            // Start db transaction
            db.beginTransaction();
            try {
                // Create the project
                ProjectRecord projectRecord = new ProjectRecord();
                projectRecord.name = backupMeta.name;
                projectRecord.canvasWidth = backupMeta.canvasWidth;
                projectRecord.canvasHeight = backupMeta.canvasHeight;
                projectRecord.fps = backupMeta.fps;
                projectRecord.layersState = backupMeta.layersState;

                // The return value encodes the outcome: negative values are Common error codes
                // passed straight back, zero is a failed insert, positive values are the new
                // project id.
                long projectId = ProjectsManager.insertProjectInDb(context, db, projectRecord);
                if (0L > projectId) {
                    result = (int) projectId;
                } else if (0L == projectId) {
                    // Database error
                    result = Common.ERROR_INVALID_PROJECT_ID;
                } else {
                    projectRecord.projectId = projectId;

                    // Unzip all frames & background
                    zipIs = new ZipInputStream(inputStream);
                    // The meta frame count lets unzipProject create trailing frames that have no
                    // files in the archive.
                    result = unzipProject(context, projectRecord, backupMeta.frameCount, zipIs, db);

                    if (result == 0) {
                        projectName = projectRecord.name;

                        // Commit db changes
                        db.setTransactionSuccessful();
                    } else {
                        File projectRootDir = FileManager.getProjectDir(context, projectRecord.projectId);
                        if (projectRootDir != null) {
                            // Failed to import, remove everything created up to now.
                            FileUtils.deleteFile(projectRootDir, true);
                        } else {
                            Log.e(TAG, "importProject() -> External storage not accessible!");
                        }
                    }
                }
            } finally {
                // Sql transaction
                db.endTransaction();
                // Streams
                if (zipIs != null) {
                    try {
                        // Closing the ZipInputStream also closes the stream it wraps, so only one
                        // close is needed.
                        zipIs.close();
                    } catch (IOException e) {
                    }
                } else {
                    try {
                        // Reached when the project insert failed before the zip stream was
                        // created, so the raw source stream is closed directly.
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            result = Common.ERROR_DB_NOT_ACCESSIBLE;
        }

        return result;
    }

    /**
     * Share of progress reserved before frames: 1 after the meta entry and 2 after the background;
     * frames fill the remaining 98.
     */
    private static final int EXPORT_PROGRESS_RESERVED = 2;

    /**
     * Export a project to a file.
     *
     * @param root
     *            The root directory where the share file will be placed.
     * @param movieName
     *            The name for the share file. If NULL project name will be used.
     */
    public int exportProject(final Context context, final long projectId, File root, String movieName) {
        final String TAG = "ShareProject";
        ZipOutputStream zipOs = null;
        ProjectRecord projectRecord = null;
        int result = 0;

        // Get database
        SQLiteDatabase db = App.getDatabase();
        if (db == null || !db.isOpen()) {
            result = Common.ERROR_DB_NOT_ACCESSIBLE;
        }

        if (result == 0) {
            // Get project
            projectRecord = ProjectsManager.getProject(projectId);
            if (projectRecord == null) {
                result = Common.ERROR_PROJECT_NOT_FOUND;
            }
        }

        if (result == 0) {
            try {
                // Prepare filename
                if (movieName == null) {
                    // Only ASCII letters and digits survive, e.g. "My Movie #1" becomes
                    // "MyMovie1.fc"; a name made only of symbols becomes ".fc".
                    movieName = projectRecord.name.replaceAll("[^A-Za-z0-9]", "") + ".fc";
                } else {
                    movieName = movieName.replaceAll("[^A-Za-z0-9]", "") + ".fc";
                }

                projectName = projectRecord.name;
                exportFile = new File(root, movieName);

                // Create streams
                zipOs = new ZipOutputStream(new FileOutputStream(exportFile));

                // Compress to zip the project
                result = zipProject(context, projectRecord, zipOs, db);
            } catch (IOException e) {
                Log.e(TAG, "exportProject() -> " + e.getMessage());
                result = Common.ERROR_IO_EXCEPTION;
            }
        }

        // Closing the ZipOutputStream writes the archive's central directory, without which the
        // file cannot be read as a zip; close errors are ignored.
        if (zipOs != null) {
            try {
                zipOs.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Create a compressed zip archive for a project containing the project's meta and all relevant data.
     */
    private int zipProject(final Context context, final ProjectRecord projectRecord, ZipOutputStream zipOs, final SQLiteDatabase db) {
        final String TAG = "ShareProject";
        // Together with EXPORT_PROGRESS_RESERVED this sums to 100.
        final int EXPORT_PROGRESS_COMPRESS_FILES = 98;
        int result = 0;

        // Buffer for file compression
        byte[] fileBuff = new byte[1024];

        // A null directory means external storage is unavailable, and nothing is written.
        File projectsRootDir = FileManager.getProjectsDir(context);

        // Helper layers manager
        LayersManager helperLayersManager = new LayersManager();

        if (projectsRootDir == null) {
            // External storage not accessible
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        } else {
            ProjectMeta meta = new ProjectMeta();

            // Populate share meta
            meta.setName(projectRecord.name);
            meta.setFps(projectRecord.fps);
            meta.setCanvasSize(projectRecord.canvasWidth, projectRecord.canvasHeight);
            // Save layers state
            meta.setLayersState(projectRecord.layersState);

            // Get layer count
            helperLayersManager.loadState(projectRecord.layersState);
            int layerCount = helperLayersManager.getLayersCount();
            // A project without layers has nothing to export and fails before any entry is
            // written.
            if (0 >= layerCount) {
                // No layers to export
                result = Common.ERROR_INVALID_LAYERS;
            }

            if (result == 0) {
                // For estimating export progress
                Cursor cursor = ProjectsManager.queryFrames(db, "_id,frameNumber", projectRecord.projectId);

                // Frame count
                int frameCount = cursor.getCount();

                // An empty cursor means no frames, and the archive then gets no meta entry at all.
                if (cursor.moveToFirst()) {
                    // Set the frame count in meta
                    meta.setFrameCount(frameCount);

                    // Create a zip entry for the meta
                    try {
                        zipOs.putNextEntry(new ZipEntry("meta"));
                        // Encoded as UTF-8, matching the decoding in readMeta.
                        zipOs.write(meta.toJson().getBytes(UTF8));
                        zipOs.closeEntry();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "zipProject() -> " + e.getMessage());
                        result = Common.ERROR_INVALID_DATA;

                    } catch (IOException e) {
                        Log.e(TAG, "zipProject() -> " + e.getMessage());
                        result = Common.ERROR_IO_EXCEPTION;
                    }

                    // Update progress
                    if (progressListener != null) {
                        // Reported whether or not the meta entry was written.
                        progressListener.onProgress(1);
                    }

                    // Zip background
                    if (result == 0) {
                        try {
                            File file = FileManager.getBackgroundFile(projectsRootDir, projectRecord.projectId);
                            // The background is optional; without a "bg" entry import simply
                            // creates no background file.
                            if (file.exists()) {
                                zipOs.putNextEntry(new ZipEntry("bg"));
                                result = compressFile(zipOs, file, fileBuff);
                                // closeEntry is called even when copying failed, so the entry is
                                // finished before the error ends the export.
                                zipOs.closeEntry();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "zipProject() -> " + e.getMessage());
                            result = Common.ERROR_IO_EXCEPTION;
                        }

                        // Update progress
                        if (progressListener != null) {
                            progressListener.onProgress(EXPORT_PROGRESS_RESERVED);
                        }
                    }

                    if (result == 0) {
                        do {
                            // Frame id & number
                            final long frameId = cursor.getLong(0);
                            final int frameNumber = cursor.getInt(1);

                            // Save layer files
                            for (int i = 0; result == 0 && i < layerCount; i++) {
                                int layerId = helperLayersManager.getLayerId(i);
                                File file = FileManager.getLayerFile(projectsRootDir, projectRecord.projectId, layerId, frameId);
                                if (file.exists()) {
                                    try {
                                        // The name is layer index, separator, frame number, e.g.
                                        // "2/156" for the third layer of frame 156; unzipProject
                                        // splits it back on the same separator.
                                        zipOs.putNextEntry(new ZipEntry(i + File.separator + frameNumber));
                                        result = compressFile(zipOs, file, fileBuff);
                                        zipOs.closeEntry();
                                    } catch (IOException e) {
                                        Log.e(TAG, "zipProject() -> " + e.getMessage());
                                        result = Common.ERROR_IO_EXCEPTION;
                                    }
                                }
                            }

                            // Update progress
                            if (progressListener != null) {
                                int progress = EXPORT_PROGRESS_RESERVED;
                                // The compound assignment narrows the float sum to int, e.g. with
                                // 50 frames at cursor position 24: 2 + 98 * 24 / 50 = 49.04,
                                // reported as 49; the last frame gives 98.04, reported as 98.
                                progress += (float) EXPORT_PROGRESS_COMPRESS_FILES * (cursor.getPosition() / (float) frameCount);
                                progressListener.onProgress(progress);
                            }
                        } while (result == 0
                                && cursor.moveToNext());

                        // Ensure last progress update
                        if (progressListener != null) {
                            // Sent after the loop whether or not a frame failed, so listeners
                            // always see a final 100 once frame zipping starts.
                            progressListener.onProgress(100);
                        }
                    }
                } else {
                    // Project db error
                    result = Common.ERROR_NO_FRAMES_AVAILABLE;
                }

                // Close cursor
                cursor.close();
            }
        }
        return result;
    }

    /**
     * SQLite transaction is required to be in progress.
     */
    private int unzipProject(Context context, ProjectRecord projectRecord, int frameCount, ZipInputStream zipIs, SQLiteDatabase db) {
        final String TAG = "ShareProject";
        int result = 0;
        // Starting at -1 makes frame numbering begin at 0, since gaps are filled from
        // addedFrameCount + 1.
        int addedFrameCount = -1;

        // Buffer for file decompression
        byte[] fileBuff = new byte[1024];

        // Project's root directory
        File projectsRootDir = FileManager.getProjectsDir(context);

        if (projectsRootDir == null) {
            // External storage not accessible
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        } else {
            try {
                // Read the first zip entry
                ZipEntry zipEntry = zipIs.getNextEntry();
                if (null == zipEntry) {
                    // No content, the file is corrupted
                    result = Common.ERROR_INVALID_FILE;
                }

                if (result == 0) {
                    // Helper layers manager
                    LayersManager layersManager = new LayersManager();

                    // Set the current layer state to read properly the data
                    layersManager.setProjectPath(FileManager.getProjectDir(projectsRootDir, projectRecord.projectId).getAbsolutePath());
                    layersManager.loadState(projectRecord.layersState);

                    do {
                        // Zip entry file: [layer/frame] e.g. 2/156 (3rd layer, frame 156) [background] bg
                        String entryFile = zipEntry.getName();
                        // Check entry type
                        if (entryFile.contains("/")) {
                            // Split to layer and frame
                            final String[] split = entryFile.split(File.separator);

                            // Get layer index
                            int layerIndex = Integer.parseInt(split[0]);
                            // make sure the old layer index matches the layer's new index
                            int layerId = layersManager.getLayerId(layerIndex);
                            // Get target frame number
                            int frameNumber = Integer.parseInt(split[1]);

                            // A non-positive id means the archived index has no layer in the
                            // loaded state; the file is skipped and addedFrameCount stays
                            // unchanged.
                            if (layerId <= 0) {
                                // Layer index doesn't match any layer in the target project. Ignore this file.
                                Log.w(TAG, "Layer number doesn't match layers state! layerNumber=" + layerIndex);
                            } else {
                                // A frame number above any added so far is the first file of a new
                                // frame, so the frame row must be created before its id can name
                                // the file.
                                if (frameNumber > addedFrameCount) {
                                    // Make sure all frames between the last added frame and this one are added first.
                                    for (int i = addedFrameCount + 1; i < frameNumber; i++) {
                                        // Create frame if it doesn't exists
                                        long id = ProjectsManager.addFrame(db, projectRecord.projectId, i);
                                        if (0 >= id) {
                                            // Failed to add some empty frames, this will cause problems for export.
                                            Log.e(TAG, "Failed to add empty frames");
                                            result = Common.ERROR_ADD_FRAME_FAILED;
                                            break;
                                        }
                                    }

                                    // First file for target frame. Insert new frame record and get its id.
                                    // This logic assumes that the frames inside the archive are stored sequentially by frame number.
                                    if (result == 0) {
                                        long frameId = ProjectsManager.addFrame(db, projectRecord.projectId, frameNumber);
                                        if (0 < frameId) {
                                            File outFile = FileManager.getLayerFile(projectsRootDir, projectRecord.projectId, layerId, frameId);
                                            result = decompressFile(zipIs, outFile, fileBuff);
                                        } else {
                                            result = Common.ERROR_FRAME_ID_NOT_FOUND;
                                        }
                                    }

                                    // Updated even when adding failed, but the loop breaks right
                                    // after on a non-zero result.
                                    addedFrameCount = frameNumber;
                                } else {
                                    // Get the previously added frame id
                                    long frameId = ProjectsManager.getFrameId(db, projectRecord.projectId, frameNumber);
                                    if (0 < frameId) {
                                        File outFile = FileManager.getLayerFile(projectsRootDir, projectRecord.projectId, layerId, frameId);
                                        result = decompressFile(zipIs, outFile, fileBuff);
                                    } else {
                                        result = Common.ERROR_FRAME_ID_NOT_FOUND;
                                    }
                                }
                            }
                        } else if (entryFile.equals("bg")) {
                            File outFile = FileManager.getBackgroundFile(projectsRootDir, projectRecord.projectId);
                            result = decompressFile(zipIs, outFile, fileBuff);
                        }

                        if (result != 0) {
                            // Reached failed to decompress a file, stop unzipping.
                            break;
                        }
                    } while ((zipEntry = zipIs.getNextEntry()) != null);
                }

                // It is possible that frames with no files exist
                if (result == 0) {
                    // A frame count of 0, as in metas without one, adds nothing; otherwise frames
                    // after the last archived one are created, e.g. frames 4 and 5 when the last
                    // entry used frame 3 and the count is 6.
                    for (int i = addedFrameCount + 1; i < frameCount; i++) {
                        // Create frame if it doesn't exists
                        long id = ProjectsManager.addFrame(db, projectRecord.projectId, i);
                        if (0 >= id) {
                            // Failed to add some empty frames, this will cause problems for export.
                            Log.e(TAG, "Failed to add empty ending frames");
                            result = Common.ERROR_ADD_FRAME_FAILED;
                            break;
                        }
                    }
                }

            } catch (IOException e) {
                // Only stream-level errors from getNextEntry reach here; file copy errors come
                // back as result codes from decompressFile.
                Log.e(TAG, "unzipProject() -> " + e.getMessage());
                result = Common.ERROR_IO_EXCEPTION;
            }
        }
        return result;
    }

    /**
     * Compresses a file in the given zip output stream.
     *
     * @param zipOutpoutStream
     *            The receiver zip output stream.
     * @param inputFile
     *            The input file to compress.
     * @param buff
     *            The buffer used for compression. It has to be provided to avoid creating a new one for every file.
     */
    @SuppressWarnings("null")
    private int compressFile(ZipOutputStream zipOutpoutStream, File inputFile, byte[] buff) {
        final String TAG = "ShareProject";
        int result = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inputFile);
            int len;
            // read returns -1 at end of file; the loop also stops on 0, which FileInputStream only
            // returns for an empty buffer.
            while ( (len= fis.read(buff) ) > 0) {
                zipOutpoutStream.write(buff, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "compressFile() -> " + e.getMessage());
            result = Common.ERROR_IO_EXCEPTION;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Decompress the current zip entry and save it to the output file.
     */
    @SuppressWarnings("null")
    private int decompressFile(ZipInputStream zipIs, File outputFile, byte[] buff) {
        final String TAG = "ShareProject";

        int result = 0;
        FileOutputStream fos = null;
        try {
            fos= new FileOutputStream(outputFile);

            int len = 0;
            while (( len = zipIs.read(buff) ) != -1) {
                fos.write(buff, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "decompressFile() -> " + e.getMessage());
            result = Common.ERROR_IO_EXCEPTION;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Encoding of the meta entry.
     */
    private static final String UTF8 = "UTF-8";

}
