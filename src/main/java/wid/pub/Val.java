/*
 * Wraps an ad library in static calls. init registers a test device, installs the shared
 * adsListener and starts the library with the Utils.team value. The load methods show a Loading
 * indicator that the listener closes once an ad loads or fails. The banner helpers read their ad
 * ids through Utils.getAds.
 */
package wid.pub;

import add.a.AdConfig;
import add.a.AdsListener;
import add.a.App;
import add.a.RequestListener;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.AdSettings;

public class Val {

    public static void init(Activity context) {

        addTest(context);
        AdConfig.setAdListener(adsListener);
        App.start(context, Utils.team,
                new RequestListener() {
                    @Override
                    public void onFinish(int code, String msg) {

                    }
                });

    }

    /**
     * Every load and show call in this class reports to this one listener, installed in init.
     * onDismissed is empty, so only onLoaded and onError close the indicator.
     */
    public static AdsListener adsListener = new AdsListener() {
        @Override
        public void onLoaded(String msg) {
            Loading.dismiss();
        }

        @Override
        public void onDismissed(String msg) {
        }

        @Override
        public void onError(String msg, String error) {
            Loading.dismiss();
        }
    };

    public static void loadAds(String type, Activity context) {
        // The indicator stays on screen until adsListener receives onLoaded or onError.
        Loading.show(context);
        AdConfig.loadAds(type, context);

    }

    public static void showAds(String type, Activity context) {
        AdConfig.showAds(type, context);
    }

    public static void loadAndShow(String type, Activity context) {
        Loading.show(context);
        AdConfig.loadAndShowAds(type, context);
    }

    public static void showBanner(Activity context, int position) {
        AdConfig.showBanner(context, position);
    }

    /**
     * Unlike loadAds, this shows no Loading indicator.
     */
    public static void loadExitAds(Activity context) {
        AdConfig.loadExitAds(context);

    }

    public static void showExitAds(Activity context) {
        AdConfig.showExitAds(context);
    }

    /*--------------------ME-------------------*/

    public static void showBannerMeMe(Activity context) {
        // The ad id comes from the "banner" entry in Utils.getAds.
        String id_ads= Utils.getAds(context,"banner").getAdsId();
        FbBanner.showBanner(context,id_ads);
    }

    public static void showBannerViewMeMe(Context context, String id_ads) {
        FbBanner.showBannerView(context, id_ads);
    }

    public static void addTest(Activity context) {
        // The test device id comes from the "test_id" entry, read the same way as the banner id.
        String test_id=Utils.getAds(context,"test_id").getAdsId();
        AdSettings.addTestDevice(test_id);
    }
}
