package com.bravetro.fclib.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.Config;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Video, GIF, PNG-sequence or backup export driven by a native object. Native code reports
 * progress back through the native_call_* methods.
 */
public class ProjectExport {
    public static final int OUTPUT_FORMAT_MP4 = 0x00;
    public static final int OUTPUT_FORMAT_GIF = 0x01;
    public static final int OUTPUT_FORMAT_PNG_SEQ = 0x02;
    public static final int OUTPUT_FORMAT_BACKUP = 0x03;

    /**
     * These are bit flags meant to be combined, for example GRAVITY_LEFT | GRAVITY_BOTTOM = 1 | 8
     * = 9.
     */
    public static final int GRAVITY_LEFT = 1;
    public static final int GRAVITY_TOP = 2;
    public static final int GRAVITY_RIGHT = 4;
    public static final int GRAVITY_BOTTOM = 8;

    private ExportListener mExportListener;

    /**
     * Native export object. It is never zero after construction, because the constructor throws on
     * 0.
     */
    private long mNativeObj;

    public interface ExportListener {
        void onExportStart();

        /**
         * Export progress notification
         * @param progress Value from 0 - 100 where 100 means done exporting.
         */
        void onExportProgress(int progress);

        void onExportEnd(int statusCode, String msg);
    }

    /**
     * Mutable settings holder. Its public fields are read only once, when build() runs. Changing
     * them afterwards does not affect an export that was already built.
     */
    public static class Builder {
        public String videoEncodePreset = "medium";
        public String videoEncodeTune = "animation";
        public String projectRoot;
        public String outputDir;
        public String outputFilename;
        public int outputFormat;
        public int outputWidth;
        public int outputHeight;
        public boolean backgroundDisabled;
        public boolean watermarkEnabled;
        public int watermarkGravity = GRAVITY_LEFT | GRAVITY_BOTTOM;
        /**
         * Declared final so the RectF itself is never replaced. setWatermarkPosition updates it in
         * place with set().
         */
        public final RectF watermarkPadding = new RectF(0.05f, 0.0f, 0.0f, 0.047f);
        public String title;
        public int fps;
        public String layersState;
        public String multitrackState;
        public FramesCursor framesCursor;

        /**
         * Set the video encode preset
         * @param videoEncodePreset video encode preset
         */
        public void setVideoEncodePreset(String videoEncodePreset) {
            this.videoEncodePreset = videoEncodePreset;
        }

        /**
         * Set the video encode tune
         * @param videoEncodeTune video encode tune
         */
        public void setVideoEncodeTune(String videoEncodeTune) {
            this.videoEncodeTune = videoEncodeTune;
        }

        /**
         * Set the project root directory
         * @param projectRoot project root path
         */
        public void setProjectRoot(String projectRoot) {
            this.projectRoot = projectRoot;
        }

        /**
         * Set output settings
         * @param outputDir file output dir
         * @param outputFilename file output name
         * @param outputFormat output file format
         */
        public void setOutput(String outputDir, String outputFilename, int outputFormat) {
            this.outputDir = outputDir;
            this.outputFilename = outputFilename;
            this.outputFormat = outputFormat;
        }

        /**
         * Set output size
         * @param outputWidth output width
         * @param outputHeight output height
         */
        public void setOutputSize(int outputWidth, int outputHeight) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
        }

        public void setBackgroundDisabled(boolean disabled) {
            backgroundDisabled = disabled;
        }

        public void setWatermarkEnabled(boolean enabled) {
            watermarkEnabled = enabled;
        }

        public void setWatermarkPosition(int gravity, final float left,
                                         final float top, final float right,
                                         final float bottom) {
            watermarkGravity = gravity;
            watermarkPadding.set(left, top, right, bottom);
        }

        /**
         * Movie title
         * @param title title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Frames per second
         * @param fps fps
         */
        public void setFps(int fps) {
            this.fps = fps;
        }

        /**
         * Layers Manager state.
         */
        public void setLayersState(String layersState) {
            this.layersState = layersState;
        }

        /**
         * Set Multitrack state.
         */
        public void setMultitrackState(String multitrackState) {
            this.multitrackState = multitrackState;
        }

        /**
         * Set Frames cursor
         */
        public void setFramesCursor(FramesCursor framesCursor) {
            this.framesCursor = framesCursor;
        }

        /**
         * Returns null instead of throwing when the native object cannot be created, so callers
         * must null-check the result.
         */
        public ProjectExport build() {
            ProjectExport projectExport = null;
            try {
                projectExport = new ProjectExport(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            return projectExport;
        }
    }

    /**
     * The order matters here. Every builder field is copied into a fresh native builder first, and
     * only then is the export object created from it. Fields left unset go across as null, 0 or
     * false.
     */
    private ProjectExport(final Builder builder) throws InstantiationException {
        // Convert Builder to native builder
        long nativeBuilder = native_builder_newBuilder();
        native_builder_setVideoEncodePreset(nativeBuilder, builder.videoEncodePreset);
        native_builder_setVideoEncodeTune(nativeBuilder, builder.videoEncodeTune);
        native_builder_setProjectRoot(nativeBuilder, builder.projectRoot);
        native_builder_setOutput(nativeBuilder, builder.outputDir, builder.outputFilename, builder.outputFormat);
        native_builder_setOutputSize(nativeBuilder, builder.outputWidth, builder.outputHeight);
        native_builder_setBackgroundDisabled(nativeBuilder, builder.backgroundDisabled);
        // The gravity and padding are always sent, even when the watermark is disabled.
        native_builder_setWatermarkEnabled(nativeBuilder, builder.watermarkEnabled, builder.watermarkGravity,
                builder.watermarkPadding.left, builder.watermarkPadding.top, builder.watermarkPadding.right, builder.watermarkPadding.bottom);
        native_builder_setTitle(nativeBuilder, builder.title);
        native_builder_setFps(nativeBuilder, builder.fps);
        native_builder_setLayersState(nativeBuilder, builder.layersState);
        native_builder_setMultitrackState(nativeBuilder, builder.multitrackState);
        native_builder_setFramesCursor(nativeBuilder, builder.framesCursor);

        // Create ProjectExport native object
        mNativeObj = native_newProjectExport(nativeBuilder);
        // A zero pointer means native creation failed. Throwing here stops a ProjectExport from
        // ever holding a null native object.
        if (0 == mNativeObj) {
            throw new InstantiationException("Failed to create native object!");
        }
    }

    public void setExportListener(ExportListener exportListener) {
        mExportListener = exportListener;
    }

    public boolean isRunning() {
        return native_isRunning(mNativeObj);
    }

    public boolean startExport() {
        return native_startExport(mNativeObj);
    }

    public void stopExport() {
        native_stopExport(mNativeObj);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // No ownership flag and no zeroing here. The native object is always created by the
            // constructor, so it is freed exactly once, at collection.
            finalizer(mNativeObj);
        } finally {
            super.finalize();
        }
    }

    /* Callback from native  */
    private void native_call_onExportStart() {
        if (null != mExportListener)
            mExportListener.onExportStart();
    }

    private void native_call_onExportProgress(int progress) {
        if (null != mExportListener)
            mExportListener.onExportProgress(progress);
    }

    private void native_call_onExportEnd(int statusCode, String msg) {
        if (null != mExportListener)
            mExportListener.onExportEnd(statusCode, msg);
    }

    /**
     * The native_* handles key Java state objects: a Builder while the settings are copied in, an
     * Export from native_newProjectExport on.
     */
    private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
    private static long sLastHandle;

    private static synchronized long register(Object object) {
        sObjects.put(++sLastHandle, object);
        return sLastHandle;
    }

    private static synchronized Object lookup(long nativePtr) {
        return sObjects.get(nativePtr);
    }

    private static synchronized Object unregister(long nativePtr) {
        return sObjects.remove(nativePtr);
    }

    private static boolean native_isRunning(long nativePtr) {
        Export export = (Export) lookup(nativePtr);
        return null != export && export.running;
    }

    private static boolean native_startExport(long nativePtr) {
        Export export = (Export) lookup(nativePtr);
        if (null == export || null != export.thread) {
            return false;
        }
        export.running = true;
        export.thread = new Thread(export, "ProjectExport");
        export.thread.start();
        return true;
    }

    private static void native_stopExport(long nativePtr) {
        Export export = (Export) lookup(nativePtr);
        if (null != export) {
            export.canceled = true;
        }
    }

    private static void finalizer(long nativePtr) {
        unregister(nativePtr);
    }

    /**
     * The export takes over the builder's settings; the builder handle is freed here.
     */
    private long native_newProjectExport(long nativeBuilder) {
        Builder builder = (Builder) unregister(nativeBuilder);
        return null == builder ? 0 : register(new Export(this, builder));
    }

    private static long native_builder_newBuilder() {
        return register(new Builder());
    }

    private static void native_builder_setVideoEncodePreset(long nativePtr, String videoEncodePreset) {
        ((Builder) lookup(nativePtr)).setVideoEncodePreset(videoEncodePreset);
    }

    private static void native_builder_setVideoEncodeTune(long nativePtr, String videoEncodeTune) {
        ((Builder) lookup(nativePtr)).setVideoEncodeTune(videoEncodeTune);
    }

    private static void native_builder_setProjectRoot(long nativePtr, String projectRoot) {
        ((Builder) lookup(nativePtr)).setProjectRoot(projectRoot);
    }

    private static void native_builder_setOutput(long nativePtr, String outputDir,
                                                 String outputFilename, int outputFormat) {
        ((Builder) lookup(nativePtr)).setOutput(outputDir, outputFilename, outputFormat);
    }

    private static void native_builder_setOutputSize(long nativePtr, int outputWidth,
                                                      int outputHeight) {
        ((Builder) lookup(nativePtr)).setOutputSize(outputWidth, outputHeight);
    }

    private static void native_builder_setBackgroundDisabled(long nativeBuilder, boolean disabled) {
        ((Builder) lookup(nativeBuilder)).setBackgroundDisabled(disabled);
    }

    private static void native_builder_setWatermarkEnabled(long nativeBuilder, boolean enabled,
                                                                  int watermarkGravity,
                                                                  final float left, final float top,
                                                                  final float right, final float bottom) {
        Builder builder = (Builder) lookup(nativeBuilder);
        builder.setWatermarkEnabled(enabled);
        builder.setWatermarkPosition(watermarkGravity, left, top, right, bottom);
    }

    private static void native_builder_setTitle(long nativePtr, String title) {
        ((Builder) lookup(nativePtr)).setTitle(title);
    }

    private static void native_builder_setFps(long nativePtr, int fps) {
        ((Builder) lookup(nativePtr)).setFps(fps);
    }

    private static void native_builder_setLayersState(long nativePtr, String layersState) {
        ((Builder) lookup(nativePtr)).setLayersState(layersState);
    }

    private static void native_builder_setMultitrackState(long nativePtr, String multitrackState) {
        ((Builder) lookup(nativePtr)).setMultitrackState(multitrackState);
    }

    private static void native_builder_setFramesCursor(long nativePtr, FramesCursor framesCursor) {
        ((Builder) lookup(nativePtr)).setFramesCursor(framesCursor);
    }

    /**
     * One export, run on its own thread: each frame of the cursor is drawn (background, the
     * visible layers at their opacity, the watermark) at the output size and encoded to
     * {@code <outputDir>/<outputFilename>.mp4|.gif|.zip}.
     */
    private static class Export implements Runnable {
        private static final String WATERMARK_ASSET = "watermark.png";

        private final ProjectExport owner;
        private final Builder settings;
        private Thread thread;
        private volatile boolean running;
        private volatile boolean canceled;

        Export(ProjectExport owner, Builder settings) {
            this.owner = owner;
            this.settings = settings;
        }

        @Override
        public void run() {
            String[] extensions = {".mp4", ".gif", ".zip"};
            int format = settings.outputFormat;
            File output = new File(settings.outputDir, settings.outputFilename
                    + (format >= OUTPUT_FORMAT_MP4 && format <= OUTPUT_FORMAT_PNG_SEQ ? extensions[format] : ""));
            owner.native_call_onExportStart();
            int status;
            try {
                status = export(output);
            } finally {
                if (null != settings.framesCursor) {
                    settings.framesCursor.close();
                }
                running = false;
                // An ended export holds nothing: its handle goes, so the owner can be collected
                synchronized (ProjectExport.class) {
                    sObjects.values().remove(this);
                }
            }
            if (Common.ERROR_NO_ERROR != status) {
                output.delete();
            }
            owner.native_call_onExportEnd(status, output.getAbsolutePath());
        }

        private int export(File output) {
            int format = settings.outputFormat;
            int width = settings.outputWidth;
            int height = settings.outputHeight;
            if (OUTPUT_FORMAT_MP4 == format) {
                // H.264 takes even sizes only
                width &= ~1;
                height &= ~1;
            }
            if (width <= 0 || height <= 0) {
                return Common.ERROR_RENDER_INVALID_DIMEN;
            }
            if (format < OUTPUT_FORMAT_MP4 || format > OUTPUT_FORMAT_PNG_SEQ || settings.fps <= 0) {
                return Common.ERROR_INVALID_PARAMS;
            }
            FramesCursor frames = settings.framesCursor;
            int count = null == frames ? 0 : frames.count();
            if (count <= 0) {
                return Common.ERROR_NO_FRAMES_AVAILABLE;
            }
            LayersManager layersManager = new LayersManager();
            layersManager.loadState(settings.layersState);
            List<Layer> layers = layersManager.getVisibleLayers();
            if (layers.isEmpty()) {
                return Common.ERROR_NO_VISIBLE_LAYERS;
            }

            Bitmap background = settings.backgroundDisabled ? null
                    : BitmapFactory.decodeFile(new File(settings.projectRoot, "bg.png").getPath());
            Bitmap watermark = null;
            Rect watermarkRect = null;
            if (settings.watermarkEnabled) {
                try {
                    InputStream in = Config.getAssets().open(WATERMARK_ASSET);
                    watermark = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    watermark = null;
                }
                if (null == watermark) {
                    return Common.ERROR_LOAD_WATERMARK_FAILED;
                }
                // A quarter of the output width, placed by gravity and padding (fractions of the output size)
                int w = width / 4;
                int h = w * watermark.getHeight() / watermark.getWidth();
                RectF padding = settings.watermarkPadding;
                int gravity = settings.watermarkGravity;
                int x = 0 != (gravity & GRAVITY_RIGHT) ? width - w - (int) (padding.right * width) : (int) (padding.left * width);
                int y = 0 != (gravity & GRAVITY_TOP) ? (int) (padding.top * height) : height - h - (int) (padding.bottom * height);
                watermarkRect = new Rect(x, y, x + w, y + h);
            }

            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect frameRect = new Rect(0, 0, width, height);
            int[] pixels = new int[width * height];

            FileChannelWrapper channel = null;
            OutputStream stream = null;
            SequenceEncoder videoEncoder = null;
            Picture picture = null;
            GifEncoder gifEncoder = null;
            ImageOptions gifOptions = null;
            ZipOutputStream zip = null;
            try {
                try {
                    if (OUTPUT_FORMAT_MP4 == format) {
                        channel = NIOUtils.writableChannel(output);
                        videoEncoder = new SequenceEncoder(channel, Rational.R(settings.fps, 1), Format.MOV, Codec.H264, null);
                        picture = Picture.create(width, height, ColorSpace.RGB);
                    } else {
                        stream = new BufferedOutputStream(new FileOutputStream(output));
                        if (OUTPUT_FORMAT_GIF == format) {
                            gifEncoder = new GifEncoder(stream, width, height, 0);
                            gifOptions = new ImageOptions().setDelay(1000 / settings.fps, TimeUnit.MILLISECONDS);
                        } else {
                            zip = new ZipOutputStream(stream);
                        }
                    }
                } catch (IOException e) {
                    return Common.ERROR_OPEN_OUTPUT_FILE_FAILED;
                }

                int number = 0;
                for (boolean more = frames.moveToFirst(); more; more = frames.moveToNext()) {
                    if (canceled) {
                        return Common.ERROR_USER_CANCELED;
                    }
                    long frameId = frames.getFrameId();
                    frame.eraseColor(settings.backgroundDisabled ? Color.TRANSPARENT : Color.WHITE);
                    if (null != background) {
                        paint.setAlpha(255);
                        canvas.drawBitmap(background, null, frameRect, paint);
                    }
                    for (Layer layer : layers) {
                        Bitmap image = BitmapFactory.decodeFile(
                                new File(settings.projectRoot, "l" + layer.id + "/" + frameId + ".png").getPath());
                        if (null != image) {
                            paint.setAlpha(Math.round(layer.opacity * 255));
                            canvas.drawBitmap(image, null, frameRect, paint);
                            image.recycle();
                        }
                    }
                    if (null != watermark) {
                        paint.setAlpha(255);
                        canvas.drawBitmap(watermark, null, watermarkRect, paint);
                    }

                    number++;
                    if (null != videoEncoder) {
                        frame.getPixels(pixels, 0, width, 0, 0, width, height);
                        // jcodec keeps RGB samples as signed bytes: value - 128
                        byte[] rgb = picture.getPlaneData(0);
                        for (int i = 0, j = 0; i < pixels.length; i++) {
                            rgb[j++] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
                            rgb[j++] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
                            rgb[j++] = (byte) ((pixels[i] & 0xff) - 128);
                        }
                        videoEncoder.encodeNativeFrame(picture);
                    } else if (null != gifEncoder) {
                        frame.getPixels(pixels, 0, width, 0, 0, width, height);
                        gifEncoder.addImage(pixels, width, gifOptions);
                    } else {
                        zip.putNextEntry(new ZipEntry(String.format(Locale.US, "frame_%04d.png", number)));
                        frame.compress(Bitmap.CompressFormat.PNG, 100, zip);
                        zip.closeEntry();
                    }
                    owner.native_call_onExportProgress(number * 100 / count);
                }

                if (null != videoEncoder) {
                    videoEncoder.finish();
                } else if (null != gifEncoder) {
                    gifEncoder.finishEncoding();
                } else {
                    zip.finish();
                }
                return Common.ERROR_NO_ERROR;
            } catch (IOException e) {
                return Common.ERROR_FILE_WRITE_FAILED;
            } catch (OutOfMemoryError e) {
                return Common.ERROR_OUT_OF_MEM;
            } finally {
                NIOUtils.closeQuietly(channel);
                NIOUtils.closeQuietly(stream);
                frame.recycle();
            }
        }
    }
}
