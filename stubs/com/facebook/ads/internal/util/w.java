// Stand-in for the Facebook ad SDK's HTTP client factory (outside ad SDK).
package com.facebook.ads.internal.util;

import android.content.Context;

import com.facebook.ads.internal.i.a.a_2;

public class w {
    public static a_2 b(Context context) {
        return new a_2();
    }
}
