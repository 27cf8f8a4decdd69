/*
 * Reads and writes rows of projectsTable: a list query sorted newest dateModified first, a
 * single-row query by _id, and insert, update and delete by _id. Writes build ContentValues,
 * either from a ProjectRecord through putValues or from a single state string, and stamp
 * dateModified with the current time, so the list order follows the latest edit. Update methods
 * skip ids of zero or less and report success only when a row changed.
 */
package com.video.animation.maker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.video.animation.maker.database.model.ProjectQueries;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.util.StringUtils;

public class ProjectsTable extends ProjectQueries
{

    //Get functions .......................................................................................................................
    
    
    public static Cursor queryProjects(SQLiteDatabase db, String columns)
    {
        StringBuilder sqlBuilder = new StringBuilder();
        // Blank columns select all; any other list goes into the SQL verbatim.
        if (StringUtils.isBlank(columns))
            sqlBuilder.append("SELECT *");
        else
            sqlBuilder.append("SELECT " + columns);
        sqlBuilder.append(" FROM projectsTable");
        sqlBuilder.append(" ORDER BY dateModified DESC");
    
        return db.rawQuery(sqlBuilder.toString(),null);
    }
    
    public static Cursor queryProject(SQLiteDatabase db, String columns, long projectId)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(TextUtils.isEmpty(columns) ? "*" : columns);
        builder.append(" FROM ");
        builder.append("projectsTable");
        builder.append(" WHERE ");
        builder.append("_id").append("=").append(projectId);
    
        // Returns an empty cursor when no project has that id.
        return db.rawQuery(builder.toString(), null);
    }
    
    //Set and insert functions .........................................................................................................

    public static long insertProject(SQLiteDatabase db, ProjectRecord projectRecord)
    {
        // One timestamp is used for both dates, so a new project starts with dateCreated equal to
        // dateModified.
        long dateCreated = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        projectRecord.putValues(values);

        //Overwrite date values
        values.put("dateCreated",dateCreated);
        values.put("dateModified",dateCreated);
        
        // Returns the new row id, or -1 when the insert fails.
        return db.insert("projectsTable",null,values);
    }

    public static boolean updateProject(SQLiteDatabase db, ProjectRecord projectRecord)
    {
        boolean succeed = false;
        long newDateModified = System.currentTimeMillis();
        long projectId = projectRecord.projectId;

        ContentValues values = new ContentValues();
        // An id of zero or less skips the update and returns false.
        if(0 < projectId) {
            projectRecord.putValues(values);
            // putValues runs first, so this timestamp replaces any dateModified it wrote.
            values.put("dateModified",newDateModified);

            int updates = db.update("projectsTable",values,"_id="+projectId,null);
            if(0<updates)
            {
                succeed = true;
            }
        }
        return succeed;
    }

    public static boolean updateLayersState(SQLiteDatabase db,long projectId,String layersState)
    {
        boolean succeed = false;
        long newDateModified = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        if(0 < projectId) {
            // Only the layers string and the timestamp change; other columns keep their values.
            values.put("layersState",layersState);
            values.put("dateModified",newDateModified);

            int updates = db.update("projectsTable",values,"_id="+projectId,null);
            if(0<updates)
            {
                succeed = true;
            }
        }
        return succeed;
    }

    public static boolean updateToolsState(SQLiteDatabase db,long projectId,String toolsState)
    {
        boolean succeed = false;
        long newDateModified = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        if(0 < projectId) {
            // Only the tools string and the timestamp change; other columns keep their values.
            values.put("toolsState", toolsState);
            values.put("dateModified", newDateModified);

            int updates = db.update("projectsTable", values, "_id=" + projectId, null);
            if (0 < updates) {
                succeed = true;
            }
        }
        return succeed;
    }

    //Delete functions .........................................................................................................

    public static boolean deleteProject(SQLiteDatabase db, long projectId)
    {
        // True only when a project row with that id was deleted.
        return 0<db.delete("projectsTable","_id="+projectId,null);
    }

}
