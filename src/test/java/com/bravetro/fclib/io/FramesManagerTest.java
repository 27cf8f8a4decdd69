/*
 * Runs under Robolectric with native graphics, so real bitmap pixels are written to PNG files and
 * read back. The test saves two 8x8 layers for frame 5 and loads one of them into a smaller
 * bitmap. It then composes a stack of layers with opacity, clones a layer to another frame and
 * loads that frame from explicit paths.
 */
package com.bravetro.fclib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void frameLayersAreWrittenAndComposedBack() {
        File project = folder.getRoot();
        FramesManager frames = new FramesManager();
        frames.setProjectPath(project.getAbsolutePath());
        assertTrue(frames.saveFrameLayer(5, 1, filled(Color.RED)));
        assertTrue(frames.saveFrameLayer(5, 2, filled(Color.BLUE)));
        // The path shows the layout on disk: one folder per layer id, with one PNG per frame id
        // inside it.
        assertTrue(new File(project, "l1/5.png").isFile());

        Bitmap out = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The 8x8 image is loaded into a 4x4 bitmap, and its corner pixel (3, 3) still reads red.
        assertTrue(frames.loadFrameLayer(5, 1, out));
        assertEquals(Color.RED, out.getPixel(3, 3));
        // Frame 6 was never saved, so this load fails.
        assertFalse(frames.loadFrameLayer(6, 1, out));

        // Bottom to top: red, then blue at half opacity; the missing layer is skipped.
        ImageInfo[] images = {new ImageInfo(5, 1, 1f), new ImageInfo(5, 2, 0.5f), new ImageInfo(5, 3, 1f)};
        assertTrue(frames.loadImages(images, out, true));
        int pixel = out.getPixel(1, 1);
        // Blue at 0.5 over opaque red gives about 127 red and 128 blue at full alpha; the delta of
        // 2 allows for rounding.
        assertEquals(255, Color.alpha(pixel));
        assertEquals(127, Color.red(pixel), 2);
        assertEquals(128, Color.blue(pixel), 2);

        assertTrue(frames.cloneFrameLayer(5, 2, 9, 2));
        String[] paths = {project + "/l2/9.png", project + "/l7/9.png"};
        // The l7 path does not exist, yet loadFrame still succeeds and shows the cloned blue
        // layer.
        assertTrue(FramesManager.loadFrame(paths, null, out));
        assertEquals(Color.BLUE, out.getPixel(0, 0));
    }
}
