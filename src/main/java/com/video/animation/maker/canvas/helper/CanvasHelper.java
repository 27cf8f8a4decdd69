/*
 * Links a drawing canvas view to frame and layer storage: edits in the view's draw bitmap are
 * saved per frame and layer, and frame, layer and onion changes become refresh requests that a
 * background handler thread applies to the renderer's bitmaps. Public methods run on the caller's
 * thread, record state in a CanvasState and queue messages to CanvasHandler. Results come back
 * through CallbackHandler on the thread that built this object, which then drives the listener. A
 * separate preview thread plays the project's frames in a loop. Every bitmap read or write, from
 * any thread, happens under the renderer's draw lock.
 */
package com.video.animation.maker.canvas.helper;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.App;
import com.video.animation.maker.canvas.CanvasView;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.clipboard.Clipboard;
import com.video.animation.maker.clipboard.ClipboardItem;
import com.video.animation.maker.clipboard.ImageItem;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.database.FramesTable;
import com.video.animation.maker.util.MovingAverage;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CanvasHelper {

	private static final String TAG = "CanvasHelper";

	/**
	 * Message codes handled on the background CanvasHandler thread.
	 */
	private static final int REFRESH_CANVAS = 100;
	private static final int LOAD_PREVIEW_IMAGES = 101;
	private static final int ADD_FRAME = 102;
	
	/**
	 * Message codes handled by CallbackHandler on the thread that constructed this helper.
	 */
	private static final int REFRESH_CANVAS_COMPLETE = 200;
	private static final int FRAME_READY = 201;
	private static final int LAYER_CHANGED = 202;
	
	/**
	 * Handled by the preview's own handler to report a frame number and the measured fps.
	 */
	private static final int MOVIE_PREVIEW_LOOP = 1000;
	
	private final FramesManager framesManager;
	private final LayersManager layersManager;
	private final CanvasState canvasState;
	private final CanvasHandler canvasHandler;
	private final CallbackHandler callbackHandler;
	/**
	 * One instance is kept for the helper's lifetime; start and stop create and join its worker
	 * thread.
	 */
	private final MoviePreviewThread previewThread;

	private CanvasHelperListener listener;
	private CanvasView canvasView;
	private long projectId;
	private File projectDir;
	/**
	 * True while lockCanvas has set the view busy, so repeated lock or unlock calls reach the view
	 * only once.
	 */
	private boolean canvasLocked;
	/**
	 * Drawing input is disabled while either layerLocked or frameLocked is true: layerLocked
	 * follows the active layer being locked or hidden, and frameLocked covers the time a refresh
	 * is in flight.
	 */
	private boolean layerLocked;
	private boolean frameLocked;
	/**
	 * Set by loadCanvas so that the next completed refresh unlocks a canvas left busy by
	 * loadFrame; a frame load or preview start clears it, taking over.
	 */
	private boolean refreshPending;
	private LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
		@Override
		public void onPreLayerChanges(LayersManager layersManager) {
			// save canvas
			saveCanvas();
		}
		
		@Override
		public void onPostLayerChanges(LayersManager layersManager, int why) {
			boolean refreshCanvas = false;
			
			// layer hierarchy changed
			if((why & 0x1f) != 0)
			{
				refreshCanvas = true;
			}
			
			// active layer changed
			if((why & 0x10) != 0) {

				// The active layer's id, position and visibility go into canvasState so the next
				// refresh loads the right draw layer; a hidden layer is treated like a locked one
				// for input.
				final int layer = layersManager.getActiveLayerNumber();
				final Layer chl = layersManager.getLayerByPosition(layer);
				
				canvasState.setLayer(chl.id, layer, chl.visible);
				
				refreshCanvas = true;

				setLayerLocked(chl.locked || !chl.visible);
			}
			
			// update visible layers
			if(refreshCanvas) {
				// The visible, bottom and top lists are stored before the refresh is queued, so
				// the request is built from the new hierarchy.
				canvasState.setLayers(layersManager.getVisibleLayers(), layersManager.getBottomVisibleLayers(), layersManager.getTopVisibleLayers());
			}
			
			if(refreshCanvas) {
				canvasHandler.refreshCanvas();
			}
		}
		
		// A lock change saves the draw layer, stores the layer lists and queues a refresh; a
		// visibility change alone only updates state and input locking for the current layer and
		// queues nothing.
		@Override
		public void onLayerChanged(LayersManager layersManager, int layerId, int why) {
			
			boolean visibilityChanged = false;
			boolean lockChanged = false;
			boolean refreshCanvas = false;
			
			// layer visibility changes
			if((why & 0x20) != 0) {
				visibilityChanged = true;
			}
			
			// layer lock changed
			if((why & 0x40) != 0) {
				lockChanged = true;
			}
			
			// reload canvas
			if(lockChanged) {
				// be sure current changes are saved
				saveCanvas();
				
				// update state
				canvasState.setLayers(layersManager.getVisibleLayers(), layersManager.getBottomVisibleLayers(), layersManager.getTopVisibleLayers());
				
				refreshCanvas = true;
			}

			// Only the layer currently held in canvasState affects input locking; changes to other
			// layers leave it alone.
			if((visibilityChanged || lockChanged) && 
					(layerId == canvasState.getLayerId())) {
				final Layer l = layersManager.getLayerById(layerId);
				canvasState.setLayer(layerId, layersManager.getActiveLayerNumber(), l.visible);
				
				setLayerLocked(l.locked || !l.visible);
			}
			
			if(refreshCanvas) {
				canvasHandler.refreshCanvas();
			}
		}
	};

	/**
	 * Must run on a thread with a Looper, since CallbackHandler and the preview handler use the
	 * no-argument Handler constructor and bind to this thread; CanvasHandler gets its own started
	 * HandlerThread.
	 */
	public CanvasHelper(CanvasView cv, LayersManager layers, FramesManager frames) {
		layersManager = layers;
		// From here on, layer changes trigger saves and refreshes.
		layersManager.addOnLayersManagerListener(layersListener);
		
		framesManager = frames;
		canvasState = new CanvasState();
		canvasView = cv;
		
		HandlerThread thread = new HandlerThread("BackgroundHandler", Process.THREAD_PRIORITY_DEFAULT);
		thread.setDaemon(false);
		thread.start();
		canvasHandler = new CanvasHandler(thread.getLooper());
		callbackHandler = new CallbackHandler();
		
		previewThread = new MoviePreviewThread();
	}

	public void setProjectDir(File d) {
		projectDir = d;
	}
	
	/**
	 * The preview is stopped first because its thread holds the draw lock and draws to the view;
	 * quitting the looper drops any messages still queued, so a pending add-frame or refresh never
	 * runs.
	 */
	public void release() {
		previewThread.stop();
		
		// release the canvas view
		canvasView.release();
		
		// stop handler messages
		canvasHandler.getLooper().quit();
	}
	
	public void setListener(CanvasHelperListener l) {
		listener = l;
	}

	public void restoreToolStates(String toolStates) {
		canvasView.restoreToolStates(toolStates);
	}

	public void setProjectId(long id) {
		projectId = id;
	}

	public int setCanvasSize(int width, int height) {
		return canvasView.setCanvasSize(width, height);
	}
	
	public void setCanvasBackground(Drawable d) {
		canvasView.setCanvasBackground(d);
	}

	public String saveToolStates() {
		return canvasView.saveToolStates();
	}
	
	public void resetCanvas() {
		canvasView.resetCanvas();
	}
	
	public void setInputMask(int mask, int range) {
		canvasView.setInputMask(mask, range);
	}
	
	/**
	 * Shows another frame's visible layers without changing canvasState; the canvas stays busy
	 * until a refresh queued by loadCanvas completes or a preview stops.
	 */
	public void loadFrame(long frameId) {
		// save changes 
		saveCanvas();
		
		// loading request takes over
		refreshPending = false;
		
		// stop movie preview
		previewThread.stop();

		// do it in background thread
		canvasHandler.loadFrameImages(frameId);
	}

	/**
	 * Makes frameId the edited frame; marking the refresh pending means its completion also
	 * unlocks a canvas left busy by loadFrame. Also called on the callback thread once an added
	 * frame is ready.
	 */
	public void loadCanvas(long frameId, int frameNumber) {
		
		Log.d(TAG, "loadCanvas() -> frameId=" + frameId + " frameNumber=" + frameNumber);
		
		// stop movie preview
		previewThread.stop();
		
		// before changing the frame
		// be sure all changes are saved
		saveCanvas();
		
		// update state
		canvasState.setFrame(frameId, frameNumber);
		
		// queue refresh 
		canvasHandler.refreshCanvasDeferred();
	}

	/**
	 * The new frame is inserted at where + 1, tail is the frame cloned in clone mode and option is
	 * an AddFrameRequest mode; the outcome arrives as FRAME_READY, which loads the new frame and
	 * calls onFrameLoaded.
	 */
	public void addFrame(int where, long tail, int option) {
		
		// be sure all changes are saved
		saveCanvas();
		
		// request it in background
		canvasHandler.queueAddFrame(where, tail, option);
	}
	
	/**
	 * Writes the draw bitmap (bitmapLayer2) to the current frame and layer only when the view
	 * reports pending history; runs on whichever thread calls it and blocks until the draw lock is
	 * free.
	 */
	public void saveCanvas() {
		final CanvasState state = canvasState;
		final RenderHandler renderer = canvasView.getCanvasSync();
		
		// do we have changes to save
		if(!canvasView.consumeHistoryPending(true)) {
			Log.w(TAG, "saveCanvas() -> Nothing to save!");
			return;
		}

		Log.w(TAG, "saveCanvas() -> Saving canvas!");

		// validate state and current layer
		if(0 < state.getFrameId() && 0 < state.getLayerId()) {
			
			// Stays false on any write failure, so the listener is told only about layers actually
			// written.
			boolean success = false;
			
			try {
				// acquire lock
				// to read/write the canvas state
				renderer.acquireDrawLock();				
			} catch (InterruptedException e) {
				Log.e(TAG, "saveCanvas() -> Failed to acquire lock!");
				return;
			}

			try {
				// main directory should exists
				// but just in case
				File f = FileManager.getLayerDir(projectDir, projectId, state.getLayerId());
				// The layer directory must exist before the frame layer image can be written into
				// it.
				if(!f.exists()) {
					f.mkdirs();
				}
				
				success = framesManager.saveFrameLayer(state.getFrameId(), state.getLayerId(), renderer.bitmapLayer2);
				if(!success) {
					Log.e(TAG, "Save canvas failed!");
				}
			} finally {
				renderer.releaseDrawLock();
			}
			
			// if image is saved 
			if(success) {
				// Posted so that onLayerFrameChanged runs on the callback thread rather than on
				// the saving thread.
				callbackHandler.postLayerChange(state.getFrameNumber(), state.getFrameId(), state.getLayerId());
			}
		}
	}

	public void reloadCanvas() {
		canvasState.invalidate();
		canvasHandler.refreshCanvas();
	}
	
	/**
	 * A refresh is queued only when canvasState reports that the onion setting actually changed.
	 */
	public void commitOnionEnabled(boolean onionEnabled) {

		// commit state
		boolean changed = canvasState.setOnionEnabled(onionEnabled);
		
		// notify
		if(changed) {
			canvasHandler.refreshCanvas();
		}
	}
	
	/**
	 * With refresh false the onion frames are stored and only drawn by the next refresh, so
	 * callers can batch several changes.
	 */
	public void commitOnionFrames(long[] framesBefore, float[] alphasBefore, long [] framesAfter, float [] alphasAfter, boolean refresh) {
		boolean stateChanged = false;

		// commit layers state
		stateChanged = canvasState.setOnionFrames(framesBefore, alphasBefore, framesAfter, alphasAfter);
		
		// notify
		if(refresh && stateChanged) {
			canvasHandler.refreshCanvas();
		}
	}
	
	/**
	 * Playback reads frames through the frames manager, so unsaved edits must reach storage first
	 * to show up.
	 */
	public void startPreview(int fps) {
		// be sure all changes are saved
		saveCanvas();
		// start preview
		previewThread.start(fps);
	}
	
	public void stopPreview() {
		previewThread.stop();
	}

	public boolean isPreviewRunning() {
		return(previewThread == null) ? false : previewThread.isRunning();
	}
	
	public int getCurrentIndex() {
		return canvasState.getFrameNumber();
	}

	public void undo() {
		canvasView.undo();
	}

	public void redo() {
		canvasView.redo();
	}
	
	public ToolManager getToolManager() {
		return canvasView.getToolManager();
	}

	private void lockCanvas() {
		if(!canvasLocked) {
			canvasView.setBusy(true, false);
			canvasLocked = true;
		}
	}
	
	private void unlockCanvas(boolean preview) {
		if(canvasLocked) {
			canvasView.setBusy(false, preview);
			canvasLocked = false;
		}
	}

	/**
	 * The view is called only when the value changes; a refresh in flight keeps input disabled
	 * even on an unlocked layer.
	 */
	private void setLayerLocked(boolean value) {
		if(value != layerLocked) {
			layerLocked = value;
			canvasView.setDrawInputDisabled(layerLocked || frameLocked);
		}
	}
	
	private void setFrameLocked(boolean value) {
		if(value != frameLocked) {
			frameLocked = value;
			canvasView.setDrawInputDisabled(layerLocked || frameLocked);
		}
	}
	
	/**
	 * onFrameLoaded, onLayerFrameChanged and onPreviewFrame run on the constructing thread;
	 * onPreviewStarted and onPreviewStopped run on whichever thread calls start or stop.
	 */
	public interface CanvasHelperListener {
		
		void onPreviewStarted();
		
		void onFrameLoaded(int status, int frameNumber, long frameId);
		
		void onLayerFrameChanged(int frameNumber, long frameId, long layerId);
		
		void onPreviewFrame(long frameNumber, long fps);
		
		void onPreviewStopped();
	}
	
	/**
	 * Plays frames on a worker thread; the thread field is both the worker and the running flag,
	 * non-null from start until stop has joined it.
	 */
	final class MoviePreviewThread implements Runnable {
		
		private Thread thread;
		/**
		 * Checked by the worker after each frame; interrupt() additionally wakes it from its
		 * sleep.
		 */
		private boolean stopRequested;
		private int fps;
		/**
		 * The cursor row where playback begins, taken from the current frame number.
		 */
		private int startIndex;
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what) {
				
				case MOVIE_PREVIEW_LOOP: {
					
					// Reports still queued when stop() has run are dropped.
					if(!isRunning())
						break;
					
					if(listener != null) {
						listener.onPreviewFrame(msg.arg1, msg.arg2);
					}
				} break;
				
				default:
					super.handleMessage(msg);
					break;
				}
			};
		}; 

		@SuppressLint("HandlerLeak")
		public MoviePreviewThread() {
		}

		/**
		 * Does nothing while a worker exists; the canvas is locked busy here and unlocked by stop.
		 */
		public void start(int f) {

			if(thread == null) {
				// notify listeners
				// that we are ready to start
				if(listener != null) {
					listener.onPreviewStarted();
				}
				
				// stop pending canvas refresh 
				// because we are about to go busy
				refreshPending = false;

				// lock canvas while movie play
				lockCanvas();
				
				// save params
				fps = f;
				
				// *** started
				stopRequested = false;
				thread = new Thread(this, "MoviePreview");
				thread.start();
			}
		}

		/**
		 * Blocks the caller until the worker has left playFrames and released the draw lock, so
		 * code after stop can take the lock right away.
		 */
		public void stop() {
			if(thread != null) {
				stopRequested = true;
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// *** stopped
					thread = null;
				}
				
				// stop movie preview
				// and free up canvas
				// for interactions
				unlockCanvas(true);

				if(listener != null) {
					listener.onPreviewStopped();
				}
			}
		}

		public boolean isRunning() {
			return(thread != null);
		}
		
		@Override
		public void run() {
			playFrames();
		}

		private void playFrames() {

			final long targetDelay = 1000;
			final int previewFps = fps;
			// Holds five seconds' worth of frame intervals at the requested rate; e.g. 12 fps
			// keeps the last 60 intervals.
			final MovingAverage fpsSample = new MovingAverage(previewFps * 5);
			final FramesManager fm = framesManager;
			final RenderHandler renderer = canvasView.getCanvasSync();
			
			long ts = 0;
			
			// prepare samplers
			List<Layer> layers = layersManager.getVisibleLayers();
			int ixs = 0;
			// One slot for entry 0 plus one per visible layer; e.g. three visible layers give four
			// samplers.
			int ixc = 1 + layers.size();
			ImageInfo [] samplers = new ImageInfo[ixc];
			// Entry 0 keeps frame id 0 and layer -1 throughout; only entries 1 onward are pointed
			// at each frame.
			samplers[ixs++] = new ImageInfo(0, -1, 1.0f);
			for(int ix = 0, ixe = layers.size(); ix < ixe; ++ix) {
				samplers[ixs++] = new ImageInfo(0, layers.get(ix).id, layers.get(ix).opacity);
			}
			
			startIndex = canvasState.getFrameNumber();

			SQLiteDatabase db = App.getDatabase();
			if(db == null || !db.isOpen()) {
				return;
			}

			// lock the canvas 
			// to prevent interference with canvas refreshes
			try {
				// Held for the whole playback, so background refreshes and saves wait until stop()
				// joins this thread.
				renderer.acquireDrawLock();				
			} catch (InterruptedException e) {
				Log.e(TAG, "startMoviePreview() -> Interrupted!");
				return;
			}
			
			Cursor c = null;
			
			try {
				// each loop lasts about targetDelay / previewFps ms

				c = FramesTable.queryFrames(db, "_id,frameNumber", projectId);
				// If that row does not exist, nothing is played and the worker ends.
				if(c.moveToPosition(startIndex)) {
					
					// Counts down frames so measured fps is reported about once every previewFps
					// frames.
					int previewCounter = previewFps;
					
					for(;;) {

						final long start = System.currentTimeMillis();
						
						// load frames
						final long targetFrame = c.getLong(0);
						// Read before the cursor moves, so a report names the frame just drawn.
						final long mFrameNumber = c.getLong(1);
						
						for(int ix = 1; ix < ixc; ++ix) {
							samplers[ix].frameId = targetFrame;
						}

						// load all visible layers of the frame
						fm.loadImages(samplers, renderer.bitmapLayer3, true);
						
						// move to next frame
						if(!c.moveToNext()) {
							// Wrapping to the first row makes the preview loop.
							c.moveToFirst();
						}

						// measure and report FPS every sample size
						if(previewCounter <= 0) {

							// Average interval between drawn frames; e.g. 90 ms gives round(1000 /
							// 90) = 11 fps as arg2.
							long avg = fpsSample.average();
							if(0 < avg) {
								handler.sendMessage(
										handler.obtainMessage(
												MOVIE_PREVIEW_LOOP, 
												(int)mFrameNumber, 
												Math.round((float) targetDelay / avg)));
							}

							// reset counter
							previewCounter = previewFps;
						}
						--previewCounter;

						// copy to view
						renderer.drawToSurface(renderer.bitmapLayer3, false);
						
						// mark frame
						final long now = System.currentTimeMillis();
						if(0 < ts) {
							// The first frame only records ts, since there is no earlier frame to
							// measure from.
							fpsSample.add(now - ts);
						}
						ts = now;
						
						// wait 
						final long el = now - start;
						// Frame period minus the time spent loading and drawing; e.g. 12 fps gives
						// 1000 / 12 = 83 ms, and 30 ms of work leaves a 53 ms sleep; waits under 5
						// ms are skipped.
						final long delay = targetDelay / previewFps - el;
						if(5 <= delay) {
							try {
								TimeUnit.MILLISECONDS.sleep(delay);
							} catch (InterruptedException  e) {
								// NOTE: interrupt() will cause a 
								// sleep delay to throw
							}
						}
						
						// Thread.interrupted() also clears the flag; checking both catches a stop
						// that arrives while loading rather than sleeping.
						if(stopRequested || Thread.interrupted()) {
							break;
						}
					}
				}
				
			} finally {
				renderer.releaseDrawLock();

				if(c != null) 
					c.close();
			}
		}
	}

	/**
	 * Public methods run on the caller's thread and only build requests; handleMessage runs on the
	 * background HandlerThread, where all bitmap loading and database writes happen.
	 */
	final class CanvasHandler extends Handler {
		
		public CanvasHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Each part goes into the request only when canvasState reports it dirty: flag 1 is the
		 * bottom bitmap, 2 the top and 4 the draw layer.
		 */
		public void refreshCanvas() {

			// skip if the state is invalid
			final CanvasState state = canvasState;
			// Without a frame and a positive layer id nothing is queued and input locking is
			// unchanged.
			if(!(state.hasFrame() && 0 < state.getLayerId())) {
				Log.w(TAG, "refreshCanvas() -> Invalid state");
				return;
			}

			RefreshRequest request = new RefreshRequest();
			
			// BOTTOM LAYERS
			if(state.consumeMainDirty(true))
			{
				request.flags |= 1;
				request.bottomLayers = state.getMainImages();
			}

			// TOP LAYERS
			if(state.consumePreviewDirty(true))
			{
				request.flags |= 2;
				request.topLayers = state.getOverlayImages();
			}

			// DRAW LAYER
			if(state.consumeFrameChanged(true)) {
				final Layer l = layersManager.getLayerByPosition(layersManager.getActiveLayerNumber());
				request.flags |= 4;
								
				// A hidden active layer leaves frameId at 0, so applyRefresh clears the draw
				// bitmap instead of loading it.
				if(l.visible) {
					// load canvas
					request.frameId = state.getFrameId();
					request.layerId = state.getLayerId();
				}
			}

			// update view sync object state
			canvasView.setCanvasHistoryId(state.buildCacheKey());
			
			// purge pending messages
			removeMessages(LOAD_PREVIEW_IMAGES);
			
			// record the sampler state into new message
			// and queue up	for processing 
			// in background thread
			sendMessage(obtainMessage(REFRESH_CANVAS, request));

			// canvas interaction is disabled
			// and will be restored when thread is done
			setFrameLocked(true);
		}
		
		public void refreshCanvasDeferred() {

			// a refresh request 
			// is pending
			refreshPending = true;
			
			refreshCanvas();
		}
		
		public void loadFrameImages(long frameId) {
			
			// a frame load request 
			// takes over any other requests
			refreshPending = false;
			
			// lock the canvas
			lockCanvas();
			
			// remove pending frame load and add request
			removeMessages(LOAD_PREVIEW_IMAGES);
			
			// images to load
			List<Layer> layers = layersManager.getVisibleLayers();
			ImageInfo [] images = new ImageInfo[1 + layers.size()];
			int ixs = 0;
			// Same layout as the preview samplers, with every layer entry pointed at frameId
			// directly.
			images[ixs++] = new ImageInfo(0, -1, 1.0f);
			for(int ix = 0, ixe = layers.size(); ix < ixe; ++ix) {
				images[ixs++] = new ImageInfo(frameId, layers.get(ix).id, layers.get(ix).opacity);
			}

			// queue up message
			sendMessage(obtainMessage(LOAD_PREVIEW_IMAGES, images));
		}

		/**
		 * The clipboard is read on the caller's thread; items of any kind but 10 are released at
		 * once and the frame is still added, blank.
		 */
		public void queueAddFrame(int where, long tail, int option) {
			final AddFrameRequest request = new AddFrameRequest();

			request.mode = option;
			request.frameNumber = where;
			request.sourceFrameId = tail;
			// The layer active at queue time receives the pasted image, even if the active layer
			// changes before the message runs.
			request.layerId = canvasState.getLayerId();
			
			if(AddFrameRequest.FROM_CLIPBOARD == option) {
				ClipboardItem item = Clipboard.isEmpty() ? null : Clipboard.getCurrent();
				if(item != null) {
					if(10 == item.getKind()) {
						request.clipboardData = item;
					} else {
						// release
						item.release();
						
						Log.w(TAG, "addFrame() -> No valid clipboard data to paste!");
					}
				} else {
					Log.w(TAG, "addFrame() -> Clipboard is empty!");
				}
			}

			// request it in background
			sendMessage(obtainMessage(ADD_FRAME, request));
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case ADD_FRAME: {

				processAddFrame((AddFrameRequest)msg.obj);
			} break;
			
			case REFRESH_CANVAS:
				// REFRESH_CANVAS messages are built without arg1, so the completion mode passed on
				// is 0.
				applyRefresh((RefreshRequest)msg.obj);

				// notify main thread
				callbackHandler.notifyRefreshComplete(msg.arg1);
				break;
				
			case LOAD_PREVIEW_IMAGES:
				loadPreviewImages((ImageInfo[])msg.obj);
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
		
		/**
		 * Loads each flagged part into its bitmap under the draw lock: bottom into bitmapLayer0,
		 * top into bitmapLayer1, draw layer into bitmapLayer2. A null top list clears layer 1,
		 * while a null bottom list leaves layer 0 as it was.
		 */
		private void applyRefresh(RefreshRequest req) {
			final RenderHandler renderer = canvasView.getCanvasSync();

			boolean success = false;
			
			try {
				renderer.acquireDrawLock();				
			} catch (InterruptedException e) {
				Log.e(TAG, "internalRefreshCanvas() -> Failed to acquire lock!");
				return;
			}
			try
			{
				// bottom
				if((req.flags & 1) != 0)
				{
					if(req.bottomLayers != null && !framesManager.loadImages(req.bottomLayers, renderer.bitmapLayer0, true)) {
						Log.e(TAG, "internalRefreshCanvas() -> REFRESH BOTTOM LAYER");
					}
				}
				
				// top
				if((req.flags & 2) != 0)
				{
					if(req.topLayers == null) {
						renderer.clearLayer(1, null, false);
					}
					else if(!framesManager.loadImages(req.topLayers, renderer.bitmapLayer1, true)) {
						Log.e(TAG, "internalRefreshCanvas() -> REFRESH TOP LAYER");
					}
				}

				// draw
				if((req.flags & 4) != 0)
				{
					// A skipped or failed load ends with a cleared draw bitmap instead of the
					// previous frame's content.
					if(0 < req.frameId) {
						success = framesManager.loadFrameLayer(req.frameId, req.layerId, renderer.bitmapLayer2);
					}
					
					if(!success) {
						renderer.clearLayer(2, null, false);
					}
				}
				
			} finally {
				renderer.releaseDrawLock();
			}
		}
		
		/**
		 * Composites into the scratch bitmap bitmapLayer3 and draws it to the surface even when
		 * loading reports failure.
		 */
		private void loadPreviewImages(ImageInfo [] images) {
			RenderHandler renderer = canvasView.getCanvasSync();
			
			try {
				renderer.acquireDrawLock();				
			} catch (InterruptedException e) {
				Log.e(TAG, "loadPreviewFrame() -> Failed to acquire lock!");
				return;
			}
			
			try
			{
				boolean success = framesManager.loadImages(images, renderer.bitmapLayer3, false);
				if(!success) {
					Log.e(TAG, "PreviewHandler() -> failed to load images");
				}
				renderer.drawToSurface(renderer.bitmapLayer3, false);
			} finally {
				renderer.releaseDrawLock();
			}
		}
		
		/**
		 * The new frame goes at request.frameNumber + 1; e.g. where 3 gives frame 4, whether
		 * blank, cloned or pasted. status is -202 only when the database is not open, and
		 * frameNumber is set only when a frame id came back.
		 */
		public void processAddFrame(AddFrameRequest request) {

			final FrameResult result = new FrameResult();
			result.status = 0;
			result.frameId = 0;

			SQLiteDatabase db = App.getDatabase();
			
			// if db valid save frame changes
			if(db != null && db.isOpen()) {

				if(AddFrameRequest.BLANK == request.mode) {
					result.frameId = ProjectsManager.addFrame(db, projectId, request.frameNumber + 1);
				} else if(AddFrameRequest.CLONE_TAIL == request.mode) {
					result.frameId = ProjectsManager.cloneFrameLayers(db, framesManager, projectId, request.sourceFrameId, (request.frameNumber + 1));
				} else if(AddFrameRequest.FROM_CLIPBOARD == request.mode) {
					
					// create blank frame
					result.frameId = ProjectsManager.addFrame(db, projectId, request.frameNumber + 1);
					
					// check if we have image in clipboard
					if(request.clipboardData != null && request.clipboardData instanceof ImageItem) {
						final ImageItem item = (ImageItem)request.clipboardData;
						final BitmapHolder image = item.getBitmap();

						if(image != null) {
							final RectF dst = item.getBounds();
							final Matrix matrix = item.getMatrix();
							// Without stored bounds the image is drawn at its own size from the
							// origin.
							RectF rect = dst;
							if(rect == null) {
								rect = new RectF(
										0, 
										0, 
										image.getBitmap().getWidth(), 
										image.getBitmap().getHeight());
							}
							
							final RenderHandler renderer = canvasView.getCanvasSync();
							final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
							boolean success = false;

							try {
								renderer.acquireDrawLock();				
							} catch (InterruptedException e) {
								Log.e(TAG, "internalRefreshCanvas() -> Failed to acquire lock!");
								return;
							}
							
							try
							{
								// bitmapLayer3 serves as scratch: cleared, painted with the
								// clipboard image under its matrix, saved as the new frame's
								// layer, then cleared again.
								final Canvas c = new Canvas(renderer.bitmapLayer3);
								c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								c.save();
								
								if(matrix != null) {
									c.setMatrix(matrix);
								}
								
								c.drawBitmap(image.getBitmap(), null, rect, paint);
								
								c.restore();
								
								success = framesManager.saveFrameLayer(
										result.frameId,
										(int)request.layerId, 
										renderer.bitmapLayer3);
								// Cleared again so the pasted image does not stay on layer 3.
								c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							} finally {
								renderer.releaseDrawLock();
							}
							
							if(!success) {
								Log.e(TAG, "Unable to save frame layer!");
							}
							
							// free up resources
							image.release();
						} else {
							Log.w(TAG, "Failed to read image from clipboard!");
						}
					}
				}
				
				if(0 < result.frameId) {
					result.frameNumber = request.frameNumber + 1;
				}
			} else {
				result.status = -202;
			}
			
			// post result to callback handler
			callbackHandler.postFrameResult(result);

			// free up clipboard
			if(request.clipboardData != null) {

				// free
				request.clipboardData.release();
				request.clipboardData = null;
			}
		}
	}
	
	/**
	 * Created inside CanvasHelper's constructor with no looper given, so its messages run on that
	 * thread and carry background results to the view and listener.
	 */
	final class CallbackHandler extends Handler {
		
		public void notifyRefreshComplete(int mode) {
			Log.i(TAG, "refreshCanvasComplete()");
			
			// Earlier unhandled completions are dropped, so a burst of refreshes ends in a single
			// view refresh.
			removeMessages(REFRESH_CANVAS_COMPLETE);
			sendMessage(obtainMessage(REFRESH_CANVAS_COMPLETE, mode, 0));
		}
		
		public void postFrameResult(FrameResult result) {
			sendMessage(obtainMessage(FRAME_READY, result));
		}
		
		public void postLayerChange(int frameNumber, long frameId, long layerId) {
			Bundle data = new Bundle();
			data.putInt("frameNumber", frameNumber);
			data.putLong("frameId", frameId);
			data.putLong("layerId", layerId);
			
			sendMessage(obtainMessage(LAYER_CHANGED, data));
		}
		
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			
			case REFRESH_CANVAS_COMPLETE: {
				// re-enable interaction
				setFrameLocked(false);

				// load request waiting
				if(refreshPending) {
					// A pending loadCanvas refresh has finished, ending the busy state that
					// loadFrame started.
					refreshPending = false;
					unlockCanvas(false);
				}
				
				// refresh canvas and done
				canvasView.getCanvasSync().refresh(null);
			} break;
			
			case FRAME_READY: {

				final FrameResult result = (FrameResult)msg.obj;
				
				// switch canvas/frame
				loadCanvas(result.frameId, result.frameNumber);

				// call listener
				listener.onFrameLoaded(result.status, result.frameNumber, result.frameId);
			} break;

			case LAYER_CHANGED: {
				
				final Bundle data = (Bundle)msg.obj;
				
				// notify listener
				listener.onLayerFrameChanged(data.getInt("frameNumber"), data.getLong("frameId"), data.getLong("layerId"));
			} break;
			
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Outcome of processAddFrame: status 0 or -202, with frameId 0 when no frame was created.
	 */
	final static class FrameResult {
		
		int status;
		int frameNumber;
		long frameId;
	}
	
	final static class AddFrameRequest {

		public static final int BLANK 				= 0x0;
		public static final int CLONE_TAIL 			= 0x1;
		public static final int FROM_CLIPBOARD 		= 0x2;
		
		int frameNumber;		//! position
		int mode;				//! insert mode: 0 = empty | 1 = clone | 2 = clipboard
		long sourceFrameId;		//! frameId to clone when mode = 1
		long layerId;			//! layerId source
		
		ClipboardItem clipboardData;
	}

	/**
	 * frameId 0 makes applyRefresh clear the draw bitmap rather than load it.
	 */
	final static class RefreshRequest {

		int flags;
		ImageInfo [] bottomLayers;
		ImageInfo [] topLayers;
		long frameId;
		int layerId;
	}
	
}
