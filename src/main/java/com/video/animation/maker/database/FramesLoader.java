/*
 * Loads one project's live frames as a Cursor off the main thread. loadInBackground hands off to
 * loadCursor, which takes the shared database from App and asks FramesTable.queryFrames for the
 * rows in frameNumber order. A closed or missing database, or any query error, is logged and gives
 * null instead of a cursor.
 */
package com.video.animation.maker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.video.animation.maker.App;

public class FramesLoader extends BaseLoader {

    /**
     * A null or blank list makes queryFrames select every column; otherwise the list is pasted
     * into the SQL as given.
     */
    private String columns = null;
    private long projectId = 0;
    private Bundle args = null;

    @Override
    public Object loadInBackground() {
        return loadCursor();
    }

    public FramesLoader(Context context, String columns, long projectId, Bundle args) {
        super(context);
        this.columns = columns;
        this.projectId=projectId;
        this.args = args;
    }

    public Bundle getArgs() {return args;}

    @Override
    public Cursor loadCursor() {
        Cursor cursor = null;

        SQLiteDatabase db = App.getDatabase();
        // The database is shared app-wide, so it is checked on every load rather than once in the
        // constructor.
        if(null!=db && db.isOpen()) {
            try {
                cursor = FramesTable.queryFrames(db,columns,projectId);
                //Forces the query to run on the loader thread
                cursor.getCount();
            } catch (Exception e) {
                Log.e("Loader", "FramesLoader.loadInBackground()", e);
                // Closes a cursor that was opened before the failure so it does not leak, then
                // returns null.
                if(null!=cursor) {
                    cursor.close();
                    cursor = null;
                }
            }
        }else{
            Log.w("Loader", "FramesLoader.loadInBackground() -> DB is closed or null! "+db);
        }
        return cursor;
    }
}
