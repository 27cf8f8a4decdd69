/*
 * Loads every project as a Cursor off the main thread, with _id, name, fps, canvasWidth and
 * canvasHeight, newest dateModified first, through ProjectsTable.queryProjects. loadInBackground
 * only returns what loadCursor gives. A closed or missing shared database, or any query error, is
 * logged and gives null.
 */
package com.video.animation.maker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.video.animation.maker.App;

public class ProjectsLoader extends BaseLoader
{

    public ProjectsLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadCursor()
    {
        Cursor cursor = null;

        SQLiteDatabase db = App.getDatabase();
        if(null!=db && db.isOpen()) {
            try {
                cursor = ProjectsTable.queryProjects(db,"_id,name,fps,canvasWidth,canvasHeight");
                //Forces the query to run on the loader thread
                cursor.getCount();
            } catch (Exception e) {
                Log.e("Loader", "ProjectsLoader.loadInBackground()", e);
                // Closes a cursor opened before the failure so it does not leak, then returns
                // null.
                if(null!=cursor) {
                    cursor.close();
                    cursor = null;
                }
            }
        }else{
            Log.w("Loader", "ProjectsLoader.loadInBackground() -> DB is closed or null! "+db);
        }
        return cursor;
    }

    @Override
    public Object loadInBackground()
    {
        return loadCursor();
    }

}
