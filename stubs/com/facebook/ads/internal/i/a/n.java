// Stand-in for the Facebook ad SDK's HTTP response (outside ad SDK): status code and body.
package com.facebook.ads.internal.i.a;

public interface n {
    int a();

    String e();
}
