/*
 * A process-wide clipboard that holds one reference-counted ClipboardItem at a time. init creates
 * the single instance and empties the clipboard directory on a background thread. The static
 * methods forward to the instance, or log and return a default when init has not run. Setting an
 * item releases the previous one and notifies listeners. getCurrent returns a fresh acquire() of
 * the stored item, which the caller must release.
 */
package com.video.animation.maker.clipboard;

import android.content.Context;
import android.util.Log;

import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Clipboard {
    private ClipboardItem currentItem;
    private final Set<ClipboardListener> listeners = new HashSet<ClipboardListener>();

    /**
     * Assigned once inside the synchronized init. The other static methods read it without
     * locking.
     */
    private static Clipboard instance = null;
    private static final String TAG = Clipboard.class.getSimpleName();

    public static synchronized void init(Context context) {
        if(instance == null) {
            instance = new Clipboard(context);
        }
        else {
            Log.e(TAG,"Already initialized!");
        }
    }

    public static void addListener(ClipboardListener listener) {
        if(instance != null) {
            instance.registerListener(listener);
        }
        else {
            Log.e(TAG,"Must call Clipboard.init() before usage!");
        }
    }

    public static void removeListener(ClipboardListener listener) {
        if(instance != null) {
            instance.unregisterListener(listener);
        }
        else {
            Log.e(TAG,"Must call Clipboard.init() before usage!");
        }
    }

    public static void setCurrent(ClipboardItem current) {
        if(instance != null) {
            instance.replaceCurrent(current);
        }
        else {
            Log.e(TAG,"Must call Clipboard.init() before usage!");
        }
    }

    public static ClipboardItem getCurrent() {
        if(instance != null) {
            return instance.copyCurrent();
        }
        else {
            Log.e(TAG,"Must call Clipboard.init() before usage!");
            return null;
        }
    }

    public static boolean isEmpty() {
        if(instance != null) {
            return instance.hasNoCurrent();
        }
        else {
            Log.e(TAG,"Must call Clipboard.init() before usage!");
            return true;
        }
    }

    private Clipboard(Context context) {
        // Leftover files are deleted on a new thread so that init does not wait on disk work.
        final File dir = FileManager.getClipboardDir(context);

        if(dir != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteDir(dir, false);
                }
            }).start();
        }
        else {
            Log.e(TAG,"External storage not accessible!");
        }
    }

    private void replaceCurrent(ClipboardItem current) {
        // The old item's reference is released before the replacement is stored. Passing null
        // empties the clipboard, and isEmpty then returns true.
        if(currentItem != null) {
            currentItem.release();
            currentItem = null;
        }
        currentItem = current;

        // Listeners are notified after the new item is stored, so onChanged can read it.
        for(ClipboardListener l : listeners) {
            l.onChanged();
        }
    }

    public ClipboardItem copyCurrent() {
        // Each call returns a new item sharing the stored state and adds one reference. The caller
        // must release that item.
        return currentItem.acquire();
    }

    public boolean hasNoCurrent() {
        return currentItem == null;
    }

    private void registerListener(ClipboardListener listener) {
        listeners.add(listener);
    }

    private void unregisterListener(ClipboardListener listener) {
        listeners.remove(listener);
    }

    public interface ClipboardListener {
        void onChanged();
    }
}
