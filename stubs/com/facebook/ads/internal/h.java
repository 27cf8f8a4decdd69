// Stand-in for the Facebook ad SDK's internal settings (outside ad SDK): the retry delays of
// internal/g/e.java, in milliseconds.
package com.facebook.ads.internal;

import android.content.Context;

public class h {
    public static long f(Context context) {
        return 1000L;
    }

    public static long g(Context context) {
        return 60000L;
    }
}
