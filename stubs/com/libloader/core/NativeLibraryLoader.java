// Stand-in for the outside native library loader: loads the library when the JVM has it,
// otherwise logs and returns (the program's native work is Java: the
// com.bravetro.fclib and com.bravetro.smasher classes).
package com.libloader.core;

import android.content.Context;
import android.util.Log;

public class NativeLibraryLoader {
    public static void loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            Log.w("NativeLibraryLoader", "no native library " + name);
        }
    }
}
