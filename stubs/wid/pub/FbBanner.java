// Stand-in for the ad glue's banner (outside ad SDK, not rebuilt): no banner is shown.
package wid.pub;

import android.app.Activity;
import android.content.Context;

public class FbBanner {
    public static void showBanner(Activity context, String id_ads) {
    }

    public static void showBannerView(Context context, String id_ads) {
    }
}
