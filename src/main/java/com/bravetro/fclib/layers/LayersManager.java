package com.bravetro.fclib.layers;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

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
        public void onPostLayerChanges(LayersManager manager, int activeLayerId);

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

    private void onPostLayerChanges(final int activeLayerId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener l : mListeners) {
                    l.onPostLayerChanges(LayersManager.this, activeLayerId);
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
    private native long native_addCallback(long nativePtr);
    private static native long native_init();
    private static native void native_removeCallback(long nativePtr, long callback);
    private static native void finalizer(long nativePtr);
    private static native void native_loadState(long nativePtr, String jsonLayersState);
    private static native String native_saveState(long nativePtr);
    private static native void native_setProjectPath(long nativePtr, String projectPath);
    private static native void native_setActiveLayer(long nativePtr, int layerId);
    private static native void native_setLayerVisible(long nativePtr, int layerId, boolean visible);
    private static native void native_setLayerLocked(long nativePtr, int layerId, boolean locked);
    private static native void native_setLayerOpacity(long nativePtr, int layerId, float opacity);
    private static native void native_setLayerName(long nativePtr, int layerId, String name);
    private static native int native_getLayerNumber(long nativePtr, int layerId);
    private static native int native_getLayerId(long nativePtr, int layerNumber);
    private static native int native_getActiveLayerId(long nativePtr);
    private static native int native_getLayersCount(long nativePtr);
    private static native Layer[] native_getLayers(long nativePtr);
    private static native Layer[] native_getVisibleLayers(long nativePtr);
    private static native Layer[] native_getBottomVisibleLayers(long nativePtr);
    private static native Layer[] native_getTopVisibleLayers(long nativePtr);
    private static native boolean native_getLayerByPosition(long nativePtr, int position, Layer layerData);
    private static native boolean native_addLayer(long nativePtr, int position, String name, boolean visible);
    private static native boolean native_addLayer(long nativePtr, String name, boolean visible, boolean locked, float opacity);
    private static native boolean native_moveLayer(long nativePtr, int fromPosition, int toPosition);
    private static native boolean native_removeLayer(long nativePtr, int layerId);
}
