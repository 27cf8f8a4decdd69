// Stand-in for the ad network's listener of the outside ad SDK (not rebuilt).
package add.a;

public interface AdsListener {
    void onLoaded(String msg);

    void onDismissed(String msg);

    void onError(String msg, String error);
}
