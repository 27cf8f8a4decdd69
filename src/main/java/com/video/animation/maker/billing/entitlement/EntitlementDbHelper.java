/*
 * Defines the SQLite schema for entitlements as one table with a row per purchase receipt; on an
 * upgrade the version change is logged and the table is left as it is.
 */
package com.video.animation.maker.billing.entitlement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EntitlementDbHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        // receipt_id is the primary key, so a second row with the same receipt is rejected.
        // user_id and sku are required. The two date columns are integers and may be null.
        db.execSQL("create table entitlements(receipt_id text primary key not null, user_id text not null, purchase_date integer, cancel_date integer, sku text not null );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        Log.w(EntitlementDbHelper.class.getName(), "Upgrading database from version " + oldv + " to " + newv);
    }

    protected EntitlementDbHelper() {
        super((Context) null, (String) null, (int) 0, (SQLiteDatabase.OpenParams) null);
    }
}
