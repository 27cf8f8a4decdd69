/*
 * Answers device capability questions. isSpenSupported runs the manufacturer and system-feature
 * lookup once and keeps the answer in a static field for the rest of the process. toSlotIndex maps
 * four fixed codes to small indices.
 */
package com.video.animation.maker.license;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Build;

public final class FeatureCheck {
    // Cached result of the S Pen feature lookup.
    private static Boolean spenSupported;

    public static boolean isSpenSupported(Context context) {
        // Null means the lookup has not run yet. After the first call the cached value is reused,
        // so any later change in device features goes unseen until the process restarts.
        if (spenSupported == null) {
            spenSupported = Boolean.valueOf(checkSpenSupport(context));
        }
        return spenSupported.booleanValue();
    }

    private static boolean checkSpenSupport(Context context) {
        // For any other manufacturer this returns false without querying the package manager. Both
        // string comparisons ignore case.
        if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {
            for (FeatureInfo featureInfo : context.getPackageManager().getSystemAvailableFeatures()) {
                if ("com.sec.feature.spen_usp".equalsIgnoreCase(featureInfo.name)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Maps the codes 211..214 to 0..3; any other value is returned unchanged.
    public static int toSlotIndex(int value) {
        switch (value) {
            case 211:
                return 0;
            case 212:
                return 1;
            case 213:
                return 2;
            case 214:
                return 3;
            default:
                return value;
        }
    }
}
