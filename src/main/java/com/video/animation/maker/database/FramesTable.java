/*
 * Keeps each project's frames in framesTable, where frameNumber is a frame's position among the
 * project's live rows (removedState=0) and removedState=1 marks soft-removed rows kept for
 * restore. Queries read live or removed rows in frameNumber order. Insert, expand, remove, shift
 * and reorder methods first move the other live rows with bulk UPDATEs so positions stay 0-based
 * and without gaps, then write the affected rows. Most multi-step writes run in a transaction, and
 * methods that call removeFrames or renumberFrames nest those transactions inside their own, so an
 * inner step that does not mark success rolls back the whole outer transaction.
 */
package com.video.animation.maker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.video.animation.maker.database.model.ProjectContract;
import com.video.animation.maker.util.StringUtils;

public class FramesTable extends ProjectContract
{

//                                 Static functions

    //Get functions ....................................................................................................

    public static Cursor queryFrames(SQLiteDatabase db, String columns, long projectId)
    {
        StringBuilder sqlBuilder = new StringBuilder();
        // Blank or null columns select every column; any other list goes into the SQL verbatim.
        if (StringUtils.isBlank(columns))
            sqlBuilder.append("SELECT * ");
        else
            sqlBuilder.append("SELECT " + columns + " ");
        sqlBuilder.append(" FROM framesTable");
        sqlBuilder.append(" WHERE projectId=" + projectId + " AND removedState=0");
        sqlBuilder.append(" ORDER BY frameNumber");

        Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
        return cursor;
    }

    public static Cursor queryFramesByInterval(SQLiteDatabase db, String columns, long projectId, int intervalFrames)
    {
        StringBuilder sqlBuilder = new StringBuilder();
        if (StringUtils.isBlank(columns))
            sqlBuilder.append("SELECT * ");
        else
            sqlBuilder.append("SELECT " + columns + " ");
        sqlBuilder.append(" FROM framesTable");
        // Keeps only positions that are multiples of intervalFrames, e.g. an interval of 3 returns
        // frames 0, 3, 6 and so on; SQLite gives NULL for modulo by zero, so an interval of 0
        // matches no rows.
        sqlBuilder.append(" WHERE projectId=" + projectId + " AND removedState=0 AND 0=frameNumber%" + intervalFrames);
        sqlBuilder.append(" ORDER BY frameNumber");

        Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
        return cursor;
    }

    public static long getFrameId(SQLiteDatabase db, long projectId, long frameNumber)
    {
        // Stays 0 when no live row holds that frameNumber.
        long frameId = 0;
        String query = "SELECT _id FROM framesTable WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber=" + frameNumber;

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            frameId = c.getLong(0);
        }
        c.close();
        return frameId;
    }

    public static int getFrameCount(SQLiteDatabase db, long projectId)
    {
        int frameCount = 0;
        // Counts only live rows, so when numbering has no gaps this is also one past the highest
        // position.
        String query = "SELECT COUNT(*) FROM framesTable WHERE projectId=" + projectId + " AND removedState=0";

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            frameCount = c.getInt(0);
        }
        c.close();
        return frameCount;
    }

    //Set and insert functions ...................................................................

    public static long addFrame(SQLiteDatabase db, long projectId, int toPosition)
    {
        // 0 means the position is still valid; the bounds check sets -1, which skips the insert
        // and is returned as is.
        long frameId = 0;
        ContentValues values = new ContentValues();

        db.beginTransaction();
        try {
            // Position 0 needs no check; any other value is tested against the live count, and -1
            // means append, e.g. with 5 frames toPosition 7 gives -1 and toPosition -1 becomes 5.
            if(0!=toPosition) {
                //Check bounds
                int totalFrames = getFrameCount(db, projectId);
                if (totalFrames < toPosition) {
                    frameId = -1;
                    Log.e("FramesHandler", "addFrame() -> Invalid position! max<");
                } else if (-1 == toPosition) {
                    toPosition = totalFrames;
                }
            }
            // Runs only when the bounds check left frameId at 0.
            if(0==frameId) {
                //Shift frames to free one position
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+1 WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + toPosition);

                values.put("projectId", projectId);
                values.put("dateCreated", System.currentTimeMillis());
                values.put("frameNumber", toPosition);

                frameId = db.insert("framesTable", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so the shift is committed only
                // together with a row that was really inserted.
                if (0 < frameId) {
                    db.setTransactionSuccessful();
                }
            }
        }finally {
            db.endTransaction();
        }
        return frameId;
    }

    public static boolean reorderFrames(SQLiteDatabase db, long projectId, SparseArray<Long> framesArray)
    {
        boolean reordered = false;
        int frameCount = framesArray.size();
        db.beginTransaction();
        try {
            // framesArray maps target positions to frame ids, and SparseArray keeps keys
            // ascending; all moved frames are soft-removed and the rest renumbered 0..n-1 within
            // this transaction.
            if (removeFrames(db, projectId, framesArray, false)) {
                //Insert frame with highest value (placed at highest position)
                int intToIndex = frameCount - 1;
                long frameId = framesArray.valueAt(intToIndex);
                int toPosition = framesArray.keyAt(intToIndex);

                //Shift frames to insert frames (positive shift -> ascending values)
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+" + frameCount + " WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + (toPosition - intToIndex));
                // Clearing removedState puts the frame back among live rows at its target
                // position.
                db.execSQL("UPDATE framesTable SET frameNumber=" + toPosition + ",removedState=0 WHERE _id=" + frameId);

                for (int i = intToIndex - 1; 0 <= i; --i) {
                    frameId = framesArray.valueAt(i);
                    toPosition = framesArray.keyAt(i);

                    // Each lower target shifts only the rows between its place and the next
                    // target, by the count of moved frames placed up to it. Example: frames A0 B1
                    // C2 D3 E4 with targets {1:E, 3:A} leave B0 C1 D2; the first step moves D to 4
                    // and sets A to 3, and this loop moves C to 2 and sets E to 1, giving B0 E1 C2
                    // A3 D4.
                    db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+" + (i + 1) + " WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + (toPosition - i) + " AND frameNumber<" + framesArray.keyAt(i + 1));
                    db.execSQL("UPDATE framesTable SET frameNumber=" + toPosition + ",removedState=0 WHERE _id=" + frameId);
                }

                db.setTransactionSuccessful();
                reordered = true;
            }
        }finally {
            db.endTransaction();
        }
        // False when removeFrames fails and nothing is committed.
        return reordered;
    }

    /**
     * Inserts a row at frameNumber without shifting or a transaction, so the caller must already
     * have freed that position; returns the row id or -1.
     */
    public static long insertFrame(SQLiteDatabase db, long projectId, int frameNumber)
    {
        ContentValues values = new ContentValues();
        values.put("projectId",projectId);
        values.put("dateCreated",System.currentTimeMillis());
        values.put("frameNumber",frameNumber);

        return db.insert("framesTable",null,values);
    }

    public static long insertNewFrame(SQLiteDatabase db, long projectId, int toPosition)
    {
        // No bounds check is made here, unlike addFrame and insertFrames.
        long frameId = 0;
        ContentValues values = new ContentValues();

        db.beginTransaction();
        try{
            //Shift previous frames to free position
            db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+1 " +
                    "WHERE projectId=" + projectId + " AND removedState=0" +
                    " AND frameNumber>=" + toPosition);

            values.put("projectId",projectId);
            values.put("dateCreated",System.currentTimeMillis());
            values.put("frameNumber",toPosition);

            frameId = db.insert("framesTable",null,values);
            // Commits the shift and the new row together only when insert returned a positive id.
            if(0<frameId)
            {
                db.setTransactionSuccessful();
            }

        }catch(SQLException sqe)
        {
            // A failed shift throws SQLException, so frameId is still 0 and nothing is committed.
            Log.e("FramesHandler", "inserNewFrames", sqe);
        }finally {
            db.endTransaction();
        }
        return frameId;
    }

    public static SparseArray<Long> insertFrames(SQLiteDatabase db, long projectId, int toPosition, int insertCount)
    {
        SparseArray<Long> frameIds = null;
        boolean succeed = true;
        ContentValues values = new ContentValues();

        // A count of zero or less returns null before any transaction starts.
        if(0>=insertCount)
        {
            Log.e("FramesHandler", "insertFrames() -> Invalid insertCount!");
            return frameIds;
        }
        db.beginTransaction();

        try {
            frameIds = new SparseArray<>(insertCount);

            //Check bounds
            int totalFrames = getFrameCount(db,projectId);
            // Valid positions run from 0 to the live count, where the count means append; a
            // position out of range leaves succeed true, so an empty array is returned and nothing
            // is committed.
            if(0>toPosition || toPosition>totalFrames)
            {
                Log.e("FramesHandler", "insertFrames() -> Invalid toPosition! totalFrames="+totalFrames+" toPosition="+toPosition);
            } else {
                 //Shift previous frames to free positions
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+" + insertCount + " WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + toPosition);

                // The same ContentValues is reused; only frameNumber changes on each pass.
                values.put("projectId", projectId);
                values.put("dateCreated", System.currentTimeMillis());
                long frameId = 0;
                for (int i = 0; i < insertCount; ++i) {
                    int frameNumber = toPosition + i;
                    values.put("frameNumber", frameNumber);
                    frameId = db.insert("framesTable", null, values);
                    // The first failed insert stops the loop, so the transaction rolls back and
                    // null is returned.
                    if (0 >= frameId) {
                        succeed = false;
                        break;
                    }
                    // Keys grow by one each pass, so append keeps the array in key order.
                    frameIds.append(frameNumber, frameId);
                }
                if (succeed) db.setTransactionSuccessful();
            }
        }catch(SQLException sqe)
        {
            Log.e("FramesHandler", "insertBlanks", sqe);
            succeed = false;
        }finally {
            db.endTransaction();
        }

        if(!succeed) frameIds = null;
        return frameIds;
    }

    public static SparseArray<Long> expandFrames(SQLiteDatabase db, long projectId, int factor)
    {
        SparseArray<Long> frameIds = null;
        boolean succeed = true;
        // Each existing frame plus its factor new frames take expandWidth slots.
        int expandWidth = factor+1;
        ContentValues values = new ContentValues();
        db.beginTransaction();

        try {
            //Check bounds
            int totalFrames = getFrameCount(db,projectId);
            // With no live frames nothing is written and null is returned.
            if(0<totalFrames)
            {
                frameIds = new SparseArray<>(totalFrames*factor);

                //Shift frames
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber*" + expandWidth + " WHERE projectId=" + projectId + " AND removedState=0");

                values.put("projectId", projectId);
                values.put("dateCreated", System.currentTimeMillis());
                long frameId = 0;
                for(int i=0; i<totalFrames*factor; ++i)
                {
                    //factor new frames right after each shifted frame
                    int frameNumber = i/factor*expandWidth+i%factor+1;
                    values.put("frameNumber", frameNumber);
                    frameId = db.insert("framesTable", null, values);
                    if (0 >= frameId) {
                        succeed = false;
                        break;
                    }
                    frameIds.append(frameNumber, frameId);
                }
                if (succeed) db.setTransactionSuccessful();
            }
        }catch(SQLException sqe)
        {
            Log.e("FramesHandler", "insertBlanks", sqe);
            succeed = false;
        }finally {
            db.endTransaction();
        }

        if(!succeed) frameIds = null;
        return frameIds;
    }


    //Remove functions ......................................................................................................

    public static boolean removeFrame(SQLiteDatabase db, long frameId, boolean forced)
    {
        boolean removed = false;

        //Get frame number
        String q = "SELECT projectId,frameNumber FROM framesTable WHERE _id=" + frameId;
        Cursor c = db.rawQuery(q, null);
        // An unknown id returns false without logging.
        if (c.moveToFirst()) {
            long projectId = c.getLong(0);
            int frameNumber = c.getInt(1);
            //Delete frame
            if(forced)
            {
                // forced deletes the row for good; otherwise it is soft-removed and keeps its
                // frameNumber, which restoreRemovedFrames later reuses.
                removed = 0 < db.delete("framesTable", "_id=" + frameId, null);
            }else {
                ContentValues values = new ContentValues();
                values.put("removedState", 1);
                removed = 0 < db.update("framesTable", values, "_id=" + frameId, null);
            }
            if(removed) {
                //Shift frames to reorder after previous frame
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber-1 "
                        + "WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>" + frameNumber);
            }else{
                Log.w("FramesHandler","removeFrame() -> Fail to delete frameId "+ frameId +"!");
            }
        }
        c.close();

        return removed;
    }

    public static boolean removeFrames(SQLiteDatabase db, long projectId, SparseArray<Long> framesArray, boolean forced)
    {
        // Starts true, so an empty array only renumbers and returns true.
        boolean removed = true;
        int frameCount = framesArray.size();
        db.beginTransaction();

        try {
            if(forced)
            {
                // Stops at the first id that matches no row; removed is then false and the
                // uncommitted transaction rolls back earlier deletions.
                for (int i = 0; i < frameCount; ++i) {
                    removed = 0 < db.delete("framesTable", "_id=" + String.valueOf(framesArray.valueAt(i)), null);
                    if (!removed) {
                        break;
                    }
                }
            }else{
                ContentValues values = new ContentValues();
                values.put("removedState",1);
                for (int i = 0; i < frameCount; ++i) {
                    removed = 0 < db.update("framesTable",values,"_id=" + String.valueOf(framesArray.valueAt(i)),null);
                    if (!removed) {
                        break;
                    }
                }
            }
            // One renumber closes every gap left by the removed rows instead of shifting once per
            // frame.
            if (removed && renumberFrames(db, projectId)) {
                db.setTransactionSuccessful();
            }

        }finally {
            db.endTransaction();
        }

        return removed;
    }

    public static boolean shiftFrames(SQLiteDatabase db, long projectId, SparseArray<Long> framesArray, int toPosition)
    {
        boolean moved = false;
        int frameCount = framesArray.size();
        db.beginTransaction();
        try {
            // toPosition is read against the numbering left after the moved frames are taken out
            // and the rest renumbered.
            if (removeFrames(db, projectId, framesArray, false)) {
                //Shift frames to free the target positions
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+" + frameCount + " WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + toPosition);

                for (int i = 0; i < frameCount; ++i) {
                    // The i-th entry lands at toPosition+i whatever its key.
                    db.execSQL("UPDATE framesTable SET frameNumber=" + (i + toPosition) + ",removedState=0 WHERE _id=" + framesArray.valueAt(i).longValue());
                }

                db.setTransactionSuccessful();
                moved = true;
            }
        }finally {
            db.endTransaction();
        }
        return moved;
    }

    /**
     * Rewrites the project's live frames to 0..n-1 in their current order; it always returns true,
     * and errors escape as exceptions.
     */
    private static boolean renumberFrames(SQLiteDatabase db, long projectId)
    {
        int floor = 0;
        long frameId = -1;
        db.beginTransaction();
        try{
            // Ordering by the old frameNumber keeps relative order while gaps are closed.
            String q = "SELECT _id FROM framesTable WHERE projectId=" + projectId + " AND removedState=0 ORDER BY frameNumber";
            Cursor c = db.rawQuery(q, null);
            while(c.moveToNext())
            {
                frameId = c.getLong(0);
                db.execSQL("UPDATE framesTable SET frameNumber=" + floor + " WHERE _id=" + frameId);
                ++floor;
            }
            c.close();
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        return true;
    }

    public static int deleteProjectFrames(SQLiteDatabase db, long projectId)
    {
        return db.delete("framesTable","projectId="+projectId,null);
    }

    //Removed functions ....................................................................................................

    public static int restoreRemovedFrames(SQLiteDatabase db, long projectId)
    {
        // Removed rows come in ascending saved position, so earlier restores are already in place
        // when later ones shift the live rows.
        Cursor cursor = queryRemovedFrames(db,"_id,frameNumber",projectId);
        // The count is read before the loop and returned as the number restored.
        int restoredFrames = cursor.getCount();

        db.beginTransaction();
        try {
            long frameId = 0;
            int frameNumber = 0;
            while (cursor.moveToNext()) {
                frameId = cursor.getLong(0);
                frameNumber = cursor.getInt(1);

                //Shift previous frames to reocuppy frameNumber position
                db.execSQL("UPDATE framesTable SET frameNumber=frameNumber+1"
                        + " WHERE projectId=" + projectId + " AND removedState=0 AND frameNumber>=" + frameNumber);
                //Set removedstate
                db.execSQL("UPDATE framesTable SET removedState=0 WHERE _id=" + frameId);
            }

            // Commits with no success check; a failed statement throws out of the method instead.
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        // The cursor is only read inside the loop, so closing it after the transaction is fine.
        cursor.close();
        return restoredFrames;
    }

    public static Cursor queryRemovedFrames(SQLiteDatabase db, String columns, long projectId)
    {
        StringBuilder sqlBuilder = new StringBuilder();
        if (StringUtils.isBlank(columns))
            sqlBuilder.append("SELECT * ");
        else
            sqlBuilder.append("SELECT " + columns + " ");
        sqlBuilder.append(" FROM framesTable");
        // Same shape as queryFrames, but selects only soft-removed rows.
        sqlBuilder.append(" WHERE projectId=" + projectId + " AND removedState=1");
        sqlBuilder.append(" ORDER BY frameNumber");

        Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
        return cursor;
    }

    public static int deleteRemovedFrames(SQLiteDatabase db, long projectId)
    {
        // Permanently deletes soft-removed rows, after which restoreRemovedFrames has nothing to
        // bring back.
        return db.delete("framesTable","projectId="+projectId+" AND removedState=1",null);
    }

}
