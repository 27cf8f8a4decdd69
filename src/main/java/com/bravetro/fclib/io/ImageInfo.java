package com.bravetro.fclib.io;

/**
 * Plain data holder passed to FramesManager.loadImages, one per image to merge.
 */
public class ImageInfo {
    public long frameId;
    public int layerId;
    public float opacity;

    public ImageInfo() {
    }

    public ImageInfo(long frameId, int layerId, float opacity) {
        this.frameId = frameId;
        this.layerId = layerId;
        this.opacity = opacity;
    }
}
