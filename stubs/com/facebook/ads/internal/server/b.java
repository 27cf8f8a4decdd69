// Stand-in for the Facebook ad SDK's server addresses (outside ad SDK): there is no server.
package com.facebook.ads.internal.server;

public class b {
    public static String b() {
        return "";
    }
}
