/*
 * Reports whether the main app package and the unlocker package are signed with matching
 * certificates.
 */
package com.video.animation.maker.license;

import android.content.Context;

public final class SignatureChecker {
    public static boolean isSignatureMatch(Context context) {
        // checkSignatures returns 0 (PackageManager.SIGNATURE_MATCH) only when both packages are
        // installed and their signatures match. Any other result makes this false.
        return context.getPackageManager().checkSignatures("com.video.animation.maker", "com.video.animation.maker.unlocker") == 0;
    }
}
