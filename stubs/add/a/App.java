// Stand-in for the start-up of the outside ad SDK (not rebuilt): no request is made, the listener
// is told at once that it finished.
package add.a;

import android.app.Activity;

public class App {
    public static void start(Activity context, String team, RequestListener listener) {
        listener.onFinish(0, "no ads");
    }
}
