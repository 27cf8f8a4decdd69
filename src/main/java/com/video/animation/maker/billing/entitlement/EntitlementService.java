/*
 * Passes open and close calls through to its EntitlementDatabase, which reaches SQLite through its
 * helper.
 */
package com.video.animation.maker.billing.entitlement;

public class EntitlementService {
    private static final String TAG = EntitlementService.class.getSimpleName();
    private EntitlementDatabase database;

    public void close() {
        this.database.close();
    }

    public void open() {
        this.database.open();
    }
}
