/*
 * Opens the entitlement service's database and gathers the package name of every Product into a
 * set when loading. release closes the database through the service, and reset clears the
 * initialized flag.
 */
package com.video.animation.maker.billing.entitlement;

import java.util.HashSet;
import java.util.Set;

public class EntitlementManager {
    private boolean initialized;
    private EntitlementService service;

    public interface Listener {
    }

    public void loadEntitlements() {
        this.service.open();
        Set hashSet = new HashSet<>();
        for (Product product : Product.values()) {
            hashSet.add(product.getPackageName());
        }
    }

    public void reset() {
        this.initialized = false;
    }

    public void release() {
        this.service.close();
    }
}
