package com.bravetro.fclib.io;

import android.graphics.RectF;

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

    private static native boolean native_isRunning(long nativePtr);
    private static native boolean native_startExport(long nativePtr);
    private static native void native_stopExport(long nativePtr);
    private static native void finalizer(long nativePtr);
    private native long native_newProjectExport(long nativeBuilder);
    private static native long native_builder_newBuilder();
    private static native void native_builder_setVideoEncodePreset(long nativePtr, String videoEncodePreset);
    private static native void native_builder_setVideoEncodeTune(long nativePtr, String videoEncodeTune);
    private static native void native_builder_setProjectRoot(long nativePtr, String projectRoot);
    private static native void native_builder_setOutput(long nativePtr, String outputDir,
                                                 String outputFilename, int outputFormat);
    private static native void native_builder_setOutputSize(long nativePtr, int outputWidth,
                                                      int outputHeight);
    private static native void native_builder_setBackgroundDisabled(long nativeBuilder, boolean disabled);
    private static native void native_builder_setWatermarkEnabled(long nativeBuilder, boolean enabled,
                                                                  int watermarkGravity,
                                                                  final float left, final float top,
                                                                  final float right, final float bottom);
    private static native void native_builder_setTitle(long nativePtr, String title);
    private static native void native_builder_setFps(long nativePtr, int fps);
    private static native void native_builder_setLayersState(long nativePtr, String layersState);
    private static native void native_builder_setMultitrackState(long nativePtr, String multitrackState);
    private static native void native_builder_setFramesCursor(long nativePtr, FramesCursor framesCursor);
}
