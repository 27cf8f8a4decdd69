/*
 * Wraps the entitlement SQLite helper: open gets a writable database from it and keeps it in a
 * field, and close releases it through the same helper.
 */
package com.video.animation.maker.billing.entitlement;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class EntitlementDatabase {
    private EntitlementDbHelper dbHelper;
    private SQLiteDatabase writableDb;

    public void open() throws SQLException {
        this.writableDb = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }
}
