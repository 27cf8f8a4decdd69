/*
 * Holds one project's stored row as mutable public fields and moves it between a database cursor,
 * ContentValues and other records. A record is built empty, copied from another record, or read
 * from a cursor by column position, and putValues writes it back by column name. The cursor
 * constructor and putValues must agree with the table layout, since one relies on indexes and the
 * other on names.
 */
package com.video.animation.maker.database.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Holds the stored data of a project.
 */
public class ProjectRecord {

    public long projectId;
    public String name;
    public int canvasWidth;
    public int canvasHeight;
    public int fps;
    public String toolsState;
    public String layersState;
    public String tracksState;
    public String backgroundData;
    public String backgroundType;

    public ProjectRecord() {
    }

    public ProjectRecord(ProjectRecord other) {
        copyFrom(other);
    }

    /**
     * Reads columns 0 to 9 by position, so the cursor's projection must list id, name, width,
     * height, fps, the three state strings, background data and background type in exactly this
     * order.
     */
    public ProjectRecord(Cursor c) {
        projectId = c.getLong(0);
        name = c.getString(1);
        canvasWidth = c.getInt(2);
        canvasHeight = c.getInt(3);
        fps = c.getInt(4);
        toolsState = c.getString(5);
        layersState = c.getString(6);
        tracksState = c.getString(7);
        backgroundData = c.getString(8);
        backgroundType = c.getString(9);
    }

    /**
     * Float division: 1920 by 1080 gives about 1.78, and a zero height yields Infinity or NaN
     * rather than an exception.
     */
    public float getAspectRatio() {
        return (float) canvasWidth / (float) canvasHeight;
    }

    /**
     * Leaves projectId out, so the id is never written; null background fields are stored as empty
     * strings, while other null strings are passed through as null.
     */
    public void putValues(ContentValues values) {
        values.put("name", name);
        values.put("canvasWidth", canvasWidth);
        values.put("canvasHeight", canvasHeight);
        values.put("fps", fps);
        values.put("toolsState", toolsState);
        values.put("layersState", layersState);
        values.put("tracksState", tracksState);
        values.put("backgroundData", backgroundData == null ? "" : backgroundData);
        values.put("backgroundType", backgroundType == null ? "" : backgroundType);
    }

    /**
     * Copies every field, with strings copied by reference.
     */
    public void copyFrom(ProjectRecord o) {
        projectId = o.projectId;
        name = o.name;
        canvasWidth = o.canvasWidth;
        canvasHeight = o.canvasHeight;
        fps = o.fps;
        toolsState = o.toolsState;
        layersState = o.layersState;
        tracksState = o.tracksState;
        backgroundData = o.backgroundData;
        backgroundType = o.backgroundType;
    }

    @Override
    public String toString() {
        return "id=" + projectId
                + " name=" + name
                + " canvasWidth=" + canvasWidth
                + " canvasHeight=" + canvasHeight
                + " fps=" + fps
                + " bgData=" + backgroundData
                + " bgType=" + backgroundType;
    }

}
