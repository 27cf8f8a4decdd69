package com.video.animation.maker.project;

import android.graphics.Bitmap;
import android.net.Uri;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;

import java.io.IOException;
import java.util.Arrays;

public class FrameImageLoader implements com.nostra13.universalimageloader.core.decode.ImageDecoder {
    private static FrameImageLoader instance = new FrameImageLoader();

    public static final class LoaderParams {
        public FramesManager framesManager;
        /**
         * decode sets the bitmap height to width / scale, so scale is width over height. A value
         * of 1.5 gives a 3:2 frame.
         */
        public float scale;

        public static LoaderParams create(FramesManager framesManager, float scale) {
            return new LoaderParams(framesManager, scale);
        }

        private LoaderParams(FramesManager framesManager, float scale) {
            this.framesManager = framesManager;
            this.scale = scale;
        }
    }

    public static String buildLayersUri(long frameId, int[] layerIds, boolean includeBackground) {
        StringBuilder newUri = null;
        if (includeBackground || !(layerIds == null || layerIds.length <= 0)) {
            newUri = new StringBuilder();
            newUri.append("file://local?frameId=" + frameId + "&layerIds=");
            if (includeBackground) {
                newUri.append("-1");
            }
            if (layerIds != null && layerIds.length > 0) {
                if (includeBackground) {
                    newUri.append(",");
                }
                // Arrays.toString gives "[2, 3]", and removing the brackets and spaces leaves
                // "2,3".
                newUri.append(Arrays.toString(layerIds).replace("[", "").replace("]", "").replace(" ", ""));
            }
        }
        return newUri == null ? null : newUri.toString();
    }

    public static String buildLayerUri(long frameId, int layerId, boolean includeBackground) {
        return "file://local?frameId=" + frameId + "&layerIds=" + (includeBackground ? "-1," : "") + layerId;
    }

    public static FrameImageLoader getInstance() {
        return instance;
    }

    @Override
    public Bitmap decode(com.nostra13.universalimageloader.core.decode.ImageDecodingInfo imageRequest) throws IOException {
        int width;
        // The request's extra must be a LoaderParams, or this cast throws ClassCastException.
        LoaderParams params = (LoaderParams) imageRequest.getExtraForDownloader();
        Uri uri = Uri.parse(imageRequest.getImageUri());
        int requestedWidth = imageRequest.getTargetSize().getWidth();
        // The decoded width is capped at 550 pixels.
        if (550 >= requestedWidth) {
            width = requestedWidth;
        } else {
            width = 550;
        }
        // For example, a requested width of 800 and a scale of 1.5 give a width of 550 and a
        // height of round(366.67) = 367.
        Bitmap result = Bitmap.createBitmap(width, Math.round(width / params.scale), Bitmap.Config.ARGB_8888);
        // The URI must carry both parameters written by the build methods. A missing or
        // non-numeric value makes decode throw instead of returning a bitmap.
        long frameId = Long.parseLong(uri.getQueryParameter("frameId"));
        String[] layerIdsRaw = uri.getQueryParameter("layerIds").split(",");
        ImageInfo[] imageInfos = new ImageInfo[layerIdsRaw.length];
        for (int i = 0; i < layerIdsRaw.length; i++) {
            // Each id, including -1 for the background, becomes an ImageInfo for the same frame
            // with factor 1.0, kept in URI order.
            imageInfos[i] = new ImageInfo(frameId, Integer.parseInt(layerIdsRaw[i]), 1.0f);
        }
        // The layers are drawn into the blank ARGB bitmap made above, which is then returned.
        params.framesManager.loadImages(imageInfos, result, true);
        return result;
    }
}
