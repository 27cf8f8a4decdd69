/*
 * Runs the drawing screen of one project. onCreate validates the project and wires a CanvasHelper
 * to a CanvasView, a FramesManager and a LayersManager on the project folder. It then starts a
 * loader whose frames cursor feeds the timeline adapter. From then on the canvas follows the
 * timeline: dragging loads a frame's image, and settling shows the frame fully with onion skins.
 * Adding a frame or closing a changed frames grid reloads the cursor and jumps to shownPosition.
 * onPause saves the canvas, tool state and layer state. Every early return in onCreate leaves
 * canvasHelper null, which onPause and onDestroy check.
 */
package com.video.animation.maker;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.canvas.CanvasView;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.helper.CanvasHelper;
import com.video.animation.maker.canvas.popup.LayersPopup;
import com.video.animation.maker.canvas.popup.ToolPopupController;
import com.video.animation.maker.canvas.tool.DrawTool;
import com.video.animation.maker.canvas.tool.Tool;
import com.video.animation.maker.clipboard.Clipboard;
import com.video.animation.maker.clipboard.ClipboardItem;
import com.video.animation.maker.clipboard.TextItem;
import com.video.animation.maker.database.FramesLoader;
import com.video.animation.maker.database.ProjectNotifier;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.dialog.DialogHelper;
import com.video.animation.maker.drawable.TextureDrawable;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.widget.SingleLineEditText;
import com.video.animation.maker.widget.StageImageButton;
import com.video.animation.maker.widget.adapter.FramesAdapter;
import com.video.animation.maker.widget.timeline.TimelineDividerDecoration;
import com.video.animation.maker.widget.timeline.TimelineLayoutManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The drawing screen of one project (extra project_id): the canvas with its tools and popups, the
 * timeline of frames and the frames grid. Extra req_action 1 (the movie build notification) opens
 * the build screen over it. Listeners are the activity itself or named inner classes.
 */
public class ActivityStage extends BaseStorageActivity implements ToolPopupController.ToolHost,
        FramesViewerFragment.FramesViewerListener, CanvasView.CanvasListener,
        CanvasHelper.CanvasHelperListener, FramesAdapter.FrameActionListener,
        TimelineLayoutManager.OnPositionChangeListener, LayersManager.OnLayersManagerListener,
        LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnLongClickListener,
        DialogInterface.OnClickListener {

    /**
     * Request code for the onion settings screen. onActivityResult reapplies the onion skins only
     * for this code together with RESULT_OK.
     */
    private static final int REQUEST_ONION_SETTINGS = 1;

    /**
     * onCreate sets the activity as the click listener of every id here, and only after setup
     * succeeded, so onClick can use canvasHelper without a null check. Each id must exist in the
     * stage layout.
     */
    private static final int[] BUTTON_IDS = {R.id.playButton, R.id.framesButton, R.id.onionButton,
            R.id.buildButton, R.id.undoButton, R.id.redoButton, R.id.copyButton, R.id.pasteButton,
            R.id.addFrameButton, R.id.resetZoomButton, R.id.drawButton, R.id.eraserButton,
            R.id.fillButton, R.id.lassoButton, R.id.textButton, R.id.eyeDropperButton,
            R.id.rulerButton, R.id.colorButton, R.id.layersButton};

    /**
     * Read from the project_id extra. It stays 0 if onCreate returns before reading it.
     */
    private long projectId;
    private ProjectRecord project;
    private FramesManager framesManager;
    private LayersManager layersManager;
    private CanvasView canvasView;
    private CanvasHelper canvasHelper;
    private ToolPopupController toolPopupController;
    private FramesAdapter framesAdapter;
    private TimelineLayoutManager timelineManager;

    private View framesContainer;
    private StageImageButton playButton;
    private View undoButton;
    private View redoButton;
    /**
     * Its background shows the current colour, which onColorChanged sets.
     */
    private View colorButton;

    /**
     * Timeline position to show once the frames cursor is (re)loaded, -1 for none. The first load
     * shows frame 0.
     */
    private int shownPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super reports the storage state through onStorageStateChanged
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage);

        framesContainer = findViewById(R.id.framesContainer);
        playButton = (StageImageButton) findViewById(R.id.playButton);
        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        colorButton = findViewById(R.id.colorButton);

        // Without mounted storage onCreate stops here. canvasHelper stays null and no button gets
        // a listener.
        if (!isStorageMounted()) {
            return;
        }

        projectId = getIntent().getLongExtra("project_id", 0);
        // A missing extra reads as 0 and is rejected here, just like a negative id.
        if (0 >= projectId) {
            showFinishDialog(R.string.error_invalid_project_id, new FinishStageListener(this));
            return;
        }
        project = ProjectsManager.getProject(projectId);
        if (null == project) {
            showFinishDialog(R.string.error_project_not_found, new FinishStageListener(this));
            return;
        }

        // The frames and layers managers both work on this one project folder, which the helper
        // then combines with the canvas.
        final String projectPath = FileManager.getProjectDir(this, projectId).getAbsolutePath();
        framesManager = new FramesManager();
        framesManager.setProjectPath(projectPath);
        layersManager = new LayersManager();
        layersManager.setProjectPath(projectPath);

        canvasView = new CanvasView(this);
        canvasView.setOnCanvasListener(this);
        ((ViewGroup) findViewById(R.id.canvasContainer)).addView(canvasView);

        final CanvasHelper helper = new CanvasHelper(canvasView, layersManager, framesManager);
        helper.setListener(this);
        helper.setProjectId(projectId);
        helper.setProjectDir(FileManager.getProjectsDir(this));
        helper.setCanvasBackground(new TextureDrawable(getResources(), R.drawable.popup_texture_bg, 0));
        // creates the canvas bitmaps
        if (0 != helper.setCanvasSize(project.canvasWidth, project.canvasHeight)) {
            // A nonzero status means the canvas could not be set up. The helper is released, and
            // canvasHelper, still null, tells onPause and onDestroy to skip saving and releasing.
            helper.release();
            showFinishDialog(R.string.toast_warn_unable_to_open_project, new FinishStageListener(this));
            return;
        }
        // Assigned only after the canvas size succeeded, so a non-null canvasHelper always means a
        // canvas that is set up.
        canvasHelper = helper;

        // restores the tools
        canvasHelper.restoreToolStates(project.toolsState);
        // The screen starts on tool 9, which the draw and eraser buttons share. The listener then
        // keeps the tool buttons in step with every later selection.
        final ToolManager toolManager = canvasHelper.getToolManager();
        toolManager.setActiveTool(9);
        toolManager.addListener(new StageToolListener());

        // The popups edit the tools of this tool manager and the layers of the active frame.
        toolPopupController = new ToolPopupController(this, this);
        toolPopupController.setToolManager(toolManager);
        toolPopupController.setFrames(framesManager, layersManager);

        // The adapter reads frames through framesManager and reports taps back to this activity.
        // The decoded background file becomes its placeholder; decodeFile gives null when the file
        // can't be read.
        framesAdapter = new FramesAdapter(framesManager, this);
        framesAdapter.updateOptions(project.getAspectRatio());
        framesAdapter.setPlaceholder(BitmapFactory.decodeFile(FileManager.getBackgroundFile(this, projectId).getPath()));
        timelineManager = new TimelineLayoutManager(this);
        timelineManager.setListener(this);
        timelineManager.setSnapEnabled(true);
        final RecyclerView timeline = (RecyclerView) findViewById(R.id.timeline);
        timeline.setLayoutManager(timelineManager);
        timeline.addItemDecoration(new TimelineDividerDecoration(getResources()));
        timeline.setAdapter(framesAdapter);

        // The listener is registered before loadState, so from then on layer changes are saved and
        // passed to the adapter through onPostLayerChanges.
        layersManager.addOnLayersManagerListener(this);
        layersManager.loadState(project.layersState);
        // Frame 0 is loaded at once so the canvas has content before the loader delivers.
        // onLoadFinished then shows frame 0 again in full, because shownPosition starts at 0.
        canvasHelper.loadCanvas(ProjectsManager.getFrameId(App.getDatabase(), projectId, 0), 0);
        // Loader 0 delivers the frames cursor to onLoadFinished. Calling restartLoader with the
        // same id reloads it.
        getSupportLoaderManager().initLoader(0, null, this);

        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // Only the add button has a long press, and it opens the add-frame choices.
        findViewById(R.id.addFrameButton).setOnLongClickListener(this);
        updateToolButtons();

        // savedInstanceState is null only on the first creation, so a recreated stage does not
        // reopen the build screen.
        if (null == savedInstanceState && 1 == getIntent().getIntExtra("req_action", 0)) {
            openBuildMovie();
        } else if (AppStatePrefs.shouldShowCoachMark(102)) {
            // After the first layout, so the targets have their screen rects.
            canvasView.postDelayed(new CoachMarks(), 150L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // canvasHelper is null when onCreate stopped early, and then there is nothing to save.
        if (null != canvasHelper) {
            // The preview is stopped before saveCanvas, for the same reason onClick stops it
            // first.
            canvasHelper.stopPreview();
            canvasHelper.saveCanvas();
            // The tool and layer states are written to the project record. onCreate reads them
            // back through restoreToolStates and loadState.
            ProjectsManager.updateProjectToolsState(projectId, canvasHelper.saveToolStates());
            ProjectsManager.updateProjectLayersState(projectId, layersManager.saveState());
            ProjectNotifier.notifyProjectModified(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != canvasHelper) {
            // The popup is closed before the canvas it edits is released.
            toolPopupController.dismissPopup();
            canvasHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        final Fragment frames = getSupportFragmentManager().findFragmentById(R.id.framesContainer);
        // A shown frames grid may consume Back. When none is shown, or it declines, the default
        // handling runs.
        if (null == frames || !((BaseFragment) frames).interceptsBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_ONION_SETTINGS == requestCode && RESULT_OK == resultCode) {
            // The settings screen changed the onion preferences, which applyOnion reads again for
            // the frame on the canvas.
            applyOnion(canvasHelper.getCurrentIndex());
        }
    }

    @Override
    public void onStorageStateChanged(boolean available) {
        // Only the loss of storage is acted on. It ends the stage through a dialog that cannot be
        // cancelled.
        if (!available) {
            showFinishDialog(R.string.dialog_warn_external_storage_unavailable, new FinishStageListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The preview holds the draw lock until it stops.
        if (R.id.playButton != id) {
            canvasHelper.stopPreview();
        }

        final ToolManager toolManager = canvasHelper.getToolManager();
        switch (id) {
            case R.id.drawButton:
            case R.id.eraserButton: {
                // A tap on the tool in use opens its popup.
                final boolean eraser = R.id.eraserButton == id;
                // Draw and eraser share tool 9 and differ only in its eraser mode. The popup opens
                // only when both the tool and the mode already match the tapped button.
                final DrawTool drawTool = (DrawTool) toolManager.getTool(9);
                if (9 == toolManager.getActiveToolId() && eraser == drawTool.isEraserMode()) {
                    if (eraser) {
                        toolPopupController.showEraserPopup(v, 2);
                    } else {
                        toolPopupController.showBrushPopup(v, 2);
                    }
                } else if (null != toolManager.setActiveTool(9)) {
                    drawTool.setEraserMode(eraser);
                }
                break;
            }
            case R.id.fillButton:
                toolManager.setActiveTool(5);
                break;
            case R.id.lassoButton:
                toolManager.setActiveTool(7);
                break;
            case R.id.textButton:
                // As with draw, a second tap on the active text tool opens its popup.
                if (10 == toolManager.getActiveToolId()) {
                    toolPopupController.showTextPopup(v, 2);
                } else {
                    toolManager.setActiveTool(10);
                }
                break;
            case R.id.eyeDropperButton:
                // As the colour popup's own eye dropper: the popup hides while picking.
                toolPopupController.showColorPopup(v, 2);
                toolManager.setActiveTool(6);
                break;
            case R.id.rulerButton: {
                // A tap turns the draw tool's guide on and shows its types, the next one turns it off.
                final DrawTool drawTool = (DrawTool) toolManager.getTool(9);
                // The guide is a flag of the draw tool, so turning it on also makes tool 9 active.
                drawTool.setPreviewEnabled(!drawTool.isPreviewEnabled());
                if (drawTool.isPreviewEnabled()) {
                    toolManager.setActiveTool(9);
                    toolPopupController.showRulerPopup(v, 2);
                } else {
                    toolPopupController.dismissPopup();
                }
                break;
            }
            case R.id.colorButton:
                toolPopupController.showColorPopup(v, 2);
                break;
            case R.id.layersButton:
                toolPopupController.showLayersPopup(v, 2);
                break;
            case R.id.undoButton:
                canvasHelper.undo();
                break;
            case R.id.redoButton:
                canvasHelper.redo();
                break;
            case R.id.copyButton: {
                // A null item means nothing was copied, and the clipboard keeps what it held
                // before.
                final ClipboardItem item = canvasView.copyToBundle(new Bundle());
                if (null != item) {
                    Clipboard.setCurrent(item);
                } else {
                    Toast.makeText(this, R.string.toast_error_copy_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.pasteButton:
                if (!Clipboard.isEmpty()) {
                    // This code releases the item after the paste, whether the paste succeeded or
                    // not.
                    final ClipboardItem item = Clipboard.getCurrent();
                    // an image goes to the transform tool, a text to the text tool
                    toolManager.setActiveTool(item instanceof TextItem ? 10 : 8);
                    if (0 != canvasView.pasteFromClipboard(item)) {
                        Toast.makeText(this, R.string.toast_error_paste_failed, Toast.LENGTH_SHORT).show();
                    }
                    item.release();
                }
                break;
            case R.id.addFrameButton:
                // The new frame goes after the frame on the canvas. The helper reports it through
                // onFrameLoaded, which reloads the timeline.
                addFrame(canvasHelper.getCurrentIndex());
                break;
            case R.id.playButton:
                if (canvasHelper.isPreviewRunning()) {
                    canvasHelper.stopPreview();
                } else {
                    // The preview plays at the project's frame rate. onPreviewStarted and
                    // onPreviewStopped switch the play icon.
                    canvasHelper.startPreview(project.fps);
                }
                break;
            case R.id.framesButton:
                openFramesViewer();
                break;
            case R.id.onionButton:
                startActivityForResult(new Intent(this, ActivityOnionSettings.class), REQUEST_ONION_SETTINGS);
                break;
            case R.id.buildButton:
                openBuildMovie();
                break;
            case R.id.resetZoomButton:
                canvasHelper.resetCanvas();
                break;
        }
        // Every click ends here, so the selected state of the tool buttons reflects any tool
        // change made above.
        updateToolButtons();
    }

    /**
     * A long press on the add-frame button offers the kinds of frame to add.
     */
    @Override
    public boolean onLongClick(View v) {
        // Only the add button registers this listener.
        return onAddLongClick();
    }

    /**
     * The get-unlocker action of the locked-feature prompt.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the locked-feature prompts from canAddPreset and canAddLayer use the activity as
        // their listener.
        openHelp();
    }

    // ToolPopupController.ToolHost

    @Override
    public void onColorChanged(int color) {
        colorButton.setBackgroundColor(color);
    }

    @Override
    public void onLayerRemoval(LayersPopup.LayerRemovalAction removal) {
        // One object serves as both the undo action and the dismiss callback, so it sees both the
        // undo tap and the final dismissal.
        final LayerRemoval callback = new LayerRemoval(removal);
        Snackbar.make(findViewById(R.id.canvasContainer), R.string.popup_layers_layer_removed, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_undo, callback)
                .setCallback(callback)
                .show();
    }

    @Override
    public boolean canAddPreset() {
        // Presets need the unlock. Without it the prompt is shown and the caller is told no.
        if (UnlockerPrefs.isUnlocked()) {
            return true;
        }
        DialogHelper.createLockedFeatureDialog(this, this);
        return false;
    }

    @Override
    public boolean canAddLayer() {
        // Without the unlock, adding is allowed only while the layer count is below
        // FREE_VERSION_MAX_LAYERS. At or above it, the prompt appears and false is returned.
        if (UnlockerPrefs.isUnlocked() || layersManager.getLayersCount() < LayersManager.FREE_VERSION_MAX_LAYERS) {
            return true;
        }
        DialogHelper.createLockedFeatureDialog(this, this);
        return false;
    }

    // FramesViewerFragment.FramesViewerListener

    @Override
    public void onFramesResult(int showThisFramePos, boolean dataChanged) {
        // The grid fragment is removed and its container hidden before the timeline is updated.
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentById(R.id.framesContainer)).commit();
        framesContainer.setVisibility(View.GONE);

        if (dataChanged) {
            // A negative showThisFramePos keeps the current timeline position. The reload then
            // jumps there in onLoadFinished.
            shownPosition = 0 <= showThisFramePos ? showThisFramePos : timelineManager.getCurrentPosition();
            getSupportLoaderManager().restartLoader(0, null, this);
        } else if (0 <= showThisFramePos) {
            // Without changes the cursor is still current, so scrolling is enough.
            timelineManager.scrollToPosition(showThisFramePos);
        }
    }

    @Override
    public FramesManager getFramesManager() {
        return framesManager;
    }

    // CanvasView.CanvasListener

    @Override
    public void onReady() {
        // Nothing to wait for: the canvas was created in onCreate and is drawn on surfaceChanged.
    }

    @Override
    public void onZoomChanged(float zoom, float panX, float panY) {
    }

    @Override
    public void onStateChanged(boolean undo, boolean redo) {
        // The canvas reports whether undo and redo steps exist, and the buttons mirror that.
        undoButton.setEnabled(undo);
        redoButton.setEnabled(redo);
    }

    // CanvasHelper.CanvasHelperListener

    @Override
    public void onPreviewStarted() {
        playButton.setImageResource(R.drawable.ic_pause);
    }

    @Override
    public void onFrameLoaded(int status, int frameNumber, long frameId) {
        // A new frame: the helper already shows it; the timeline is reloaded to hold it.
        if (0 != status || 0 >= frameId) {
            Toast.makeText(this, R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
            // On failure the timeline is still reloaded, but it returns to the current position.
            shownPosition = timelineManager.getCurrentPosition();
        } else {
            shownPosition = frameNumber;
        }
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLayerFrameChanged(int frameNumber, long frameId, long layerId) {
        // Only that frame's thumbnail is refreshed; the cursor is not reloaded.
        framesAdapter.refreshFrame(frameNumber, frameId);
    }

    @Override
    public void onPreviewFrame(long frameNumber, long fps) {
    }

    @Override
    public void onPreviewStopped() {
        playButton.setImageResource(R.drawable.ic_play);
    }

    // FramesAdapter.FrameActionListener

    @Override
    public void onFrameClick(int position, long itemId) {
        // A tap only scrolls the timeline to the frame.
        timelineManager.smoothOrInstantScrollTo(position, true);
    }

    @Override
    public boolean onFrameLongClick(int position, long itemId) {
        // A long press on a frame is not consumed here.
        return false;
    }

    @Override
    public void onAddClick() {
        // after the last frame
        addFrame(framesAdapter.getItemCount() - 2);
    }

    @Override
    public boolean onAddLongClick() {
        // AddFrameChoice receives the index of the chosen row and stores it as the add-frame
        // action.
        new AlertDialog.Builder(this)
                .setItems(R.array.add_frame_actions, new AddFrameChoice())
                .show();
        return true;
    }

    // TimelineLayoutManager.OnPositionChangeListener

    @Override
    public void onDragPositionChanged(int position) {
        // During a drag only the frame's image is loaded; the popups' active frame and the onion
        // skins wait until the position settles. Ids of 0 or below are skipped.
        final long frameId = framesAdapter.getItemId(position);
        if (0 < frameId) {
            canvasHelper.loadFrame(frameId);
        }
    }

    @Override
    public void onPositionSettled(int position) {
        final long frameId = framesAdapter.getItemId(position);
        if (0 < frameId) {
            // Settling does the full showFrame that a drag skips.
            showFrame(frameId, position);
        }
    }

    // LayersManager.OnLayersManagerListener

    @Override
    public void onPreLayerChanges(LayersManager manager) {
    }

    @Override
    public void onPostLayerChanges(LayersManager manager, int changes) {
        // Every layer change is saved to the project at once, not only in onPause. The timeline
        // thumbnails also get the new visible layers.
        ProjectsManager.updateProjectLayersState(projectId, manager.saveState());
        framesAdapter.setLayers(manager.getVisibleLayers());
    }

    @Override
    public void onLayerChanged(LayersManager manager, int layerId, int flags) {
    }

    // LoaderManager.LoaderCallbacks: the frames of the timeline

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the _id and frameNumber columns are requested, and args is passed through to the
        // loader.
        return new FramesLoader(getApplicationContext(), "_id,frameNumber", projectId, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        framesAdapter.swapCursor((Cursor) data, true);
        if (0 <= shownPosition) {
            // This code counts getItemCount() - 1 frames, so getItemCount() - 2 is the last frame,
            // and a stored position past it is clamped. For example, 5 frames give 6 items, so
            // position 9 becomes 4.
            final int position = Math.min(shownPosition, framesAdapter.getItemCount() - 2);
            // Reset before use, so a later delivery of the same loader does not move the timeline
            // again.
            shownPosition = -1;
            timelineManager.scrollToPosition(position);
            // The frame is shown directly as well, without waiting for a settle callback from the
            // scroll.
            showFrame(framesAdapter.getItemId(position), position);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter drops the cursor here, as the loader contract requires, before the loader
        // closes it.
        framesAdapter.swapCursor(null, true);
    }

    private void showFrame(long frameId, int position) {
        // Loading the canvas, pointing the popups at the frame and refreshing the onion skins go
        // together whenever the shown frame changes.
        canvasHelper.loadCanvas(frameId, position);
        toolPopupController.setActiveFrame(frameId);
        applyOnion(position);
    }

    /**
     * Inserts a frame after the given timeline position, blank, cloned from it or from the
     * clipboard as the user setting says.
     */
    private void addFrame(int position) {
        // The action is read at each call, so a choice made through AddFrameChoice applies to this
        // addition and to later ones.
        canvasHelper.addFrame(position, framesAdapter.getItemId(position), UserSettings.getAddFrameAction());
    }

    /**
     * Shows the onion skin frames around the position, as the onion settings say.
     */
    private void applyOnion(int position) {
        // The frames before use a negative step, so onionFrames walks backwards; each side has its
        // own count and alpha.
        final int step = UserSettings.getOnionStep();
        canvasHelper.commitOnionFrames(
                onionFrames(position, -step, UserSettings.getOnionCountBefore()), UserSettings.getOnionAlphaBefore(),
                onionFrames(position, step, UserSettings.getOnionCountAfter()), UserSettings.getOnionAlphaAfter(),
                true);
        canvasHelper.commitOnionEnabled(UserSettings.isOnionEnabled(true));
    }

    /**
     * Ids of the frames at position + step, position + 2 * step and so on, at most count of them,
     * in frame order: the canvas fades them from the first alpha to the second in that order, as
     * the onion settings preview shows.
     */
    private long[] onionFrames(int position, int step, int count) {
        // This code treats getItemCount() - 1 as the number of frames.
        final int frameCount = framesAdapter.getItemCount() - 1;
        final long[] frames = new long[count];
        int n = 0;
        // Example: position 5, step -2 and count 3 visit positions 3 and 1, then stop at -1.
        // frames[2] gets the id at 3, frames[1] the id at 1, and n ends at 2.
        for (int p = position + step; n < count && 0 <= p && p < frameCount; p += step) {
            frames[0 < step ? n : count - 1 - n] = framesAdapter.getItemId(p);
            n++;
        }
        // A backward walk fills the array from its end, so only the filled tail is returned.
        // Above, that gives the ids at 1 and 3. A forward walk from 5 with step 2 and 11 frames
        // gives the ids at 7 and 9.
        return 0 < step ? Arrays.copyOf(frames, n) : Arrays.copyOfRange(frames, count - n, count);
    }

    private void openFramesViewer() {
        // the grid's thumbnails are read from the saved files
        canvasHelper.saveCanvas();
        final List<Layer> layers = layersManager.getVisibleLayers();
        // The two arrays are parallel: index i holds the id and the opacity of the i-th visible
        // layer, in getVisibleLayers order.
        final int[] layerIds = new int[layers.size()];
        final float[] opacities = new float[layers.size()];
        for (int i = 0; i < layerIds.length; i++) {
            layerIds[i] = layers.get(i).id;
            opacities[i] = layers.get(i).opacity;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.framesContainer, FramesViewerFragment.newInstance(projectId,
                        canvasHelper.getCurrentIndex(), project.getAspectRatio(), layerIds, opacities))
                .commit();
        // The container is shown here and hidden again in onFramesResult.
        framesContainer.setVisibility(View.VISIBLE);
    }

    private void openBuildMovie() {
        final Intent intent = new Intent(this, ActivityBuildMovie.class);
        intent.setAction("com.video.animation.maker.action.BUILD");
        // The build screen gets the id under projectId, not under this screen's project_id key.
        intent.putExtra("projectId", projectId);
        startActivity(intent);
    }

    private void updateToolButtons() {
        final ToolManager toolManager = canvasHelper.getToolManager();
        final int toolId = toolManager.getActiveToolId();
        final DrawTool drawTool = (DrawTool) toolManager.getTool(9);
        final boolean eraser = drawTool.isEraserMode();
        // Draw and eraser both map to tool 9 and are told apart by the eraser mode, so at most one
        // of the two is selected.
        findViewById(R.id.drawButton).setSelected(9 == toolId && !eraser);
        findViewById(R.id.eraserButton).setSelected(9 == toolId && eraser);
        findViewById(R.id.fillButton).setSelected(5 == toolId);
        // The lasso button also stays selected for tool 8, which paste selects for images.
        findViewById(R.id.lassoButton).setSelected(7 == toolId || 8 == toolId);
        findViewById(R.id.textButton).setSelected(10 == toolId);
        findViewById(R.id.eyeDropperButton).setSelected(6 == toolId);
        // The ruler button follows the draw tool's guide flag, whatever tool is active.
        findViewById(R.id.rulerButton).setSelected(drawTool.isPreviewEnabled());
    }

    /**
     * Shows the studio coach marks (102) over the stage's buttons.
     */
    final class CoachMarks implements Runnable {
        @Override
        public void run() {
            final HashMap<String, Rect> marks = new HashMap<String, Rect>();
            // Each key names a target for the studio coach mark fragment. A missing view gives an
            // empty rect instead of failing.
            marks.put("reset_zoom", ActivityCoachMarks.getScreenRect(findViewById(R.id.resetZoomButton)));
            marks.put("draw_tools", ActivityCoachMarks.getScreenRect(findViewById(R.id.tools)));
            marks.put("undo", ActivityCoachMarks.getScreenRect(undoButton));
            marks.put("redo", ActivityCoachMarks.getScreenRect(redoButton));
            marks.put("layers", ActivityCoachMarks.getScreenRect(findViewById(R.id.layersButton)));
            marks.put("onions", ActivityCoachMarks.getScreenRect(findViewById(R.id.onionButton)));
            marks.put("copy", ActivityCoachMarks.getScreenRect(findViewById(R.id.copyButton)));
            marks.put("add_frame", ActivityCoachMarks.getScreenRect(findViewById(R.id.addFrameButton)));
            marks.put("title_buttons", ActivityCoachMarks.getScreenRect(findViewById(R.id.topBar)));
            startActivity(ActivityCoachMarks.createIntent(ActivityStage.this, 102, marks));
        }
    }

    /**
     * A warning whose only button finishes the stage.
     */
    private void showFinishDialog(int messageId, DialogInterface.OnClickListener finishListener) {
        // The dialog can't be cancelled, so the only way out is the button, which runs the given
        // listener.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_action_close, finishListener)
                .show();
    }

    /**
     * A named class holding the activity, used by every finish dialog in this file.
     */
    static final class FinishStageListener implements DialogInterface.OnClickListener {
        final ActivityStage activity;

        FinishStageListener(ActivityStage stage) {
            activity = stage;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * Follows the tool selection, and asks for the text of the text tool, which it then places
     * where the user tapped.
     */
    final class StageToolListener extends ToolManager.ToolManagerListener
            implements DialogInterface.OnClickListener {
        private EditText textInput;
        private String textValue;
        /**
         * The tap position and the original text are kept from onTextInput until the dialog's
         * button is clicked.
         */
        private float textX;
        private float textY;

        @Override
        public void onToolSelected(Tool tool) {
            updateToolButtons();
        }

        @Override
        public void onTextInput(String value, float posX, float posY) {
            textValue = value;
            textX = posX;
            textY = posY;
            // The padding is applied on the left, top and right, with none at the bottom.
            final int pad = getResources().getDimensionPixelSize(R.dimen.alert_dialog_edittext_padding);
            textInput = new SingleLineEditText(ActivityStage.this);
            textInput.setText(value);
            new AlertDialog.Builder(ActivityStage.this)
                    .setTitle(R.string.popup_title_text)
                    .setView(textInput, pad, pad, pad, 0)
                    .setPositiveButton(R.string.dialog_action_accept, this)
                    .setNegativeButton(R.string.dialog_action_cancel, this)
                    .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Accept inserts the edited text at the tapped point. Cancel with an empty original
            // inserts nothing.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                canvasView.insertText(textInput.getText().toString(), textX, textY);
            } else if (!textValue.isEmpty()) {
                // The tap took the text off the layer for editing: Cancel puts it back as it was.
                canvasView.insertText(textValue, textX, textY);
            }
        }
    }

    /**
     * Stores the kind of frame picked after a long press on add, and adds one after the current frame.
     */
    final class AddFrameChoice implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The choice is saved first, because addFrame reads it from UserSettings.
            UserSettings.setAddFrameAction(which);
            addFrame(canvasHelper.getCurrentIndex());
        }
    }

    /**
     * A swiped-away layer is removed when its snackbar goes, unless the user taps undo.
     */
    private static final class LayerRemoval extends Snackbar.Callback implements View.OnClickListener {
        private final LayersPopup.LayerRemovalAction removal;

        LayerRemoval(LayersPopup.LayerRemovalAction removal) {
            this.removal = removal;
        }

        @Override
        public void onClick(View v) {
            // Undo restores the layer. The snackbar then dismisses with DISMISS_EVENT_ACTION, so
            // onDismissed does not confirm.
            removal.cancel();
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            // Every other dismissal, such as a timeout, a swipe or being replaced, keeps the
            // removal.
            if (DISMISS_EVENT_ACTION != event) {
                removal.confirm();
            }
        }
    }
}
