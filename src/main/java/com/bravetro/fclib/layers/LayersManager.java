package com.bravetro.fclib.layers;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Java wrapper around a native layer manager. When a GLSurfaceView is given, mutating calls are
 * queued onto the view's GL thread instead of run on the caller's thread.
 */
public class LayersManager {
    public static final int FLAG_LAYER_ADDED = 0x01;
    public static final int FLAG_LAYER_MOVED = 0x02;
    public static final int FLAG_LAYER_REMOVED = 0x04;
    public static final int FLAG_LAYER_MERGED = 0x08;
    public static final int FLAG_LAYER_ACTIVE_UPDATED = 0x10;
    public static final int FLAG_LAYER_LOCK_UPDATED = 0x20;
    public static final int FLAG_LAYER_VISIBILITY_UPDATED = 0x040;
    public static final int FLAG_LAYER_OPACITY_UPDATED = 0x80;
    public static final int FLAG_LAYER_NAME_UPDATED = 0x100;
    public static final int FLAG_LAYERS_STATE_LOADED = 0x200;

    /**
     * Upper and lower limits on layer count. They are not enforced anywhere in this class.
     */
    public static final int MAX_LAYERS = 6;
    public static final int FREE_VERSION_MAX_LAYERS = 3;
    public static final int DEFAULT_LAYERS_COUNT = 1;
    public static final int MIN_LAYERS = DEFAULT_LAYERS_COUNT;

    /**
     * Event listener interface
     */
    public static interface OnLayersManagerListener {
        /**
         * Called prior any layer change.
         * @param manager The current LayersManager.
         */
        public void onPreLayerChanges(LayersManager manager);

        /**
         * Called right after a sequence of layer changes.
         * To group multiple related changes like MERGED + ADDED
         * or REMOVED + ACTIVE_UPDATED etc.
         * By monitoring onPreLayerChanges and onPostLayerChanges
         * you have control over related changes from a frame.
         * Actual layer arrangement and number of layers shall be obtained
         * from the controller when this method is called.
         * @param manager The current LayersManager.
         */
        public void onPostLayerChanges(LayersManager manager, int flags);

        /**
         * Called once per layer change.
         * @param manager The current LayersManager.
         * @param flags
         *          Bit flag. Combine {@link LayersManager#FLAG_LAYER_ACTIVE_UPDATED}
         *               etc) to get what has changed.
         */
        public void onLayerChanged(LayersManager manager, int layerId, int flags);
    }

    private long mNativeFrameLayersManager;
    private long mNativeFrameLayersManagerCallback;
    private Set<OnLayersManagerListener> mListeners = new HashSet<OnLayersManagerListener>();
    /**
     * The handler is bound to the main looper, so listener callbacks always run on the UI thread,
     * whatever thread native code fires them from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True only when this instance created the native manager itself. Only then does finalize()
     * free it.
     */
    private final boolean mSelfInit;
    /**
     * Null when built with the no-argument constructor. Every mutator checks it to choose between
     * a direct call and mView.queueEvent.
     */
    private GLSurfaceView mView;

    public LayersManager() {
        this(null, native_init(), true);
    }

    public LayersManager(GLSurfaceView view, long nativePtr) {
        this(view, nativePtr, false);
    }

    private LayersManager(GLSurfaceView view, long nativePtr, boolean selfInit) {
        mSelfInit = selfInit;
        mView = view;
        mNativeFrameLayersManager = nativePtr;
        // Register callback.
        mNativeFrameLayersManagerCallback = native_addCallback(mNativeFrameLayersManager);
    }

    /**
     * Listeners live in a HashSet, so adding the same listener twice registers it only once.
     */
    public void addOnLayersManagerListener(OnLayersManagerListener l) {
        mListeners.add(l);
    }

    public void removeOnLayersManagerListener(OnLayersManagerListener l) {
        mListeners.remove(l);
    }

    /**
     * Loads a previously saved set of layers
     * @param layersState
     *          Previous layers state obtained
     *          through {@link LayersManager#saveState()}.
     *
     */
    public void loadState(final String layersState) {
        // Without a view the state loads synchronously. With a view it loads later on the GL
        // thread, so reads right after this call may still see the old state.
        if (null == mView) {
            native_loadState(mNativeFrameLayersManager, layersState);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_loadState(mNativeFrameLayersManager, layersState);
                }
            });
        }
    }

    /**
     * Returns a JSON string holding current layer state info.
     * @return
     *          JSON formated string with layers state info.
     */
    public String saveState() {
        return native_saveState(mNativeFrameLayersManager);
    }

    public void setProjectPath(String projectPath) {
        native_setProjectPath(mNativeFrameLayersManager, projectPath);
    }
    /**
     * Sets the active layer using it's id.
     * You can get LayerIds from:
     * <ul>
     * <li>{@link LayersManager#getLayerId(int)}</li>
     * </ul>
     */
    public void setActiveLayer(final int layerId) {
        if (null == mView) {
            native_setActiveLayer(mNativeFrameLayersManager, layerId);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_setActiveLayer(mNativeFrameLayersManager, layerId);
                }
            });
        }
    }

    public void setLayerVisible(final int layerId, final boolean visible) {
        if (null == mView) {
            native_setLayerVisible(mNativeFrameLayersManager, layerId, visible);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_setLayerVisible(mNativeFrameLayersManager, layerId, visible);
                }
            });
        }
    }

    public void setLayerLocked(final int layerId, final boolean locked) {
        if (null == mView) {
            native_setLayerLocked(mNativeFrameLayersManager, layerId, locked);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_setLayerLocked(mNativeFrameLayersManager, layerId, locked);
                }
            });
        }
    }

    public void setLayerOpacity(final int layerId, final float opacity) {
        if (null == mView) {
            native_setLayerOpacity(mNativeFrameLayersManager, layerId, opacity);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_setLayerOpacity(mNativeFrameLayersManager, layerId, opacity);
                }
            });
        }
    }

    public void setLayerName(final int layerId, final String name) {
        if (null == mView) {
            native_setLayerName(mNativeFrameLayersManager, layerId, name);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_setLayerName(mNativeFrameLayersManager, layerId, name);
                }
            });
        }
    }

    /**
     * This maps a layer id to its position number; getLayerId does the reverse.
     */
    public int getLayerNumber(int layerId) {
        return native_getLayerNumber(mNativeFrameLayersManager, layerId);
    }

    /**
     * Gets LayerId using it's position number.
     * Number 0 is the one at bottom most position, going up with
     * higher numbers up to the layers count.
     * @param number
     *          Layer number to search for.
     *          A number between 0 (inclusive) and {@link LayersManager#getLayersCount()} (inclusive)
     * @return  LayerId
     */
    public int getLayerId(int number) {
        return native_getLayerId(mNativeFrameLayersManager, number);
    }

    public int getLayersCount() {
        return native_getLayersCount(mNativeFrameLayersManager);
    }

    public int getActiveLayerId() {
        return native_getActiveLayerId(mNativeFrameLayersManager);
    }

    public int getActiveLayerNumber() {
        return getLayerNumber(getActiveLayerId());
    }

    /**
     * Gets a copy of current layer data from bottom to the top.
     * @return Current layers data.
     */
    public List<Layer> getLayers() {
        List<Layer> layerList = new Vector<Layer>();
        Layer[] layerArray = native_getLayers(mNativeFrameLayersManager);
        if (null != layerArray) {
            layerList.addAll(Arrays.asList(layerArray));
        }
        return layerList;
    }

    public List<Layer> getVisibleLayers() {
        List<Layer> layerList = new Vector<Layer>();
        Layer[] layerArray = native_getVisibleLayers(mNativeFrameLayersManager);
        if (null != layerArray) {
            layerList.addAll(Arrays.asList(layerArray));
        }
        return layerList;
    }

    public List<Layer> getBottomVisibleLayers() {
        List<Layer> layerList = new Vector<Layer>();
        Layer[] layerArray = native_getBottomVisibleLayers(mNativeFrameLayersManager);
        if (null != layerArray) {
            layerList.addAll(Arrays.asList(layerArray));
        }
        return layerList;
    }

    public List<Layer> getTopVisibleLayers() {
        List<Layer> layerList = new Vector<Layer>();
        Layer[] layerArray = native_getTopVisibleLayers(mNativeFrameLayersManager);
        if (null != layerArray) {
            layerList.addAll(Arrays.asList(layerArray));
        }
        return layerList;
    }

    /**
     * Resolves the id to a position first, so it returns whatever layer sits at that position when
     * the second native call runs.
     */
    public Layer getLayerById(int id) {
        int position = getLayerNumber(id);
        return getLayerByPosition(position);
    }

    /**
     * Gets a copy of current layer data on given position.
     * Position 0 is the bottom most one and grows upwards.
     * @return Current layers data.
     */
    public Layer getLayerByPosition(int position) {
        // Native code fills this object in place. Its boolean result is dropped, so a failed
        // lookup still returns the Layer, left as a default.
        Layer layerData = new Layer();
        native_getLayerByPosition(mNativeFrameLayersManager, position, layerData);
        return layerData;
    }

    public void addLayer(final int position, final String name, final boolean visible) {
        if (null == mView) {
            native_addLayer(mNativeFrameLayersManager, position, name, visible);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_addLayer(mNativeFrameLayersManager, position, name, visible);
                }
            });
        }
    }

    public void addLayer(final String name, final boolean visible,
                         final boolean locked, final float opacity) {
        if (null == mView) {
            native_addLayer(mNativeFrameLayersManager, name, visible, locked, opacity);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_addLayer(mNativeFrameLayersManager, name, visible, locked, opacity);
                }
            });
        }
    }

    /**
     * With a view the move is queued, and true is returned before it runs. Only the direct path
     * reports the real native result.
     */
    public boolean moveLayer(final int fromPosition, final int toPosition) {
        if (null == mView) {
            return native_moveLayer(mNativeFrameLayersManager, fromPosition, toPosition);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_moveLayer(mNativeFrameLayersManager, fromPosition, toPosition);
                }
            });
            return true;
        }
    }

    /**
     * Like moveLayer, the queued path always reports true whatever native_removeLayer later
     * returns.
     */
    public boolean removeLayer(final int layerId) {
        if (null == mView) {
            return native_removeLayer(mNativeFrameLayersManager, layerId);
        } else {
            mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    native_removeLayer(mNativeFrameLayersManager, layerId);
                }
            });
        }

        return true;
    }

    /**
     * This method and the other two below are called from native code. Each posts to the main
     * thread, so pre, changed and post events keep the order in which native code fired them.
     */
    private void onPreLayerChanges() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener l : mListeners) {
                    l.onPreLayerChanges(LayersManager.this);
                }
            }
        });
    }

    private void onPostLayerChanges(final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener l : mListeners) {
                    l.onPostLayerChanges(LayersManager.this, flags);
                }
            }
        });
    }

    private void onLayerChanged(final int layerId, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener l : mListeners) {
                    l.onLayerChanged(LayersManager.this, layerId, flags);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // The callback is removed before the manager is freed. Doing it the other way round would
        // pass a freed pointer to native_removeCallback.
        native_removeCallback(mNativeFrameLayersManager, mNativeFrameLayersManagerCallback);
        if (mSelfInit) {
            finalizer(mNativeFrameLayersManager);
        }
        super.finalize();
    }

    /**
     * This is an instance method, so native code can call back onPreLayerChanges, onLayerChanged
     * and onPostLayerChanges on this object.
     */
    private long native_addCallback(long nativePtr) {
        synchronized (LayersManager.class) {
            long callback = LayersData.sNextHandle++;
            LayersData.sHandles.get(nativePtr).callbacks.put(callback, new WeakReference<LayersManager>(this));
            return callback;
        }
    }

    /**
     * The handle keys a LayersData in LayersData.sHandles. Every method below runs under the
     * class lock, as mutators may run on the GL thread while getters run on the UI thread.
     */
    private static synchronized long native_init() {
        long nativePtr = LayersData.sNextHandle++;
        LayersData.sHandles.put(nativePtr, new LayersData());
        return nativePtr;
    }

    private static synchronized void native_removeCallback(long nativePtr, long callback) {
        LayersData.sHandles.get(nativePtr).callbacks.remove(callback);
    }

    private static synchronized void finalizer(long nativePtr) {
        LayersData.sHandles.remove(nativePtr);
    }

    /**
     * The state is a JSON array of the layers from bottom to top, each
     * {"id","name","visible","locked","opacity"} and "active":true on the active one only (the
     * shape ProjectDbHelper's migration writes). A null, unreadable or empty state gives one
     * default layer; with no layer marked active the top one is.
     */
    private static synchronized void native_loadState(long nativePtr, String jsonLayersState) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        List<Layer> layers = new ArrayList<Layer>();
        int activeId = 0;
        try {
            JSONArray array = new JSONArray(null == jsonLayersState ? "" : jsonLayersState);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Layer layer = new Layer();
                layer.id = json.getInt("id");
                layer.name = json.optString("name");
                layer.visible = json.optBoolean("visible", true);
                layer.locked = json.optBoolean("locked", false);
                layer.opacity = (float) json.optDouble("opacity", 1.0);
                if (json.optBoolean("active")) {
                    activeId = layer.id;
                }
                layers.add(layer);
                data.nextId = Math.max(data.nextId, layer.id + 1);
            }
        } catch (JSONException e) {
            layers.clear();
        }
        if (layers.isEmpty()) {
            Layer layer = new Layer();
            layer.id = data.nextId++;
            layer.name = "Layer 1";
            layer.visible = true;
            layer.opacity = 1.0f;
            layers.add(layer);
        }
        data.layers.clear();
        data.layers.addAll(layers);
        data.activeId = data.indexOf(activeId) < 0 ? layers.get(layers.size() - 1).id : activeId;
        for (Layer layer : layers) {
            makeLayerDir(data, layer.id);
        }
        fireChanges(data, data.activeId, FLAG_LAYERS_STATE_LOADED | FLAG_LAYER_ACTIVE_UPDATED);
    }

    private static synchronized String native_saveState(long nativePtr) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        JSONArray array = new JSONArray();
        try {
            for (Layer layer : data.layers) {
                JSONObject json = new JSONObject();
                json.put("id", layer.id);
                json.put("name", layer.name);
                json.put("visible", layer.visible);
                json.put("locked", layer.locked);
                json.put("opacity", layer.opacity);
                if (layer.id == data.activeId) {
                    json.put("active", true);
                }
                array.put(json);
            }
        } catch (JSONException e) {
            return null;
        }
        return array.toString();
    }

    /**
     * Creates the folder of each layer, and skips the ids of folders already there (layers
     * removed in an earlier session), so their old files never show up in a new layer.
     */
    private static synchronized void native_setProjectPath(long nativePtr, String projectPath) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        data.projectPath = projectPath;
        for (Layer layer : data.layers) {
            makeLayerDir(data, layer.id);
        }
        String[] names = null == projectPath ? null : new File(projectPath).list();
        if (null != names) {
            for (String name : names) {
                if (name.matches("l[0-9]{1,9}")) {
                    data.nextId = Math.max(data.nextId, Integer.parseInt(name.substring(1)) + 1);
                }
            }
        }
    }

    private static synchronized void native_setActiveLayer(long nativePtr, int layerId) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        if (null != data.find(layerId) && data.activeId != layerId) {
            data.activeId = layerId;
            fireChanges(data, layerId, FLAG_LAYER_ACTIVE_UPDATED);
        }
    }

    private static synchronized void native_setLayerVisible(long nativePtr, int layerId, boolean visible) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        Layer layer = data.find(layerId);
        if (null != layer && layer.visible != visible) {
            layer.visible = visible;
            fireChanges(data, layerId, FLAG_LAYER_VISIBILITY_UPDATED);
        }
    }

    private static synchronized void native_setLayerLocked(long nativePtr, int layerId, boolean locked) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        Layer layer = data.find(layerId);
        if (null != layer && layer.locked != locked) {
            layer.locked = locked;
            fireChanges(data, layerId, FLAG_LAYER_LOCK_UPDATED);
        }
    }

    private static synchronized void native_setLayerOpacity(long nativePtr, int layerId, float opacity) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        Layer layer = data.find(layerId);
        if (null != layer && layer.opacity != opacity) {
            layer.opacity = opacity;
            fireChanges(data, layerId, FLAG_LAYER_OPACITY_UPDATED);
        }
    }

    private static synchronized void native_setLayerName(long nativePtr, int layerId, String name) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        Layer layer = data.find(layerId);
        if (null != layer && !TextUtils.equals(layer.name, name)) {
            layer.name = name;
            fireChanges(data, layerId, FLAG_LAYER_NAME_UPDATED);
        }
    }

    private static synchronized int native_getLayerNumber(long nativePtr, int layerId) {
        return LayersData.sHandles.get(nativePtr).indexOf(layerId);
    }

    /**
     * A position out of range gives 0, which no layer has (ids start at 1).
     */
    private static synchronized int native_getLayerId(long nativePtr, int layerNumber) {
        List<Layer> layers = LayersData.sHandles.get(nativePtr).layers;
        return (layerNumber >= 0 && layerNumber < layers.size()) ? layers.get(layerNumber).id : 0;
    }

    private static synchronized int native_getActiveLayerId(long nativePtr) {
        return LayersData.sHandles.get(nativePtr).activeId;
    }

    private static synchronized int native_getLayersCount(long nativePtr) {
        return LayersData.sHandles.get(nativePtr).layers.size();
    }

    private static synchronized Layer[] native_getLayers(long nativePtr) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        return copyLayers(data, 0, data.layers.size(), false);
    }

    private static synchronized Layer[] native_getVisibleLayers(long nativePtr) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        return copyLayers(data, 0, data.layers.size(), true);
    }

    private static synchronized Layer[] native_getBottomVisibleLayers(long nativePtr) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        return copyLayers(data, 0, data.indexOf(data.activeId), true);
    }

    private static synchronized Layer[] native_getTopVisibleLayers(long nativePtr) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        return copyLayers(data, data.indexOf(data.activeId) + 1, data.layers.size(), true);
    }

    private static synchronized boolean native_getLayerByPosition(long nativePtr, int position, Layer layerData) {
        List<Layer> layers = LayersData.sHandles.get(nativePtr).layers;
        if (position < 0 || position >= layers.size()) {
            return false;
        }
        Layer layer = layers.get(position);
        layerData.id = layer.id;
        layerData.name = layer.name;
        layerData.visible = layer.visible;
        layerData.locked = layer.locked;
        layerData.opacity = layer.opacity;
        return true;
    }

    /**
     * Inserts a new, unlocked, fully opaque layer at the given position (0 to the layers count)
     * and makes it the active one.
     */
    private static synchronized boolean native_addLayer(long nativePtr, int position, String name, boolean visible) {
        return insertLayer(LayersData.sHandles.get(nativePtr), position, name, visible, false, 1.0f);
    }

    /**
     * Adds a new layer on top and makes it the active one.
     */
    private static synchronized boolean native_addLayer(long nativePtr, String name, boolean visible, boolean locked, float opacity) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        return insertLayer(data, data.layers.size(), name, visible, locked, opacity);
    }

    private static synchronized boolean native_moveLayer(long nativePtr, int fromPosition, int toPosition) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        int count = data.layers.size();
        if (fromPosition < 0 || fromPosition >= count || toPosition < 0 || toPosition >= count) {
            return false;
        }
        Layer layer = data.layers.remove(fromPosition);
        data.layers.add(toPosition, layer);
        fireChanges(data, layer.id, FLAG_LAYER_MOVED);
        return true;
    }

    /**
     * Removing the active layer makes the one below it active, or the one above when it was the
     * bottom one (none when it was the last one).
     */
    private static synchronized boolean native_removeLayer(long nativePtr, int layerId) {
        LayersData data = LayersData.sHandles.get(nativePtr);
        int position = data.indexOf(layerId);
        if (position < 0) {
            return false;
        }
        data.layers.remove(position);
        if (layerId != data.activeId) {
            fireChanges(data, layerId, FLAG_LAYER_REMOVED);
        } else {
            data.activeId = data.layers.isEmpty() ? 0 : data.layers.get(Math.max(position - 1, 0)).id;
            fireChanges(data, layerId, FLAG_LAYER_REMOVED, data.activeId, FLAG_LAYER_ACTIVE_UPDATED);
        }
        return true;
    }

    private static boolean insertLayer(LayersData data, int position, String name, boolean visible,
                                       boolean locked, float opacity) {
        if (position < 0 || position > data.layers.size()) {
            return false;
        }
        Layer layer = new Layer();
        layer.id = data.nextId++;
        layer.name = name;
        layer.visible = visible;
        layer.locked = locked;
        layer.opacity = opacity;
        data.layers.add(position, layer);
        data.activeId = layer.id;
        makeLayerDir(data, layer.id);
        fireChanges(data, layer.id, FLAG_LAYER_ADDED, layer.id, FLAG_LAYER_ACTIVE_UPDATED);
        return true;
    }

    private static Layer[] copyLayers(LayersData data, int from, int to, boolean visibleOnly) {
        List<Layer> copies = new ArrayList<Layer>();
        for (int i = Math.max(from, 0); i < to; i++) {
            Layer layer = data.layers.get(i);
            if (!visibleOnly || layer.visible) {
                copies.add(layer.copy());
            }
        }
        return copies.toArray(new Layer[copies.size()]);
    }

    /**
     * Layer files live in <projectPath>/l<layerId>/, as FramesManager reads and writes them.
     */
    private static void makeLayerDir(LayersData data, int layerId) {
        if (null != data.projectPath) {
            new File(data.projectPath, "l" + layerId).mkdirs();
        }
    }

    /**
     * Fires onPreLayerChanges, onLayerChanged for each (layerId, flag) pair, then
     * onPostLayerChanges with the OR of the flags, on every registered manager.
     */
    private static void fireChanges(LayersData data, int... changes) {
        int flags = 0;
        for (int i = 1; i < changes.length; i += 2) {
            flags |= changes[i];
        }
        for (WeakReference<LayersManager> callback : data.callbacks.values()) {
            LayersManager manager = callback.get();
            if (null == manager) {
                continue;
            }
            manager.onPreLayerChanges();
            for (int i = 0; i < changes.length; i += 2) {
                manager.onLayerChanged(changes[i], changes[i + 1]);
            }
            manager.onPostLayerChanges(flags);
        }
    }
}
