// Stand-in for the start-up request listener of the outside ad SDK (not rebuilt).
package add.a;

public interface RequestListener {
    void onFinish(int code, String msg);
}
