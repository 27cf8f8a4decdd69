package com.bravetro.fclib.layers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state behind a LayersManager handle: the layers from bottom (position 0) to top, the active
 * layer id, the next layer id and the registered managers. Only LayersManager touches it, always
 * while holding the LayersManager class lock.
 */
class LayersData {
    /**
     * Keyed by manager handle. Keys come from sNextHandle, so a key is never reused, even after
     * its entry is removed.
     */
    static final Map<Long, LayersData> sHandles = new HashMap<Long, LayersData>();
    /**
     * Source of both manager handles and callback handles, so no two are ever equal.
     */
    static long sNextHandle = 1;

    final List<Layer> layers = new ArrayList<Layer>();
    /**
     * Managers are held weakly, so an unused LayersManager can still be finalized and unregister.
     */
    final Map<Long, WeakReference<LayersManager>> callbacks = new LinkedHashMap<Long, WeakReference<LayersManager>>();
    int activeId;
    /**
     * Ids start at 1 and only grow, so a removed layer's id is never handed out again.
     */
    int nextId = 1;
    String projectPath;

    /**
     * Linear scan over positions counted from the bottom. Returns -1 when no layer has the id.
     */
    int indexOf(int layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id == layerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when no layer has the id, for example after its layer was removed.
     */
    Layer find(int layerId) {
        int index = indexOf(layerId);
        return index < 0 ? null : layers.get(index);
    }
}
