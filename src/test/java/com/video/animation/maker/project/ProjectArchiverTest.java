/*
 * Writes a version 2 archive by hand and checks that importing and exporting it keep its frames
 * and layers. The meta entry names two layers, one without visible, locked or opacity fields, and
 * declares three frames; image entries are keyed layer/frame, so layer 1 has images for frames 0
 * and 2 but none for frame 1. After import the project has three frames and two visible, unlocked
 * layers; the export must list every image entry, write none for the empty frame, and import again
 * as a new project.
 */
package com.video.animation.maker.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.bravetro.fclib.layers.Layer;
import com.video.animation.maker.App;
import com.video.animation.maker.database.ProjectsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectArchiverTest {

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * 16x9, the same size the meta declares as canvasSize.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The newest project: the one an import just added. */
    private static long lastProjectId() {
        // The highest _id among all projects, or 0 when there are none; this relies on each new
        // project getting a larger id.
        Cursor projects = ProjectsTable.queryProjects(App.getDatabase(), "_id");
        long id = 0;
        while (projects.moveToNext()) {
            id = Math.max(id, projects.getLong(0));
        }
        projects.close();
        return id;
    }

    @Test
    public void versionTwoArchiveWithAnEmptyFrameImportsAndExportsBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File archive = new File(context.getCacheDir(), "in.fc");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        put(zip, "meta", ("{\"version\":2,\"name\":\"Walk\",\"fps\":8,\"canvasSize\":[16,9],\"frameCount\":3,"
                + "\"layers\":[{\"name\":\"Ground\"},{\"name\":\"Ball\",\"visible\":true,\"locked\":false,\"opacity\":1.0}]}").getBytes("UTF-8"));
        put(zip, "0/0", png(Color.GREEN));
        put(zip, "1/0", png(Color.RED));
        put(zip, "1/2", png(Color.BLUE));
        zip.close();

        ProjectArchiver archiver = new ProjectArchiver();
        // 0 is the success result, here and for the export.
        assertEquals(0, archiver.importProjectFile(context, archive));
        assertEquals("Walk", archiver.getProjectName());

        long walk = lastProjectId();
        assertEquals("Walk", ProjectsManager.getProject(walk).name);
        assertEquals(3, ProjectsManager.countFrames(App.getDatabase(), walk));
        List<Layer> layers = ProjectsManager.getLayers(App.getDatabase(), walk);
        assertEquals(2, layers.size());
        for (Layer layer : layers) {
            assertTrue(layer.visible);
            assertFalse(layer.locked);
        }
        // Frame index 2 is the last of the three, the one with the blue image on layer 1.
        long lastFrame = ProjectsManager.getFrameId(App.getDatabase(), walk, 2);
        assertTrue(FileManager.getLayerFile(FileManager.getProjectsDir(context), walk, layers.get(1).id, lastFrame).isFile());

        ProjectArchiver exporter = new ProjectArchiver();
        assertEquals(0, exporter.exportProject(context, walk, context.getCacheDir(), null));
        List<String> entries = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(exporter.getExportFile()));
        // Collects every entry name until getNextEntry returns null at the end of the archive.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            entries.add(entry.getName());
        }
        in.close();
        assertTrue(entries.containsAll(java.util.Arrays.asList("meta", "0/0", "1/0", "1/2")));
        // The frame with no image on layer 1 exports no entry at all.
        assertFalse(entries.contains("1/1"));

        // The exported archive imports again as a second project with the same frames.
        assertEquals(0, new ProjectArchiver().importProjectFile(context, exporter.getExportFile()));
        // lastProjectId now gives the second import, not Walk.
        assertEquals(3, ProjectsManager.countFrames(App.getDatabase(), lastProjectId()));
        assertEquals(2, ProjectsManager.getLayers(App.getDatabase(), lastProjectId()).size());
    }
}
