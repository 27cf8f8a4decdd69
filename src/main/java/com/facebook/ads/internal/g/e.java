package com.facebook.ads.internal.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.facebook.ads.internal.h_2;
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
    private static final String a = e.class.getSimpleName();

    private final com.facebook.ads.internal.i.a.a_2 f;
    private final ConnectivityManager e_3;
    private final ThreadPoolExecutor d;
    private final Handler g;
    private final long h;
    private final long i;
    private final a_2 c;
    private volatile boolean k;
    private int l;
    private long m;

    private static final String b_3 = b.b();

    /**
     * Runs on the main looper. It clears the pending flag and queues a send only when the worker
     * queue is empty.
     */
    private final Runnable j = new Runnable() {
        @Override
        public void run() {
            k = false;
            if (d.getQueue().isEmpty()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... ignored) {
                        // The first run makes the counter 1, which c() uses to start the backoff.
                        l++;

                        if (m > 0) {
                            try {
                                Thread.sleep(m);
                            } catch (InterruptedException ignored2) {
                                // Intentionally ignored.
                            }
                        }


                        d();
                        return null;
                    }
                }.executeOnExecutor(d);
            }
        }
    };

    e(Context context, a_2 c) {
        this.c = c;
        // One worker thread with an unbounded queue, so sends run one at a time in order.
        d = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        e_3 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        f = w.b(context);
        g = new Handler(Looper.getMainLooper());
        h = h_2.f(context);
        i = h_2.g(context);
    }

    private void a(long delay) {
        g.postDelayed(j, delay);
    }

    // Exponential backoff starting at 2 seconds; after 5 attempts the counters are reset.
    private void c() {
        // After the fifth attempt the counters reset, and b() schedules a fresh cycle after delay
        // i unless one is already pending.
        if (l >= 5) {
            e();
            b();
        } else {
            // Each failure after attempt l sets the sleep before the next attempt. After attempt 1
            // it is 2000 ms, then 4000, 8000 and 16000 after attempt 4. Each retry also waits the
            // initial delay h first.
            if (l == 1) {
                m = 2000;
            } else {
                m = 2 * m;
            }
            a();
        }
    }

    @WorkerThread
    private void d() {
        try {
            NetworkInfo networkInfo = e_3.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                JSONObject payload = c.a();

                if (payload == null) {
                    e();
                    return;
                } else {
                    JSONObject data = new JSONObject();
                    // The current attempt count travels with the payload as a string.
                    data.put("attempt", String.valueOf(l));
                    payload.put("data", data);
                }

                p requestParams = new p();
                requestParams.a("payload", payload.toString());

                n response = f.b(b_3, requestParams);
                String body = response != null ? response.e() : null;
                if (TextUtils.isEmpty(body)) {
                    c();
                } else if (response.a() != 200) {
                    // anything != 200 should be resent later
                    c();
                } else {
                    JSONArray jsonArray = new JSONArray(body);
                    if (!c.a(jsonArray)) {
                        c();
                    } else if (c.c()) {
                        c();
                    } else {
                        e();
                    }
                    return;
                }
            } else {
                // Without a network it retries after delay i and leaves the counter and the sleep
                // unchanged.
                a(i);
            }
        } catch (Exception e) {
            c();
        }
    }

    private void e() {
        l = 0;
        m = 0;

        // Notify the listener only when no more requests are pending in the queue.
        if (d.getQueue().size() == 0) {
            c.b();
        }
    }

    void a() {
        // Always replaces a pending run, unlike b(), which does nothing while one is pending.
        k = true;
        g.removeCallbacks(j);
        a(h);
    }

    void b() {
        if (!k) {
            k = true;
            g.removeCallbacks(j);
            a(i);
        }
    }

    interface a_2 {
        JSONObject a();

        boolean a(JSONArray response);

        void b();

        boolean c();
    }
}
