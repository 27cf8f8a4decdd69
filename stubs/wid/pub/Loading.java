// Stand-in for the ad glue's loading overlay (outside ad SDK, not rebuilt): a plain ProgressDialog.
package wid.pub;

import android.app.Activity;
import android.app.ProgressDialog;

public class Loading {
    private static ProgressDialog dialog;

    public static void show(Activity context) {
        dismiss();
        dialog = ProgressDialog.show(context, null, null);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
