// Stand-in for the outside ad SDK (not rebuilt): no ad is ever served, so every load answers the
// registered listener with onError and there is never anything to show.
package add.a;

import android.app.Activity;

public class AdConfig {
    private static AdsListener listener;

    public static void setAdListener(AdsListener adsListener) {
        listener = adsListener;
    }

    public static void loadAds(String type, Activity context) {
        noAd(type);
    }

    public static void showAds(String type, Activity context) {
    }

    public static void loadAndShowAds(String type, Activity context) {
        noAd(type);
    }

    public static void showBanner(Activity context, int position) {
    }

    public static void loadExitAds(Activity context) {
        noAd("exit");
    }

    public static void showExitAds(Activity context) {
    }

    private static void noAd(String type) {
        if (listener != null) {
            listener.onError(type, "no ad");
        }
    }
}
