// Stand-in for the Facebook ad SDK's HTTP client (outside ad SDK): sends nothing anywhere and
// answers with no response.
package com.facebook.ads.internal.i.a;

public class a {
    public n b(String url, p params) {
        return null;
    }
}
