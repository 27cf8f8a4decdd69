/*
 * Exports one two-frame project as a GIF, an MP4 and a zip of PNGs, and inspects each output file.
 * It then checks that hiding every layer ends the export with the no-visible-layers error. Frames
 * feeds the fixed ids 3 and 7 to the exporter. The export helper builds a 64x36, 8 fps job, starts
 * it, and blocks on a latch until the listener reports the end status and message. gifFrameCount
 * walks the GIF blocks to count the image descriptors.
 */
package com.bravetro.fclib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.layers.LayersManager;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final long[] FRAME_IDS = {3, 7};

    private static final class Frames extends FramesCursor {
        private int position = -1;

        @Override public void close() { }
        @Override public int count() { return FRAME_IDS.length; }
        @Override public boolean moveToFirst() { return moveToPosition(0); }
        @Override public boolean moveToNext() { return moveToPosition(position + 1); }
        /**
         * Only the upper bound is checked, so a move past the last id returns false and iteration
         * stops there.
         */
        @Override public boolean moveToPosition(int p) { position = p; return p < FRAME_IDS.length; }
        @Override public long getFrameId() { return FRAME_IDS[position]; }
    }

    /** Exports the two-frame project and returns the end status and output path. */
    private String[] export(File project, String layersState, int format) throws Exception {
        ProjectExport.Builder builder = new ProjectExport.Builder();
        builder.setProjectRoot(project.getAbsolutePath());
        builder.setOutput(folder.getRoot().getAbsolutePath(), "movie", format);
        builder.setOutputSize(64, 36);
        builder.setWatermarkEnabled(true);
        builder.setFps(8);
        builder.setLayersState(layersState);
        builder.setFramesCursor(new Frames());
        // The listener may run on another thread, so it fills this final array and the latch
        // signals when both values are set.
        final String[] end = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        ProjectExport export = builder.build();
        export.setExportListener(new ProjectExport.ExportListener() {
            @Override public void onExportStart() { }
            @Override public void onExportProgress(int progress) { }
            @Override public void onExportEnd(int statusCode, String msg) {
                end[0] = String.valueOf(statusCode);
                end[1] = msg;
                done.countDown();
            }
        });
        assertTrue(export.startExport());
        // A timeout after 60 seconds fails the test instead of letting it hang.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return end;
    }

    private static int gifFrameCount(File file) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // Skips the 6-byte signature and the 2-byte width and height to reach the screen
        // descriptor's packed flags.
        in.skipBytes(10);
        int flags = in.readUnsignedByte();
        in.skipBytes(2);
        if ((flags & 0x80) != 0) {
            // A color table has 2^(n+1) three-byte entries, where n is the low three flag bits;
            // for n = 7 that is 3 << 8 = 768 bytes.
            in.skipBytes(3 << ((flags & 7) + 1));
        }
        int frames = 0;
        // 0x3B ends the file and 0x2C starts an image; any other byte here is taken as an
        // extension introducer.
        for (int block; (block = in.readUnsignedByte()) != 0x3B; ) {
            if (block == 0x2C) {
                frames++;
                // Skips the image's left, top, width and height, two bytes each, to reach its own
                // packed flags.
                in.skipBytes(8);
                int local = in.readUnsignedByte();
                if ((local & 0x80) != 0) {
                    in.skipBytes(3 << ((local & 7) + 1));
                }
            }
            in.skipBytes(1);  // extension label or LZW code size
            // Data sub-blocks follow, each prefixed by its length, until a zero length ends the
            // block.
            for (int size; (size = in.readUnsignedByte()) != 0; ) {
                in.skipBytes(size);
            }
        }
        in.close();
        return frames;
    }

    @Test
    public void twoFrameProjectExportsToGifMp4AndZip() throws Exception {
        File project = folder.newFolder("p1");
        LayersManager layers = new LayersManager();
        layers.loadState(null);
        layers.addLayer("Top", true, false, 1f);
        FramesManager frames = new FramesManager();
        frames.setProjectPath(project.getAbsolutePath());
        Bitmap image = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        for (long frameId : FRAME_IDS) {
            // Frame 3 is red and frame 7 is blue, so the first exported frame should be red.
            image.eraseColor(frameId == 3 ? Color.RED : Color.BLUE);
            assertTrue(frames.saveFrameLayer(frameId, layers.getLayerId(1), image));
        }
        // The same saved state drives all three exports, and only the output format changes.
        String state = layers.saveState();

        String[] gif = export(project, state, ProjectExport.OUTPUT_FORMAT_GIF);
        assertEquals("0", gif[0]);
        assertTrue(gif[1].endsWith("movie.gif"));
        assertEquals(2, gifFrameCount(new File(gif[1])));
        // The 32x18 source frames come out at the 64-pixel output width set on the builder.
        assertEquals(64, BitmapFactory.decodeFile(gif[1]).getWidth());

        String[] mp4 = export(project, state, ProjectExport.OUTPUT_FORMAT_MP4);
        assertEquals("0", mp4[0]);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(mp4[1])));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(2, meta.getTotalFrames());
        assertEquals(64, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(36, meta.getVideoCodecMeta().getSize().getHeight());

        String[] zip = export(project, state, ProjectExport.OUTPUT_FORMAT_PNG_SEQ);
        assertEquals("0", zip[0]);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip[1]));
        int count = 0;
        Bitmap first = null;
        // count goes up once per entry, but only the first entry is decoded into a bitmap.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; count++) {
            if (first == null) {
                first = BitmapFactory.decodeStream(in);
            }
        }
        in.close();
        assertEquals(2, count);
        assertEquals(36, first.getHeight());
        // Pixel (32, 10) lies in the middle of the 64x36 frame, inside the scaled-up red image.
        assertEquals(Color.RED, first.getPixel(32, 10));

        layers.setLayerVisible(layers.getLayerId(0), false);
        layers.setLayerVisible(layers.getLayerId(1), false);
        // The export still starts, so the failure arrives as the end status reported by the
        // listener.
        assertEquals(String.valueOf(Common.ERROR_NO_VISIBLE_LAYERS),
                export(project, layers.saveState(), ProjectExport.OUTPUT_FORMAT_GIF)[0]);
    }
}
