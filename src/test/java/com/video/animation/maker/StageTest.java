/*
 * Drives the drawing activity under Robolectric with native graphics, opening it either on a
 * freshly inserted 320x180 project or on the Demo project picked from home. Each test goes through
 * open, which fills the controller, stage, canvas and projectId fields that every helper reads,
 * and close tears the activity down afterwards. Touches are given in project pixels and mapped to
 * view coordinates with the canvas transform, and each action ends with settle so the canvas and
 * render loopers are idle before a bitmap is read. Counts of non-transparent pixels show whether a
 * drawing appeared, vanished or came back.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.canvas.CanvasView;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.tool.ColorHolder;
import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.widget.ColorWheelView;
import com.video.animation.maker.widget.PopupSeekView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The drawing stage as a user works in it; canvas points are project pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StageTest {
    /**
     * Null until a test opens the stage; close checks it so a test that fails before opening has
     * nothing to tear down.
     */
    private ActivityController<ActivityStage> controller;
    private ActivityStage stage;
    private CanvasView canvas;
    /**
     * Read back from the intent's "project_id" extra, or 0 when the extra is absent.
     */
    private long projectId;

    @After
    public void close() {
        if (null != controller) {
            // Pause, then stop, then destroy, the order in which Android delivers these callbacks.
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the canvas and render threads wait with nothing due. */
    private static void settle() throws Exception {
        // The condition is polled until true; it ANDs over every looper the shadow knows, so one
        // busy looper keeps it false.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                boolean idle = true;
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // A looper whose thread has ended counts as idle, so a finished thread cannot
                    // hold the result at false.
                    idle &= !looper.getThread().isAlive() || shadowOf(looper).isIdle();
                }
                return idle;
            }
        });
    }

    /** Opens the stage; its canvas gets a surface of the view's size. */
    private void open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(ActivityStage.class, intent).setup();
        stage = controller.get();
        projectId = intent.getLongExtra("project_id", 0);
        // The canvas view is the first child of the container.
        canvas = (CanvasView) ((ViewGroup) stage.findViewById(R.id.canvasContainer)).getChildAt(0);
        // Robolectric gives the SurfaceView a fake holder, so the surface callbacks are fired here
        // by hand: created first, then changed with RGBA_8888 and the view's own size, as a real
        // surface would report them.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(canvas).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
        settle();
    }

    /** A new 320x180 project in the stage. */
    private void openNew() throws Exception {
        // External storage must read as mounted before the project is created and opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectRecord record = new ProjectRecord();
        record.canvasWidth = 320;
        record.canvasHeight = 180;
        record.fps = 12;
        // The returned id goes in under "project_id", the key that open reads back into projectId.
        long id = ProjectsManager.insertProject(RuntimeEnvironment.getApplication(), record);
        open(new Intent(RuntimeEnvironment.getApplication(), ActivityStage.class).putExtra("project_id", id));
    }

    /**
     * Clicks a stage view by id, then waits so assertions see the effect of the click.
     */
    private void click(int id) throws Exception {
        stage.findViewById(id).performClick();
        settle();
    }

    /** One finger down on the first point, through the others, up on the last. */
    private void drag(float... points) throws Exception {
        // mapPoints transforms the array in place, so the caller's values are overwritten; the
        // ruler test passes a clone for this reason.
        canvas.getCanvasSync().getTransform().matrix.mapPoints(points);
        // Every event uses this one time as both its down time and its event time.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first pair is DOWN, the last pair UP, the rest MOVE. A single pair would send
            // only DOWN, so taps pass the same point twice, as in drag(60, 90, 60, 90).
            int action = 0 == i ? MotionEvent.ACTION_DOWN : points.length - 2 == i ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, action, points[i], points[i + 1], 0));
        }
        settle();
    }

    /**
     * Eleven points spaced evenly from start to end, both included: i runs 0 to 20 in steps of 2,
     * so the fraction is i / 20. For stroke(20, 20, 100, 40) the second point is (28, 22) and the
     * sixth is (60, 30).
     */
    private void stroke(float x0, float y0, float x1, float y1) throws Exception {
        float[] points = new float[22];
        for (int i = 0; i < 22; i += 2) {
            points[i] = x0 + (x1 - x0) * i / 20;
            points[i + 1] = y0 + (y1 - y0) * i / 20;
        }
        drag(points);
    }

    /**
     * Every pixel check reads this bitmap of the render handler; strokes on the current frame are
     * expected to land here.
     */
    private Bitmap layer2() {
        return canvas.getCanvasSync().bitmapLayer2;
    }

    private static int alpha(Bitmap bitmap, int x, int y) {
        // getPixel returns packed ARGB; the unsigned shift leaves only the alpha byte, 0 to 255,
        // with no sign spreading from a high bit.
        return bitmap.getPixel(x, y) >>> 24;
    }

    private static int painted(Bitmap bitmap) {
        return painted(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Pixels that are not transparent in the box. */
    private static int painted(Bitmap bitmap, int left, int top, int right, int bottom) {
        // The box is half-open: painted(b, 0, 50, 320, 180) checks rows 50 to 179 across the full
        // 320-pixel width.
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += 0 == alpha(bitmap, x, y) ? 0 : 1;
            }
        }
        return n;
    }

    @Test
    public void strokeOnTheDemoIsSavedOnPauseAndShownOnReopen() throws Exception {
        ActivityHome home = AppStart.launch();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        int row = 0;
        // Steps through the visible rows until one shows the Demo project's name.
        while (!AppStart.visibleTexts(list.getChildAt(row)).contains("Demo")) {
            row++;
        }
        list.getChildAt(row).performClick();
        // The intent home fired for the click; it is reused for both opens so the reopen targets
        // the same project.
        Intent intent = shadowOf(home).getNextStartedActivity();
        open(intent);
        // Runs across the Demo project's canvas; its sixth point, halfway along, is (700, 430),
        // the pixel checked after saving and reopening.
        stroke(600, 420, 800, 440);
        final RecyclerView presets = colorPresets();
        // The add button in the colour popup that colorPresets just opened.
        View addPreset = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.addPreset);
        addPreset.performClick();
        addPreset.performClick();
        // the two free presets beside the eight built-in ones
        assertEquals(10, presets.getAdapter().getItemCount());
        // Pausing is what writes the frame to disk; the file is found by project id, the active
        // layer id from the saved layers state, and the id of frame 0.
        controller.pause();
        LayersManager layers = new LayersManager();
        layers.loadState(ProjectsManager.getProject(projectId).layersState);
        Bitmap saved = BitmapFactory.decodeFile(FileManager.getLayerFile(FileManager.getProjectsDir(stage), projectId,
                layers.getActiveLayerId(), ProjectsManager.getFrameId(App.getDatabase(), projectId, 0)).getPath());
        assertEquals(255, alpha(saved, 700, 430));
        controller.stop().destroy();
        // Waits until the stored presets mention "Preset 2" before reopening, so the new stage
        // reads both added presets.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(UserSettings.getUserColorPresetsState()).contains("Preset 2");
            }
        });
        open(intent);
        assertEquals(255, alpha(layer2(), 700, 430));
        // Same pixel count as the saved file, so the reopened frame is the saved one.
        assertEquals(painted(saved), painted(layer2()));
        assertEquals(10, colorPresets().getAdapter().getItemCount());
    }

    /** Opens the colour popup and waits for its presets. */
    private RecyclerView colorPresets() throws Exception {
        // The colour popup is the latest popup window once this click has been handled.
        click(R.id.colorButton);
        final RecyclerView presets = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.presetsList);
        // The presets list fills after the popup shows, so the wait lasts until the adapter has at
        // least one item.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return 0 < presets.getAdapter().getItemCount();
            }
        });
        return presets;
    }

    @Test
    public void eachFrameKeepsItsOwnDrawingAndUndoHistory() throws Exception {
        openNew();
        stroke(20, 20, 100, 40);
        int first = painted(layer2());
        click(R.id.addFrameButton);
        // A new frame starts empty.
        assertEquals(0, painted(layer2()));
        stroke(150, 100, 300, 160);
        int second = painted(layer2());
        // Undo here removes only the second frame's stroke.
        click(R.id.undoButton);
        assertEquals(0, painted(layer2()));
        click(R.id.redoButton);
        assertEquals(second, painted(layer2()));
        RecyclerView timeline = (RecyclerView) stage.findViewById(R.id.timeline);
        // Selecting the first frame brings its stroke back; undo there then clears it without
        // touching the second frame.
        row(timeline, 0).performClick();
        settle();
        assertEquals(first, painted(layer2()));
        click(R.id.undoButton);
        assertEquals(0, painted(layer2()));
        row(timeline, 1).performClick();
        settle();
        assertEquals(second, painted(layer2()));
        // One add gives three items here and two adds give four in the long-press test, so each
        // add grows the timeline by one.
        assertEquals(3, timeline.getAdapter().getItemCount());
    }

    @Test
    public void longPressOnAddFramePicksTheKindOfFrameThatAddKeepsAdding() throws Exception {
        openNew();
        stroke(20, 20, 100, 40);
        int drawn = painted(layer2());
        // The long press opens a list dialog of frame kinds; item 1 is picked below.
        stage.findViewById(R.id.addFrameButton).performLongClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        settle();
        // The frame added with this choice carries the same drawing, and a plain click afterwards
        // adds that kind again.
        assertEquals(drawn, painted(layer2()));
        click(R.id.addFrameButton);
        assertEquals(drawn, painted(layer2()));
        assertEquals(4, ((RecyclerView) stage.findViewById(R.id.timeline)).getAdapter().getItemCount());
        // Puts back the stored add-frame action that the long-press choice changed.
        UserSettings.setAddFrameAction(0);
    }

    @Test
    public void rulerGuideStraightensStrokesUntilTurnedOff() throws Exception {
        openNew();
        click(R.id.rulerButton);
        // y alternates between 30 and 70, starting and ending at y 30.
        float[] zigzag = {60, 30, 90, 70, 120, 30, 150, 70, 180, 30, 210, 70, 240, 30};
        // Cloned because drag overwrites its array with mapped points.
        drag(zigzag.clone());
        assertTrue(painted(layer2()) > 0);
        // With the ruler on, nothing reaches row 50 or below although the zigzag goes down to y
        // 70, so the line stayed straight between (60, 30) and (240, 30).
        assertEquals(0, painted(layer2(), 0, 50, 320, 180));
        click(R.id.rulerButton);
        drag(zigzag.clone());
        assertTrue(painted(layer2(), 0, 50, 320, 180) > 0);
    }

    @Test
    public void fillPaintsOnlyTheRegionAroundTheTap() throws Exception {
        openNew();
        // A vertical line at x 160 that overshoots both edges, splitting the canvas into two
        // regions with no gap at top or bottom.
        stroke(160, -10, 160, 190);
        click(R.id.fillButton);
        drag(60, 90, 60, 90);
        // The fill completes after the tap has been handled, so the test waits for the tapped
        // pixel to gain alpha.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return 0 != alpha(layer2(), 60, 90);
            }
        });
        // The colour tool 5 holds is what the tapped region must be filled with.
        int color = ((ColorHolder) canvas.getToolManager().getTool(5)).getColor();
        // Opposite corners of the left region get the colour, while everything right of x 170
        // stays empty.
        assertEquals(color, layer2().getPixel(0, 0));
        assertEquals(color, layer2().getPixel(150, 179));
        assertEquals(0, painted(layer2(), 170, 0, 320, 180));
    }

    @Test
    public void layersPopupAddsUpToTheFreeLimitAndRemovesASwipedLayerUnlessUndone() throws Exception {
        openNew();
        click(R.id.layersButton);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View add = popup.getContentView().findViewById(R.id.addLayerButton);
        // Three taps leave only three stored layers and a dialog showing, so the free limit
        // stopped an add.
        add.performClick();
        add.performClick();
        add.performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, ProjectsManager.getLayers(App.getDatabase(), projectId).size());
        stroke(40, 40, 280, 140);
        RecyclerView rows = (RecyclerView) popup.getContentView().findViewById(R.id.layers);
        // A swiped row first shows its undo container while the removal is pending.
        swipe(rows, 2);
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.undo_container).getVisibility());
        stage.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Advances the main looper clock by five seconds so any delayed removal has run before the
        // layer count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.main_container).getVisibility());
        assertEquals(3, ProjectsManager.getLayers(App.getDatabase(), projectId).size());
        // The second swipe has no undo, so after the delay the layer is removed.
        swipe(rows, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(2, ProjectsManager.getLayers(App.getDatabase(), projectId).size());
        // The stroke drawn earlier is gone from layer2 once the swiped layer is removed.
        assertEquals(0, painted(layer2()));
    }

    @Test
    public void layerRowUndoKeepsTheSwipedLayer() throws Exception {
        openNew();
        click(R.id.layersButton);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(R.id.addLayerButton).performClick();
        settle();
        RecyclerView rows = (RecyclerView) content.findViewById(R.id.layers);
        swipe(rows, 1);
        row(rows, 1).findViewById(R.id.btn_undo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.main_container).getVisibility());
        assertEquals(2, ProjectsManager.getLayers(App.getDatabase(), projectId).size());
    }

    /**
     * findViewHolderForAdapterPosition finds only rows that are laid out, so the row must be on
     * screen.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes the row away as the list's ItemTouchHelper reports it (Robolectric draws no swipe). */
    private void swipe(RecyclerView rows, int position) throws Exception {
        // Reflection reaches RecyclerView's private decoration list and ItemTouchHelper's private
        // callback.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        // The decoration at index 1 is taken as the ItemTouchHelper, which depends on the order
        // decorations were added to this list.
        Object helper = ((List<?>) decorations.get(rows)).get(1);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(rows.findViewHolderForAdapterPosition(position), ItemTouchHelper.END);
        settle();
    }

    @Test
    public void lassoCutsTheSelectionAndTheTransformToolMovesIt() throws Exception {
        openNew();
        stroke(40, 40, 100, 60);
        int drawn = painted(layer2());
        click(R.id.lassoButton);
        // A closed rectangle from (20, 20) to (120, 80) that surrounds the stroke from (40, 40) to
        // (100, 60).
        drag(20, 20, 70, 20, 120, 20, 120, 50, 120, 80, 70, 80, 20, 80, 20, 50, 20, 20);
        assertEquals(8, canvas.getToolManager().getActiveToolId());
        // Starts inside the selection, so it moves by (150, 80): the stroke now spans about x 190
        // to 250 and y 120 to 140.
        stroke(70, 50, 220, 130);
        // A tap outside the selection at (10, 170).
        drag(10, 170, 10, 170);
        assertEquals(7, canvas.getToolManager().getActiveToolId());
        assertEquals(0, painted(layer2(), 0, 0, 130, 90));
        // The old box is empty and the lower-right part holds at least the drawn pixels, so the
        // selection was cut and moved, not copied.
        assertTrue(painted(layer2(), 130, 90, 320, 180) >= drawn);
    }

    @Test
    public void textIsPlacedWhereTheUserTapped() throws Exception {
        openNew();
        click(R.id.textButton);
        drag(60, 45, 60, 45);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is the first child of the dialog's custom view container.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        int text = painted(layer2(), 0, 0, 160, 90);
        assertTrue(text > 0);
        // All painted pixels fall inside the top-left quarter, 0 to 160 by 0 to 90, around the tap
        // at (60, 45).
        assertEquals(text, painted(layer2()));
        // Tapping the text again reopens the dialog; cancelling it leaves the pixels as they were.
        drag(60, 45, 60, 45);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(text, painted(layer2()));
        // A tap in the far corner changes nothing either.
        drag(300, 170, 300, 170);
        assertEquals(text, painted(layer2()));
        assertTrue(stage.findViewById(R.id.undoButton).isEnabled());
    }

    @Test
    public void onionSettingsAskToUnlockAndTheirResultFadesTheEarlierFramesInFrameOrder() throws Exception {
        openNew();
        // While locked, the settings ask to unlock and hand back RESULT_CANCELED.
        ActivityOnionSettings settings = openOnionSettings();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Frame 0 gets a line at y 30 and frame 1 one at y 90, then a third frame becomes current.
        stroke(20, 30, 300, 30);
        click(R.id.addFrameButton);
        stroke(20, 90, 300, 90);
        click(R.id.addFrameButton);
        Bitmap below = canvas.getCanvasSync().bitmapLayer0;
        // Before unlocking, only the nearest earlier frame shows, at 51 of 255 (0.2); frame 0 is
        // not shown at all.
        assertEquals(51, alpha(below, 160, 90), 2);
        assertEquals(0, alpha(below, 160, 30));
        // Unlocked only while the settings open, then locked again.
        UnlockerPrefs.setUnlocked(true);
        settings = openOnionSettings();
        UnlockerPrefs.setUnlocked(false);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Hands the stage the settings' RESULT_OK, which makes it redraw with the new onion
        // values.
        shadowOf(stage).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        settle();
        // nearest frame at the end alpha (0.6), the one before it at the start alpha (0.2), as the preview shows
        assertEquals(153, alpha(below, 160, 90), 2);
        assertEquals(51, alpha(below, 160, 30), 2);
    }

    /** Opens the onion settings from the stage, taps 2 on the frames bar and goes back. */
    private ActivityOnionSettings openOnionSettings() throws Exception {
        click(R.id.onionButton);
        Intent intent = shadowOf(stage).getNextStartedActivity();
        ActivityOnionSettings settings = Robolectric.buildActivity(ActivityOnionSettings.class, intent).setup().get();
        SeekBar bar = (SeekBar) settings.findViewById(R.id.seekBarFrames);
        // The thumb position for progress 2: the left padding plus 2 / max of the track width.
        // With a max of 10 and a 300-pixel track, x lands 60 pixels past the padding.
        float x = bar.getPaddingLeft() + 2 * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(2, bar.getProgress());
        // Going back is what sets the result code the caller checks.
        settings.onBackPressed();
        return settings;
    }

    @Test
    public void surfaceShowsTheBackgroundColourAndAPreviewScaledSmoothly() throws Exception {
        openNew();
        final Bitmap surface = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        RenderHandler renderer = canvas.getCanvasSync();
        // Every lockCanvas returns a canvas over a plain bitmap the test can read; the Rect
        // overload delegates so partial redraws land there too.
        renderer.setSurfaceHolder(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return lockCanvas();
            }

            @Override
            public Canvas lockCanvas() {
                return new Canvas(surface);
            }
        });
        // The background image is cleared so only the grey colour shows.
        canvas.setCanvasBackground(null);
        canvas.setCanvasBackgroundColor(Color.GRAY);
        renderer.refresh(null);
        settle();
        assertEquals(Color.GRAY, surface.getPixel(0, 0));
        // a frame black on the left half and white on the right: a smooth scale blends them where they meet
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        new Canvas(frame).drawRect(0, 0, 160, 180, new Paint());
        renderer.drawToSurface(frame, false);
        float[] middle = {160, 90};
        // The project centre, where black meets white, mapped to surface coordinates.
        renderer.getTransform().matrix.mapPoints(middle);
        int blended = 0;
        // Scans eight pixels across the seam and counts those whose red is strictly between 0 and
        // 255; a nearest-pixel scale would leave only 0 or 255.
        for (int x = (int) middle[0] - 4; x < middle[0] + 4; x++) {
            int red = Color.red(surface.getPixel(x, (int) middle[1]));
            blended += 0 < red && red < 255 ? 1 : 0;
        }
        assertTrue(blended > 0);
    }

    @Test
    public void textPopupSizeSliderShowsTheToolsSizeAndASecondFingerKeepsTheDraggedOne() throws Exception {
        openNew();
        click(R.id.textButton);
        // The second click on the chosen text tool brings up its popup.
        click(R.id.textButton);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextTool text = (TextTool) canvas.getToolManager().getTool(10);
        PopupSeekView size = (PopupSeekView) popup.findViewById(R.id.textSizeSeekBar);
        // The slider is offset by 10 from the size: size 30 shows as progress 20.
        assertEquals(text.getSize() - 10, size.getProgress());

        // a second finger lands while the first drags the size
        float x = size.getWidth() / 2f, y = size.getHeight() / 2f;
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        int dragged = text.getSize();
        // POINTER_DOWN for pointer index 1, shifted into the action's index bits; the size must
        // not change when it arrives.
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 0));
        assertEquals(dragged, text.getSize());
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colourPopupWheelShowsTheDrawToolsColour() throws Exception {
        openNew();
        click(R.id.colorButton);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The wheel must show the colour held by tool 9.
        int color = ((ColorHolder) canvas.getToolManager().getTool(9)).getColor();
        assertEquals(color, ((ColorWheelView) popup.findViewById(R.id.colorWheel)).getActiveColor());
    }
}
