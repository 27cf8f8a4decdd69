/*
 * Builds and creates the app's on-device folder layout and writes image and byte data into it.
 * Four getters create a named subfolder under the app's external files folder and add a .nomedia
 * marker when they first create it. Two others create shared folders under external storage with
 * mkdirs. Naming helpers turn ids into the relative paths p<id>/l<layer>/<frameId>.png and
 * p<id>/bg.png, and the file getters join these onto a folder passed in. The save methods never
 * throw: they return 0 on success or an error code from Common.
 */
package com.video.animation.maker.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.bravetro.fclib.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileManager {
    private static final String DIR_PROJECTS = "projects";

    /**
     * Returns null when external storage is unavailable or the folder cannot be made. mkdir
     * creates only the last level, so it depends on the folder returned by getExternalFilesDir
     * existing.
     */
    public static File getClipboardDir(Context context) {
        File dataFolder = context.getExternalFilesDir(null);
        if (dataFolder == null) {
            Log.e("FileManager", "getClipboardDir() -> External storage not accessible!");
            return null;
        }
        File clipboardFolder = new File(dataFolder, "clipboard");
        if (!clipboardFolder.exists()) {
            if (!clipboardFolder.mkdir()) {
                Log.e("FileManager", "getClipboardDir() -> Unable to create projects folder!");
                return null;
            }
            // The .nomedia marker, which tells media scanners to skip the folder, is tried only
            // when the folder has just been created. An existing folder without the marker is
            // returned unchanged. A failed marker is logged, and the folder is still returned.
            File noMediaFile = new File(clipboardFolder, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    if (!noMediaFile.createNewFile()) {
                        Log.e("FileManager", "getClipboardDir() -> no media file failed to be created!");
                    }
                } catch (IOException e) {
                    Log.e("FileManager", "getClipboardDir() -> no media file failed to be created!", e);
                }
            }
        }
        return clipboardFolder;
    }

    /**
     * Same rules as getClipboardDir, for the "history" folder.
     */
    public static File getHistoryDir(Context context) {
        File dataFolder = context.getExternalFilesDir(null);
        if (dataFolder == null) {
            Log.e("FileManager", "getHistoryDir() -> External storage not accessible!");
            return null;
        }
        File historyFolder = new File(dataFolder, "history");
        if (!historyFolder.exists()) {
            if (!historyFolder.mkdir()) {
                Log.e("FileManager", "getHistoryDir() -> Unable to create projects folder!");
                return null;
            }
            File noMediaFile = new File(historyFolder, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    if (!noMediaFile.createNewFile()) {
                        Log.e("FileManager", "getHistoryDir() -> no media file failed to be created!");
                    }
                } catch (IOException e) {
                    Log.e("FileManager", "getHistoryDir() -> no media file failed to be created!", e);
                }
            }
        }
        return historyFolder;
    }

    /**
     * Same rules as getClipboardDir, for the "temp" folder.
     */
    public static File getTempDir(Context context) {
        File dataFolder = context.getExternalFilesDir(null);
        if (dataFolder == null) {
            Log.e("FileManager", "getTempDir() -> External storage not accessible!");
            return null;
        }
        File tmpFolder = new File(dataFolder, "temp");
        if (!tmpFolder.exists()) {
            if (!tmpFolder.mkdir()) {
                Log.e("FileManager", "getTempDir() -> Unable to create projects folder!");
                return null;
            }
            File noMediaFile = new File(tmpFolder, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    if (!noMediaFile.createNewFile()) {
                        Log.e("FileManager", "getTempDir() -> no media file failed to be created!");
                    }
                } catch (IOException e) {
                    Log.e("FileManager", "getTempDir() -> no media file failed to be created!", e);
                }
            }
        }
        return tmpFolder;
    }

    /**
     * Same rules as getClipboardDir, for the "projects" folder that holds one p<id> folder per
     * project.
     */
    public static File getProjectsDir(Context context) {
        File dataFolder = context.getExternalFilesDir(null);
        if (dataFolder == null) {
            Log.e("FileManager", "getProjectsDir() -> External storage not accessible!");
            return null;
        }
        File projectsFolder = new File(dataFolder, DIR_PROJECTS);
        if (!projectsFolder.exists()) {
            if (!projectsFolder.mkdir()) {
                Log.e("FileManager", "getProjectsDir() -> Unable to create projects folder!");
                return null;
            }
            File noMediaFile = new File(projectsFolder, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    if (!noMediaFile.createNewFile()) {
                        Log.e("FileManager", "getProjectsDir() -> no media file failed to be created!");
                    }
                } catch (IOException e) {
                    Log.e("FileManager", "getProjectsDir() -> no media file failed to be created!", e);
                }
            }
        }
        return projectsFolder;
    }

    /**
     * mkdirs also creates the missing parent folder under external storage. Null means the folder
     * neither exists nor could be made. No .nomedia marker is written here.
     */
    public static File getMoviesBackupDir() {
        File externalDir = Environment.getExternalStorageDirectory();
        File backupsFolder = new File(externalDir, "flipaclip/backups");
        if (!backupsFolder.exists() && !backupsFolder.mkdirs()) {
            Log.e("FileManager", "getMoviesDir() -> Unabled to create movies folder!");
            return null;
        }
        return backupsFolder;
    }

    /**
     * Behaves like getMoviesBackupDir, for the movies folder beside it.
     */
    public static File getMoviesDir() {
        File externalDir = Environment.getExternalStorageDirectory();
        File moviesFolder = new File(externalDir, "flipaclip/movies");
        if (!moviesFolder.exists() && !moviesFolder.mkdirs()) {
            Log.e("FileManager", "getMoviesDir() -> Unabled to create movies folder!");
            return null;
        }
        return moviesFolder;
    }

    /**
     * An id of 42 gives "p42", and a negative id of -3 gives "p-3".
     */
    public static String getProjectFolderName(long id) {
        return "p" + id;
    }

    public static String getBackgroundFileName() {
        return "bg.png";
    }

    public static String getLayerFolderName(int layerIndex) {
        return "l" + layerIndex;
    }

    /**
     * A layerIndex of 2 and a frameId of 9 give the relative path "l2/9.png", built with the
     * platform separator.
     */
    public static String getLayerFileName(int layerIndex, long frameId) {
        return getLayerFolderName(layerIndex) + File.separator + frameId + ".png";
    }

    /**
     * Null comes from getProjectsDir when storage is unavailable or the projects folder cannot be
     * made. The project folder itself is not created here.
     */
    public static File getProjectDir(Context context, long projectId) {
        File projectsDir = getProjectsDir(context);
        if (projectsDir == null) {
            return null;
        }
        return getProjectDir(projectsDir, projectId);
    }

    public static File getProjectDir(File projectsDir, long projectId) {
        return new File(projectsDir, getProjectFolderName(projectId));
    }

    /**
     * The p<id> segment is added here, so the folder passed in acts as the projects root. A
     * projectId of 5 and a layerIndex of 2 give <folder>/p5/l2. Nothing is created on disk.
     */
    public static File getLayerDir(File projectDir, long projectId, int layerIndex) {
        return new File(projectDir, getProjectFolderName(projectId) + File.separator + getLayerFolderName(layerIndex));
    }

    /**
     * Uses the same layout as getLayerDir plus the frame file: projectId 5, layer 2 and frame 9
     * give <folder>/p5/l2/9.png.
     */
    public static File getLayerFile(File projectDir, long projectId, int layerIndex, long frameId) {
        return new File(projectDir, getProjectFolderName(projectId) + File.separator + getLayerFileName(layerIndex, frameId));
    }

    /**
     * getProjectsDir may return null, and the overload below turns that into a null result.
     */
    public static File getBackgroundFile(Context context, long projectId) {
        return getBackgroundFile(getProjectsDir(context), projectId);
    }

    /**
     * A projectId of 5 gives <projectsDir>/p5/bg.png. The file is not checked for existence.
     */
    public static File getBackgroundFile(File projectsDir, long projectId) {
        if (projectsDir == null) {
            return null;
        }
        return new File(projectsDir, getProjectFolderName(projectId) + File.separator + getBackgroundFileName());
    }

    /**
     * mkdir returns false when the folder already exists, so isDirectory turns that case into
     * true. False means the path is a regular file or could not be created, and missing parents
     * are not made.
     */
    public static boolean ensureDir(File folder) {
        return folder.mkdir() || folder.isDirectory();
    }

    /**
     * Returns 0 on success, -207 for a null bitmap, -208 if PNG compression reports failure, and
     * -205 if the file cannot be opened or written.
     */
    public static int saveBitmap(File file, Bitmap bitmap) {
        int error = 0;
        // The null check comes before the stream is opened, so a null bitmap leaves no file
        // behind.
        if (bitmap == null) {
            return Common.ERROR_INVALID_DATA;
        }
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the file, so a failed compression can leave
            // an empty or partial file.
            fos = new FileOutputStream(file);
            // PNG is lossless, so the encoder ignores the quality value of 90.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                error = Common.ERROR_UNABLE_TO_CREATE_FILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = Common.ERROR_IO_EXCEPTION;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable th) {
                }
            }
        }
        return error;
    }

    /**
     * Writes the whole array and replaces any existing file. A null array is checked before a null
     * file, so when both are null the result is the invalid-data code.
     */
    public static int saveByteArray(File file, byte[] array) {
        if (array == null) {
            return Common.ERROR_INVALID_DATA;
        }
        if (file == null) {
            return Common.ERROR_INVALID_FILE;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array, 0, array.length);
            return 0;
        } catch (FileNotFoundException e) {
            Log.e("FileManager", "storeByteArray() -> " + e.getMessage() + " in the specified directory.");
            return Common.ERROR_FILE_NOT_FOUND;
        } catch (IOException e2) {
            Log.e("FileManager", "storeByteArray() -> " + e2.getMessage());
            return Common.ERROR_IO_EXCEPTION;
        }
    }
}
