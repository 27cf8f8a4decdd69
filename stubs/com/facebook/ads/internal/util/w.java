// Stand-in for the Facebook ad SDK's HTTP client factory (outside ad SDK).
package com.facebook.ads.internal.util;

import android.content.Context;

import com.facebook.ads.internal.i.a.a;

public class w {
    public static a b(Context context) {
        return new a();
    }
}
