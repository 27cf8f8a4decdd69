/*
 * Owns the drawing tools of the canvas: it builds each tool on first use from a numeric id, tracks
 * the active tool and the one active before it, and routes touch input to the active tool.
 * Settings for each tool live in Bundles kept by id, even for tools not yet built, so restoreState
 * may run before or after the tools exist and saveState collects their current values.
 * onTouchEvent filters each gesture through the input mask, adds speed and pressure to a shared
 * TouchData, and gives a copy of the event to the active tool, first in view coordinates and then
 * in canvas coordinates. Tools report back through the ToolListener methods, which this class
 * forwards to every ToolManagerListener or to the ToolManagerCallback.
 */
package com.video.animation.maker.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.tool.ColorHolder;
import com.video.animation.maker.canvas.tool.DrawTool;
import com.video.animation.maker.canvas.tool.EyeDropper;
import com.video.animation.maker.canvas.tool.FloodFillTool;
import com.video.animation.maker.canvas.tool.LassoTool;
import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.canvas.tool.Tool;
import com.video.animation.maker.canvas.tool.TransformTool;
import com.video.animation.maker.canvas.layer.BitmapLayer;
import com.video.animation.maker.canvas.touch.TouchData;
import com.video.animation.maker.license.FeatureCheck;
import com.video.animation.maker.util.BundleCodec;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public final class ToolManager implements Tool.ToolListener {

    /**
     * Its methods are empty, so a subclass overrides only the notifications it needs.
     */
    public static class ToolManagerListener {

        public void onToolStateChanged(Tool tool, boolean isModified) {
        }

        public void onToolSelected(Tool tool) {
        }

        public void onTextInput(String value, float posX, float posY) {
        }

        public void onToolSettingsChanged(Tool tool) {
        }
    }

    /**
     * Link to the owner, used for the history events and redraw requests that tools send through
     * this manager.
     */
    interface ToolManagerCallback {

        void onHistoryEvent(HistoryEvent event);

        void onRedrawRequested();
    }

    private final Context context;
    private final RenderHandler canvas;
    private final ToolManagerCallback callback;
    private final Set<ToolManagerListener> listeners;
    /**
     * Set from FeatureCheck.isSpenSupported at construction; when true, onTouchEvent rewrites
     * every action code before using it.
     */
    private boolean penMode;

    /**
     * Distance in pixels that the first pointer must move away from the down point before a
     * gesture counts as a drag.
     */
    private final int touchSlop;
    private final PointF lastPoint;
    private final PointF downPoint;
    /**
     * True from the first MOVE beyond touchSlop until UP or CANCEL; it has package access, so
     * other classes in this package can read it.
     */
    boolean dragging;
    /**
     * Bit flags read by onTouchEvent: 1 lets finger DOWN events through, 2 lets stylus DOWN events
     * through, 4 reads finger pressure and 8 reads stylus pressure.
     */
    private int inputMask;
    private VelocityTracker velocityTracker;
    /**
     * The tool that was active before the current one; onToolDismiss returns to it, and the
     * eyedropper passes its picked color to it.
     */
    private Tool previousTool;
    private Tool activeTool;

    private final SparseArray<Tool> tools;
    /**
     * Settings kept per tool id; clear() leaves these entries in place, so a tool that is rebuilt
     * later gets them back.
     */
    private final SparseArray<Bundle> toolStates;

    /**
     * One object reused for every event, so pointerType, which is set on DOWN, stays in force for
     * the rest of the gesture.
     */
    private final TouchData touchState;

    /**
     * createTool attaches this to each TextTool; it passes the placed text and its position to
     * every listener.
     */
    private TextTool.TextListener textListener = new TextTool.TextListener() {

        @Override
        public void onTextPlaced(String value, final float posX, final float posY) {

            Iterator<ToolManagerListener> itr = listeners.iterator();
            ToolManagerListener l;
            while (itr.hasNext()) {
                l = itr.next();
                l.onTextInput(value, posX, posY);
            }
        }
    };

    /**
     * createTool attaches this to each LassoTool. The cut-out bitmap becomes a new BitmapLayer
     * placed at the lasso bounds, and the manager switches to tool id 8, which createTool builds
     * as a TransformTool, so the selection can be moved at once.
     */
    private LassoTool.PathListener bitmapListener = new LassoTool.PathListener() {

        @Override
        public void onLassoComplete(Bitmap bitmap, Path path, RectF bounds) {

            // Create Layer
            BitmapLayer layer = new BitmapLayer();
            layer.setBitmap(bitmap);
            layer.setBounds(bounds);

            // Switch to transform tool
            TransformTool tool = (TransformTool) setActiveTool(8);
            tool.setTransformObjectWithPath(layer, path, true);
        }
    };

    public ToolManager(final Context context, final RenderHandler canvas, final ToolManagerCallback callback) {

        this.context = context;
        this.canvas = canvas;
        this.callback = callback;
        this.penMode = FeatureCheck.isSpenSupported(context);

        listeners = new HashSet<ToolManagerListener>();

        // The platform scales this value to the screen density, so the drag threshold has a
        // similar physical size on every device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();

        // 11 is 1 + 2 + 8: finger and stylus input are both accepted, and pressure is read only
        // from the stylus.
        inputMask = 11;
        previousTool = activeTool = null;

        tools = new SparseArray<Tool>();
        toolStates = new SparseArray<Bundle>();

        touchState = new TouchData();
    }

    public void addListener(final ToolManagerListener l) {
        listeners.add(l);
    }

    /**
     * Resets and deactivates the active tool, destroys every tool created so far and empties the
     * tool table; toolStates is kept, so a later getTool rebuilds a tool with the settings stored
     * there.
     */
    public void clear() {

        // Clear reference and contents
        SparseArray<Tool> t = tools;

        // Clear active tool
        if (activeTool != null) {
            activeTool.reset();
            activeTool.setInactive();
            activeTool = null;
        }
        // Cleared as well, so a later onToolDismiss cannot switch back to a tool that has been
        // destroyed.
        previousTool = null;

        Tool iTool;
        final int count = t.size();
        for (int i = 0; i < count; i++) {
            iTool = t.valueAt(i);
            if (iTool != null) {
                iTool.destroy();
            }
        }
        t.clear();

        // Recycle tracker
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Parses the text that saveState writes. After splitting on '@', each entry is three tokens:
     * the "id" tag, the tool id and the encoded bundle. For example "id@9@AAA@id@5@BBB@" gives the
     * tokens id, 9, AAA, id, 5, BBB and stores states for tools 9 and 5. A state is stored even
     * when its tool does not exist yet, and a tool that already exists loads it at once. A null
     * string changes nothing, and entries for ids not in the string stay as they are.
     */
    public void restoreState(final String state) {

        SparseArray<Tool> t = tools;
        SparseArray<Bundle> s = toolStates;

        if (state != null) {
            Bundle b;
            int toolId;
            Tool tool;

            StringTokenizer tokens;
            tokens = new StringTokenizer(state, "@");
            while (tokens.hasMoreElements()) {

                // Read type
                tokens.nextElement();
                // parseInt throws NumberFormatException for a non-numeric id, and a token count
                // that is not a multiple of three makes nextElement throw NoSuchElementException.
                toolId = Integer.parseInt((String) tokens.nextElement());

                // Decode bundle state
                b = BundleCodec.decodeBundle((String) tokens.nextElement());
                s.put(toolId, b);

                // Send state to tool
                tool = t.get(toolId);
                if (tool != null) {
                    tool.loadToolState(b);
                }
            }
        }
    }

    /**
     * Writes only the ids that have a bundle, which are the tools created through getTool and the
     * ids named in a restored state. Each tool that exists first writes its current settings into
     * its bundle, and a bundle whose encoding is empty is left out.
     */
    public String saveState() {

        SparseArray<Tool> t = tools;
        SparseArray<Bundle> s = toolStates;

        StringBuilder out = new StringBuilder();
        String outBundle;

        Bundle b;
        int toolId;
        Tool tool;

        // Set save state to all tools
        final int count = s.size();
        for (int i = 0; i < count; i++) {

            b = s.valueAt(i);
            if (b != null) {

                // Get Tool
                toolId = s.keyAt(i);
                tool = t.get(toolId);
                if (tool != null) {
                    tool.saveToolState(b);
                }

                // Append ID and bundle
                outBundle = BundleCodec.encodeBundle(b);
                if (outBundle.length() > 0) {
                    // Same layout that restoreState reads: tag, id and encoded bundle, each
                    // followed by '@'. The encoded text therefore must not contain '@', or
                    // restoreState would split it into extra tokens.
                    out.append("id" + "@" + toolId + "@" + outBundle + "@");
                }
            }
        }

        return out.toString();
    }

    /**
     * Replaces only the bits selected by range with the same bits of mask and leaves the others
     * alone. Example: with inputMask 11, setInputMask(4, 12) clears bits 4 and 8, which gives 3,
     * then sets bit 4, which gives 7: finger pressure on, stylus pressure off.
     */
    public void setInputMask(final int mask, final int range) {
        inputMask &= ~range;
        inputMask |= (mask & range);
    }

    public void pauseActiveTool() {
        if (activeTool != null) {
            activeTool.reset();
        }
    }

    /**
     * Returns the tool that is active afterwards. If its id already matches, the same tool comes
     * back and listeners are not notified. A successful switch returns the new tool. If the active
     * tool is busy or the id cannot be created, the result is null and the active tool stays the
     * same.
     */
    public Tool setActiveTool(final int toolId) {

        Tool newTool = activeTool;

        if (isToolBusy()) {
            Log.w("ToolManager", "setActiveTool() -> Tool is busy can not change tool!");
            newTool = null;

        } else if (activeTool == null || activeTool.getToolId() != toolId) {

            newTool = getTool(toolId);
            if (newTool != null) {

                // Unset current tool
                if (activeTool != null) {
                    activeTool.setInactive();
                    // Only one level is kept; each switch overwrites the tool remembered before.
                    previousTool = activeTool;
                }

                // Set new
                activeTool = newTool;
                activeTool.setActive();

                // Notify listeners
                Iterator<ToolManager.ToolManagerListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    itr.next().onToolSelected(newTool);
                }
            }
        }

        return newTool;
    }

    public Tool getActiveTool() {
        return activeTool;
    }

    public int getActiveToolId() {
        return activeTool == null ? -1 : activeTool.getToolId();
    }

    /**
     * Returns the cached tool, or builds one with createTool and gives it the bundle stored for
     * its id. If there is none, a new empty bundle is stored, so saveState includes this tool from
     * then on. An unknown id returns null and stores nothing.
     */
    public Tool getTool(int toolId) {

        SparseArray<Tool> t = tools;
        SparseArray<Bundle> s = toolStates;

        Tool tool = t.get(toolId);
        if (tool == null) {
            tool = createTool(toolId, context, canvas);

            if (tool != null) {
                Bundle b = s.get(toolId);
                if (b == null) {
                    b = new Bundle();
                    s.put(toolId, b);
                }

                // Assign state
                tool.loadToolState(b);
                t.put(toolId, tool);

            } else {
                Log.w("ToolManager", "getTool() -> Unable to create tool! Invalid toolId? toolId=" + toolId);
            }
        }

        return tool;
    }

    /**
     * A tool with unsaved changes blocks both setActiveTool and setLastActiveTool.
     */
    public boolean isToolBusy() {
        return activeTool == null ? false : activeTool.isModified();
    }

    /**
     * The event goes to the active tool only when its type equals that tool's id; otherwise the
     * result is false, so the caller can handle the event another way.
     */
    public boolean undoOnActiveTool(RenderHandler canvas, HistoryEvent event) {
        Tool tool = getActiveTool();
        return tool == null || tool.getToolId() != event.getType() ? false : tool.undoHistory(canvas, event);
    }

    public boolean redoOnActiveTool(RenderHandler canvas, HistoryEvent event) {
        Tool tool = getActiveTool();
        return tool == null || tool.getToolId() != event.getType() ? false : tool.redoHistory(canvas, event);
    }

    /**
     * Only tools created so far receive the transform through onCanvasAttached.
     */
    public void applyToAllTools(CanvasTransform transform) {

        SparseArray<Tool> t = tools;

        Tool iTool;
        final int count = t.size();
        for (int i = 0; i < count; i++) {
            iTool = t.valueAt(i);
            iTool.onCanvasAttached(transform);
        }
    }

    /**
     * Returns false when there is no active tool or when a DOWN event is masked out. Otherwise the
     * result is whatever the tool's two touch handlers return, or true for a MOVE that is too
     * small to pass on.
     */
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {

        boolean consumed = false;
        int action = event.getActionMasked();

        final TouchData touch = touchState;
        final RenderHandler canvas = this.canvas;
        VelocityTracker velocityTracker = this.velocityTracker;
        Tool tool = activeTool;
        if (tool == null) {
            return consumed;
        }

        // Fix Spen Action
        if (penMode) {
            // The action code is replaced by the result of FeatureCheck.toSlotIndex and written
            // back into the event, so the tool sees the same value that the checks below use.
            action = FeatureCheck.toSlotIndex(action);
            event.setAction(action);
        }

        // Must ignore unmasked inputs
        if (MotionEvent.ACTION_DOWN == action) {
            // The pointer type comes from the first pointer at DOWN. Only DOWN is checked against
            // the mask, so every later event of an accepted gesture passes through.
            if (MotionEvent.TOOL_TYPE_STYLUS == event.getToolType(0)) {
                touch.pointerType = 1;
                if ((inputMask & 2) == 0) {
                    return consumed;
                }
            } else {
                touch.pointerType = 0;
                if ((inputMask & 1) == 0) {
                    return consumed;
                }
            }

            // Reset
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
                this.velocityTracker = velocityTracker;

            } else {
                velocityTracker.clear();
            }

            // The one tracker is reused across gestures and cleared at each DOWN, so the speed
            // never includes movement from the previous gesture.
            touch.speed = 0;
            // Pressure starts at 1, so tools get full pressure when the mask turns pressure
            // reading off.
            touch.pressure = 1f;

            downPoint.set(event.getX(0), event.getY(0));
            lastPoint.set(downPoint);

        } else if (MotionEvent.ACTION_MOVE == action) {

            if (!dragging) {
                // Uses the larger of the two axis distances. Example: with touchSlop 8, a move of
                // 5 px right and 9 px down passes it, starts the drag and asks for one redraw.
                if (Math.max(Math.abs(downPoint.x - event.getX(0)), Math.abs(downPoint.y - event.getY(0))) > touchSlop) {
                    dragging = true;
                    callback.onRedrawRequested();
                }
            }

            // Ignore too close MOVE events
            float xDiff = Math.abs(event.getX(0) - lastPoint.x);
            float yDiff = Math.abs(event.getY(0) - lastPoint.y);
            // A MOVE less than one pixel from the last passed point on both axes is dropped but
            // reported as consumed. lastPoint does not change then, so small steps add up: moves
            // of 0.4 px and then 0.7 px to the right are skipped and passed on respectively.
            if (1f <= xDiff || 1f <= yDiff) {
                lastPoint.set(event.getX(0), event.getY(0));
            } else {
                return true;
            }
        }

        // The tool gets a copy without history points, so the transformEvent call below changes
        // this copy and not the caller's event.
        touch.event = MotionEvent.obtainNoHistory(event);
        if (1 == touch.pointerType) {
            if ((inputMask & 8) != 0) {
                touch.hasPressure = true;
                touch.pressure = event.getPressure();
            }
        } else {
            if ((inputMask & 4) != 0) {
                touch.hasPressure = true;
                touch.pressure = event.getPressure();
            }
        }

        // Update speed
        velocityTracker.addMovement(event);
        // The unit is 10 ms, so velocities are in pixels per 10 ms. The speed is the length of the
        // vector: x 3 and y 4 give 5.
        velocityTracker.computeCurrentVelocity(10);
        touch.speed = (float) Math.sqrt(Math.pow(velocityTracker.getXVelocity(), 2) + Math.pow(velocityTracker.getYVelocity(), 2));

        // Update touch state
        consumed = tool.onViewTouch(touch);
        canvas.transformEvent(touch.event);
        consumed |= tool.onCanvasTouch(touch);
        // The copy is recycled as soon as both calls return, so a tool must not keep touch.event.
        touch.event.recycle();
        touch.event = null;

        if (MotionEvent.ACTION_UP == action
                || MotionEvent.ACTION_CANCEL == action) {
            dragging = false;
        }

        return consumed;
    }

    public void drawOverlay(Canvas canvas, Rect dirty) {
        if (activeTool != null) {
            activeTool.draw(canvas, dirty);
        }
    }

    /**
     * Maps ids to tools: 10 TextTool, 6 EyeDropper, 9 DrawTool, 5 FloodFillTool, 7 LassoTool and 8
     * TransformTool; any other id gives null. Each tool gets this manager as its ToolListener,
     * which routes its callbacks to the methods below.
     */
    private Tool createTool(int toolId, Context context, RenderHandler kernel) {
        Tool tool = null;
        switch (toolId) {
            case 10: {
                TextTool textTool = new TextTool(context, kernel, this);
                textTool.setListener(textListener);
                tool = textTool;
            }
            break;

            case 6: {
                tool = new EyeDropper(context, kernel, this);
            }
            break;

            case 9: {
                tool = new DrawTool(context, kernel, this);
            }
            break;

            case 5: {
                tool = new FloodFillTool(context, kernel, this);
            }
            break;

            case 7: {
                LassoTool lassoTool = new LassoTool(context, kernel, this);
                lassoTool.setListener(bitmapListener);
                tool = lassoTool;
            }
            break;

            case 8: {
                tool = new TransformTool(context, kernel, this);
            }
            break;
        }

        return tool;
    }

    @Override
    public void onToolModified(Tool tool, boolean changeState) {

        Iterator<ToolManagerListener> itr = listeners.iterator();

        ToolManagerListener rl;
        while (itr.hasNext()) {
            rl = itr.next();
            rl.onToolStateChanged(tool, changeState);
        }
    }

    @Override
    public void onHistoryChanged(HistoryEvent event) {
        callback.onHistoryEvent(event);
    }

    @Override
    public void onRedrawRequested() {
        callback.onRedrawRequested();
    }

    /**
     * Only the active tool may dismiss itself; a request with a different id is logged and
     * ignored. For the EyeDropper, id 6, a picked color other than 0 goes to the previous tool if
     * that tool is a ColorHolder, and then the previous tool becomes active again.
     */
    @Override
    public void onToolDismiss(int toolId) {

        Tool tool = activeTool;
        if (tool == null || tool.getToolId() != toolId) {
            Log.w("ToolManager", "onToolDismiss() -> Invalid toolId requesting dismiss! "
                    + "ActiveTool=" + (tool == null ? "none" : tool.toString()) + " callerTool=" + toolId);

        } else {

            // Save delta color to brush
            if (6 == toolId) {

                EyeDropper ed = (EyeDropper) tool;
                final int delta = ed.getCurrentColor();
                if (delta != 0
                        && previousTool != null) {

                    // Set color to previous tool
                    if (previousTool instanceof ColorHolder) {
                        ColorHolder iter = (ColorHolder) previousTool;
                        iter.setColor(delta);
                    }
                }
            }

            // After an eyedropper pick, this makes the tool that received the color active again.
            setLastActiveTool();
        }
    }

    @Override
    public void onToolSettingsChanged(Tool tool) {

        Iterator<ToolManagerListener> itr = listeners.iterator();

        ToolManagerListener rl;
        while (itr.hasNext()) {
            rl = itr.next();
            rl.onToolSettingsChanged(tool);
        }
    }

    /**
     * Swaps back to previousTool and clears it. Does nothing when there is no previous tool or
     * while the active tool is busy.
     */
    private void setLastActiveTool() {

        Tool newTool = activeTool;

        if (isToolBusy()) {

            Log.w("ToolManager", "setLastActiveTool() -> Tool is busy can not change tool!");

        } else if (activeTool != null && previousTool != null) {

            // Disable
            activeTool.setInactive();

            // Set last tool to current
            newTool = previousTool;
            activeTool = newTool;
            // Cleared so that each dismiss goes back only one step; a second dismiss finds no
            // previous tool.
            previousTool = null;

            if (activeTool != null) {
                activeTool.setActive();
            }

            // Notify listeners
            Iterator<ToolManagerListener> itr = listeners.iterator();

            ToolManagerListener rl;
            while (itr.hasNext()) {
                rl = itr.next();
                rl.onToolSelected(newTool);
            }
        }
    }

}
