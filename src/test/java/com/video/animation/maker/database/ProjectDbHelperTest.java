/*
 * Builds by hand a version 3 database with the older projects and frames schema, holding one
 * project and one frame whose canvas is a 40x30 PNG. Opening it through ProjectDbHelper runs the
 * upgrade, and the test checks that the name is copied, the canvas size is taken from the frame
 * image, the layers state names a layer, and the frame image has been written as a file under that
 * layer's folder.
 */
package com.video.animation.maker.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import com.video.animation.maker.project.FileManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectDbHelperTest {

    @Test
    public void versionThreeProjectUpgradesWithItsFrameImageAndCanvasSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream canvas = new ByteArrayOutputStream();
        // A 40x30 image: the old row stores only an aspect ratio of 1.33, so 40 and 30 can come
        // only from this image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, canvas);

        // Must be the file ProjectDbHelper opens so that its upgrade runs on this data.
        SQLiteDatabase old = context.openOrCreateDatabase("Flipbook.db", 0, null);
        old.execSQL("CREATE TABLE projectsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, projectName TEXT,"
                + " aspectRatio FLOAT, frameRate INTEGER, bg BLOB, bgThumbnail BLOB,"
                + " dateCreated FLOAT DEFAULT 0, dateModified FLOAT DEFAULT 0)");
        old.execSQL("CREATE TABLE framesTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, projectId INTEGER,"
                + " frameNumber INTEGER, canvas BLOB, canvasThumbnail BLOB, dateCreated FLOAT DEFAULT 0)");
        old.execSQL("INSERT INTO projectsTable (projectName, aspectRatio, frameRate) VALUES ('Old', 1.33, 12)");
        old.execSQL("INSERT INTO framesTable (projectId, frameNumber, canvas) VALUES (1, 0, ?)",
                new Object[] {canvas.toByteArray()});
        // With version 3 stored, SQLiteOpenHelper calls onUpgrade from 3 when the helper opens the
        // file.
        old.setVersion(3);
        old.close();

        SQLiteDatabase db = new ProjectDbHelper(context).getWritableDatabase();
        Cursor project = db.rawQuery("SELECT name, canvasWidth, canvasHeight, layersState FROM projectsTable", null);
        assertTrue(project.moveToFirst());
        assertEquals("Old", project.getString(0));
        assertEquals(40, project.getInt(1));
        assertEquals(30, project.getInt(2));
        long layerId = new JSONArray(project.getString(3)).getJSONObject(0).getLong("id");
        project.close();
        // Project 1 and frame 1 are the first AUTOINCREMENT rows inserted above.
        assertTrue(new File(FileManager.getProjectsDir(context), "p1/l" + layerId + "/1.png").exists());
        db.close();
    }
}
