package com.video.animation.maker.canvas.helper;

import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.layers.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks which frame, position, layers and onion frames the canvas shows, and keeps dirty and stale
 * flags so that image lists are rebuilt only after one of these inputs changes.
 */
public class CanvasState
{
    // Slot 0 holds the main images (blending and current frame layers),
    // slot 1 holds the overlay images
    private ImageInfo[][] imageInfos;

    private boolean previewDirty;
    private boolean mainDirty;
    private boolean frameChanged;

    private List<Layer> staticLayers;
    private List<Layer> interpolatedLayers;
    private List<Layer> overlayLayers;

    private final ArrayList<Long> framesBefore;
    private final ArrayList<Long> framesAfter;

    private float[] alphasAfter;
    private float[] alphasBefore;

    private boolean onionEnabled;

    // Frame position
    private long frameId;
    private int frameNumber;
    private int layerId;
    private int layerPosition;
    private boolean layerVisible;

    private boolean mainStale;
    private boolean overlayStale;

    /**
     * Returns null until both frameId and layerId are positive, so a new state (both -1) has no cache
     * key.
     */
    public String buildCacheKey()
    {
        if(0 >= frameId || 0 >= layerId)
        {
            return null;
        }

        return frameId + "_" + layerId;
    }

    public CanvasState()
    {
        imageInfos = new ImageInfo[3][];

        frameId = -1;
        frameNumber = -1;
        layerId = -1;
        layerPosition = 0;

        framesBefore = new ArrayList<>();
        framesAfter = new ArrayList<>();
    }

    /**
     * Returns true only when the frame id differs. A change of frame number alone is stored but
     * marks nothing dirty and returns false.
     */
    public boolean setFrame(long frameId, int frameNumber)
    {
        boolean changed;

        if(this.frameId != frameId)
        {
            changed = true;

            this.frameId = frameId;
            this.frameNumber = frameNumber;

            frameChanged = true;
            mainDirty = true;
            previewDirty = true;
            mainStale = true;
            overlayStale = true;
        }
        else
        {
            changed = false;

            if(this.frameNumber != frameNumber)
            {
                this.frameNumber = frameNumber;
            }
        }

        return changed;
    }

    /**
     * Marks only frameChanged. Main and preview images stay valid because the position does not
     * enter buildMainImages.
     */
    public boolean setLayer(int layerId, int layerPosition, boolean layerVisible)
    {
        boolean changed = true;

        if(layerId != this.layerId || layerPosition != this.layerPosition || layerVisible != this.layerVisible)
        {
            this.layerId = layerId;
            this.layerPosition = layerPosition;
            this.layerVisible = layerVisible;

            frameChanged = true;
        }
        else
        {
            changed = false;
        }

        return changed;
    }

    public void invalidateMain()
    {
        mainDirty = true;
    }

    public void invalidate()
    {
        mainDirty = true;
        previewDirty = true;
        frameChanged = true;
    }

    /**
     * Lists are kept by reference and never compared, so every call marks all outputs dirty and
     * stale.
     */
    public boolean setLayers(List<Layer> interpolated, List<Layer> statics, List<Layer> overlays)
    {
        interpolatedLayers = interpolated;
        staticLayers = statics;
        overlayLayers = overlays;

        mainDirty = true;
        previewDirty = true;
        mainStale = true;
        overlayStale = true;

        return true;
    }

    public boolean setOnionEnabled(boolean onionEnabled)
    {
        boolean changed = true;

        if(this.onionEnabled != onionEnabled)
        {
            this.onionEnabled = onionEnabled;

            mainDirty = true;
            mainStale = true;
        }
        else
        {
            changed = false;
        }

        return changed;
    }

    /**
     * Onion frame ids are copied into owned lists, and null counts the same as empty. Both range arrays
     * are kept by reference, so an array edited in place and passed again compares equal to itself
     * and is not seen as a change.
     */
    public boolean setOnionFrames(long[] framesBefore, float alphasBefore[], long[] framesAfter, float[] alphasAfter)
    {
        if(!sameKeys(framesBefore, this.framesBefore))
        {
            this.framesBefore.clear();

            if(null != framesBefore)
            {
                for(long key : framesBefore)
                {
                    this.framesBefore.add(key);
                }
            }

            mainDirty = true;
            mainStale = true;
        }

        if(!sameKeys(framesAfter, this.framesAfter))
        {
            this.framesAfter.clear();

            if(null != framesAfter)
            {
                for(long key : framesAfter)
                {
                    this.framesAfter.add(key);
                }
            }

            mainDirty = true;
            mainStale = true;
        }

        if(!Arrays.equals(alphasBefore, this.alphasBefore))
        {
            this.alphasBefore = alphasBefore;

            mainDirty = true;
            mainStale = true;
        }

        if(!Arrays.equals(alphasAfter, this.alphasAfter))
        {
            this.alphasAfter = alphasAfter;

            mainDirty = true;
            mainStale = true;
        }

        // This reports the main dirty flag, so it is also true when main was already dirty before
        // this call.
        return mainDirty;
    }

    public boolean hasFrame()
    {
        return 0 < frameId;
    }

    public long getFrameId()
    {
        return frameId;
    }

    public int getFrameNumber()
    {
        return frameNumber;
    }

    public int getLayerId()
    {
        return layerId;
    }

    public boolean isLayerVisible()
    {
        return layerVisible;
    }

    /**
     * Rebuilt lazily on first read after any stale-marking change.
     */
    public ImageInfo[] getMainImages()
    {
        if(mainStale)
        {
            buildMainImages(interpolatedLayers, staticLayers, framesBefore, framesAfter);
            mainStale = false;
        }

        return imageInfos[0];
    }

    /**
     * May return null when there are no overlay layers.
     */
    public ImageInfo[] getOverlayImages()
    {
        if(overlayStale)
        {
            buildOverlayImages(overlayLayers);
            overlayStale = false;
        }

        return imageInfos[1];
    }

    /**
     * With consume true the flag is cleared and its earlier value is returned. With false the flag
     * is only read.
     */
    public boolean consumeFrameChanged(boolean consume)
    {
        boolean changed = false;

        if(consume && frameChanged)
        {
            frameChanged = false;
            changed = true;
        }
        else
        {
            changed = frameChanged;
        }

        return changed;
    }

    public boolean consumeMainDirty(boolean consume)
    {
        boolean dirty = false;

        if(consume && mainDirty)
        {
            mainDirty = false;
            dirty = true;
        }
        else
        {
            dirty = mainDirty;
        }

        return dirty;
    }

    public boolean consumePreviewDirty(boolean consume)
    {
        boolean dirty = false;

        if(consume && previewDirty)
        {
            previewDirty = false;
            dirty = true;
        }
        else
        {
            dirty = previewDirty;
        }

        return dirty;
    }

    /**
     * Order of entries: the base entry, then the onion frames before, then those after, then the
     * current frame's static layers.
     */
    protected void buildMainImages(List<Layer> interpolatedLayers, List<Layer> staticLayers, ArrayList<Long> framesBefore, ArrayList<Long> framesAfter)
    {
        ArrayList<ImageInfo> state_main = new ArrayList<>();

        // Base entry without a frame
        state_main.add(new ImageInfo(0L, -1, 1.0f));

        if(onionEnabled && null != interpolatedLayers && !interpolatedLayers.isEmpty())
        {
            // Add blending images
            if(!framesBefore.isEmpty())
            {
                int c = 0;
                int s = 0;
                int e = framesBefore.size() - 1;
                float a = 0.0f;
                // Alpha runs from alphasBefore[0] at index 0 to alphasBefore[1] at the last index.
                // Example: range {0.8, 0.2} with 3 frames gives delta -0.3, so alphas are 0.8, 0.5
                // and 0.2. max(e, 1) avoids dividing by zero when there is one frame, which then
                // gets alphasBefore[0]. alphasBefore must hold two entries whenever onion frames
                // are shown.
                float alphaDelta = (alphasBefore[0] - alphasBefore[1]) / (s - Math.max(e, 1));

                // Frames are added last to first, so the frame at index 0 comes after the others.
                for(c = e; c >= s; c--)
                {
                    a = c * alphaDelta + alphasBefore[0];
                    final long onionFrameId = framesBefore.get(c);

                    for(final Layer layer : interpolatedLayers)
                    {
                        state_main.add(new ImageInfo(onionFrameId, layer.id, a));
                    }
                }
            }

            if(!framesAfter.isEmpty())
            {
                int c = 0;
                int s = 0;
                int e = framesAfter.size() - 1;
                float a = 0.0f;
                // Same ramp as above, using alphasAfter. Frames are added in ascending order.
                float alphaDelta = (alphasAfter[0] - alphasAfter[1]) / (s - Math.max(e, 1));

                for(c = 0; c <= e; c++)
                {
                    a = c * alphaDelta + alphasAfter[0];
                    final long onionFrameId = framesAfter.get(c);

                    for(final Layer layer : interpolatedLayers)
                    {
                        state_main.add(new ImageInfo(onionFrameId, layer.id, a));
                    }
                }
            }
        }

        if(null != staticLayers)
        {
            // Add current frame image id
            for(final Layer layer : staticLayers)
            {
                state_main.add(new ImageInfo(frameId, layer.id, layer.opacity));
            }
        }

        imageInfos[0] = new ImageInfo[state_main.size()];
        imageInfos[0] = state_main.toArray(imageInfos[0]);
    }

    private void buildOverlayImages(List<Layer> overlayLayers)
    {
        if(null == overlayLayers || overlayLayers.isEmpty())
        {
            imageInfos[1] = null;

            return;
        }

        int size = overlayLayers.size();
        imageInfos[1] = new ImageInfo[size];

        int i = 0;

        for(; i < size; i ++)
        {
            Layer layer = overlayLayers.get(i);
            imageInfos[1][i] = new ImageInfo(frameId, layer.id, layer.opacity);
        }
    }

    /**
     * A null or empty array matches only an empty list. Otherwise each element must be equal in
     * the same order.
     */
    private static boolean sameKeys(long[] keysA, ArrayList<Long> keysB)
    {
        boolean same = false;

        if(null == keysA || 0 == keysA.length)
        {
            same = keysB.isEmpty();
        }
        else
        {
            if(keysA.length == keysB.size())
            {
                int i = 0;

                for(; i < keysA.length; i++)
                {
                    if(keysB.get(i) != keysA[i])
                    {
                        break;
                    }
                }

                if(i == keysA.length)
                {
                    same = true;
                }
            }
        }

        return same;
    }
}
