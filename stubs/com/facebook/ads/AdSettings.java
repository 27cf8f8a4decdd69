// Stand-in for the Facebook ad SDK's settings (outside ad SDK, not rebuilt): test devices are ignored.
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceId) {
    }
}
