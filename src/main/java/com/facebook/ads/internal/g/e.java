/*
 * Sends a JSON payload supplied by a listener to a server URL, with retries. Each send is
 * scheduled through a main-thread Handler and runs on a single-thread executor. a() or b() posts
 * sendRunnable after a delay; it starts an AsyncTask that counts the attempt, sleeps for the
 * current backoff and calls send(). send() posts the payload with its attempt number and hands the
 * JSON array reply to the listener. A failure doubles the backoff and reschedules, and after five
 * attempts a new cycle waits for retryDelay.
 */
package com.facebook.ads.internal.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.facebook.ads.internal.h;
import com.facebook.ads.internal.i.a.n;
import com.facebook.ads.internal.i.a.p;
import com.facebook.ads.internal.server.b;
import com.facebook.ads.internal.util.w;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class e {
    private static final String TAG = e.class.getSimpleName();

    private final com.facebook.ads.internal.i.a.a httpClient;
    private final ConnectivityManager connectivityManager;
    private final ThreadPoolExecutor executor;
    private final Handler handler;
    private final long initialDelay;
    private final long retryDelay;
    private final a listener;
    /**
     * volatile because it is set on the worker thread through a() and cleared on the main thread
     * in sendRunnable, which lets b() post again.
     */
    private volatile boolean scheduled;
    /**
     * attempt and backoff are touched only on the executor's single worker thread, so they need no
     * locking.
     */
    private int attempt;
    private long backoff;

    private static final String SERVER_URL = b.b();

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            // Only a waiting task counts: a task that is already running is not in the queue, so
            // one more can still be queued behind it.
            if (executor.getQueue().isEmpty()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... ignored) {
                        // The first run makes the counter 1, which onSendFailed() uses to start
                        // the backoff.
                        attempt++;

                        if (backoff > 0) {
                            try {
                                Thread.sleep(backoff);
                            } catch (InterruptedException ignored2) {
                                // Intentionally ignored.
                            }
                        }


                        send();
                        return null;
                    }
                }.executeOnExecutor(executor);
            }
        }
    };

    e(Context context, a listener) {
        this.listener = listener;
        // One core thread, one maximum thread and an unbounded queue, so sends run one at a time
        // in order.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        httpClient = w.b(context);
        handler = new Handler(Looper.getMainLooper());
        initialDelay = h.f(context);
        retryDelay = h.g(context);
    }

    private void scheduleSend(long delay) {
        handler.postDelayed(sendRunnable, delay);
    }

    // Exponential backoff starting at 2 seconds; after 5 attempts the counters are reset.
    private void onSendFailed() {
        // After the fifth attempt the counters reset, and b() schedules a fresh cycle after
        // retryDelay unless one is already pending.
        if (attempt >= 5) {
            resetAttempts();
            b();
        } else {
            // Each failure after attempt n sets the sleep before the next attempt. After attempt 1
            // it is 2000 ms, then 4000, 8000 and 16000 after attempt 4. Each retry also waits the
            // initialDelay first.
            if (attempt == 1) {
                backoff = 2000;
            } else {
                backoff = 2 * backoff;
            }
            a();
        }
    }

    @WorkerThread
    private void send() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                JSONObject payload = listener.a();

                if (payload == null) {
                    resetAttempts();
                    return;
                } else {
                    JSONObject data = new JSONObject();
                    // The attempt number goes in as a string under a "data" key, replacing any
                    // "data" value the payload already had.
                    data.put("attempt", String.valueOf(attempt));
                    payload.put("data", data);
                }

                p requestParams = new p();
                requestParams.a("payload", payload.toString());

                n response = httpClient.b(SERVER_URL, requestParams);
                // A null response takes the same failure path as an empty body.
                String body = response != null ? response.e() : null;
                if (TextUtils.isEmpty(body)) {
                    onSendFailed();
                } else if (response.a() != 200) {
                    // anything != 200 should be resent later
                    onSendFailed();
                } else {
                    // A body that is not a JSON array throws here, and the catch below handles it
                    // as a failed attempt.
                    JSONArray jsonArray = new JSONArray(body);
                    if (!listener.a(jsonArray)) {
                        onSendFailed();
                    } else if (listener.c()) {
                        onSendFailed();
                    } else {
                        resetAttempts();
                    }
                    return;
                }
            } else {
                // Without a network it retries after retryDelay and leaves the counter and the
                // sleep unchanged.
                scheduleSend(retryDelay);
            }
        } catch (Exception e) {
            onSendFailed();
        }
    }

    private void resetAttempts() {
        attempt = 0;
        backoff = 0;

        // Notify the listener only when no more requests are pending in the queue.
        if (executor.getQueue().size() == 0) {
            listener.b();
        }
    }

    void a() {
        scheduled = true;
        // Removing first keeps at most one sendRunnable pending, so repeated calls restart the
        // delay instead of sending twice.
        handler.removeCallbacks(sendRunnable);
        scheduleSend(initialDelay);
    }

    void b() {
        // Unlike a(), this leaves a send that is already pending alone rather than pushing it
        // back.
        if (!scheduled) {
            scheduled = true;
            handler.removeCallbacks(sendRunnable);
            scheduleSend(retryDelay);
        }
    }

    /**
     * e calls a() for the payload and treats null as nothing to send. It counts a false
     * a(JSONArray) as a failure, calls b() when the counters reset with an empty queue, and sends
     * again when c() returns true.
     */
    interface a {
        JSONObject a();

        boolean a(JSONArray response);

        void b();

        boolean c();
    }
}
