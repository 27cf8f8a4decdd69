package com.video.animation.maker.util;

import java.io.File;

/**
 * Static helpers that delete files and folders.
 */
public class FileUtils {

    /**
     * Deletes everything inside the folder; the folder itself too when deleteSelf is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        clearDirectory(dir, true);
        if (deleteSelf) {
            // The folder is deleted only after its content, because File.delete fails on a folder
            // that is not empty; that result is ignored.
            dir.delete();
        }
    }

    /**
     * Deletes the files of the folder, and its subfolders with their content when recursive is
     * true. The folder itself stays.
     */
    public static void clearDirectory(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // With recursive false, subfolders are skipped along with everything in them.
                if (recursive || file.isFile()) {
                    deleteFile(file, true);
                }
            }
        }
    }

    /**
     * Deletes a file or a folder; a folder that is not empty is deleted only when recursive is
     * true.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            clearDirectory(file, true);
        }
        // Returns false when the delete fails, for example for a folder that is not empty while
        // recursive is false.
        return file.delete();
    }
}
