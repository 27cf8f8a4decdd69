// Stand-in for the Facebook ad SDK's HTTP request parameters (outside ad SDK): nothing is sent,
// so nothing is kept.
package com.facebook.ads.internal.i.a;

public class p {
    public p() {
    }

    public void a(String key, String value) {
    }
}
