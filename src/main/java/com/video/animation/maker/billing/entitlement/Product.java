/*
 * Lists the purchasable products, each with a package name and a region code. Only the package
 * name is exposed through a getter.
 */
package com.video.animation.maker.billing.entitlement;

public enum Product {
    UNLOCKER("com.video.animation.maker.unlocker", "US");
    
    private final String packageName;
    private final String region;

    public String getPackageName() {
        return this.packageName;
    }

    Product(String packageName, String region) {
        this.packageName = packageName;
        this.region = region;
    }
}
