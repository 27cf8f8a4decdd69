// Stand-in for the ad glue's settings (outside ad SDK, not rebuilt): no ad ids are configured.
package wid.pub;

import android.content.Context;

public class Utils {
    public static String team = "";

    public static Ads getAds(Context context, String name) {
        return new Ads();
    }

    public static class Ads {
        public String getAdsId() {
            return "";
        }
    }
}
