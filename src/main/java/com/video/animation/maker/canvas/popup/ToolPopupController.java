/*
 * Owns a single PopupWindow and swaps tool settings panels into it: brush, eraser, layers, ruler,
 * color picker and text. Each show method either reshows the panel that is already active or
 * creates its panel on first use, records the panel id in activePopup and hands it to showPopup.
 * showPopup dismisses the current content, places the window and notifies the new content through
 * onShown. Positions are remembered per panel id, first computed from the anchor and later updated
 * when the user drags the panel, since the controller is the touch listener of every content root.
 * Lazily created panels receive the toolManager field as it is at creation, so setToolManager
 * should come first.
 */
package com.video.animation.maker.canvas.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;

@SuppressLint("ClickableViewAccessibility")
public class ToolPopupController implements View.OnTouchListener {

    /**
     * Callbacks to the owner: color changes and preset checks are forwarded from the color picker,
     * and the host is handed to the layers popup as its settings listener.
     */
    public static interface ToolHost {
        void onColorChanged(int color);
        void onLayerRemoval(LayersPopup.LayerRemovalAction removal);
        boolean canAddPreset();
        boolean canAddLayer();
    }

    /**
     * One window serves all panels, so at most one panel is on screen at a time.
     */
    private PopupWindow popupWindow;
    private BrushSettingsPopup brushPopup;
    private EraserSettingsPopup eraserPopup;
    private LayersPopup layersPopup;
    private RulerPopup rulerPopup;
    private TextSettingsPopup textPopup;
    private ColorPickerPopup colorPicker;

    private PopupContent contentPopup;

    private View anchorView;

    /**
     * Popup ids are 1 brush, 2 eraser, 4 layers, 5 ruler, 6 color and 7 text; 0 means no popup has
     * been shown yet.
     */
    private int activePopup;

    // Last popup position per popup type.
    private SparseArray<Integer[]> savedPositions;

    /**
     * Top-left window coordinates passed to showAtLocation and update; they hold the position of
     * the active panel.
     */
    private int popupX;
    private int popupY;

    /**
     * Offset from the finger's raw position to the popup origin, taken on ACTION_DOWN so the popup
     * keeps its grab point while it is dragged.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    private Context context;
    private ToolHost host;
    private ToolManager toolManager;

    /**
     * Creates the window sized to its content and builds the color picker eagerly;
     * INPUT_METHOD_NEEDED lets the window work alongside the soft keyboard.
     */
    public ToolPopupController(Context context, ToolHost host) {
        this.context = context;
        this.host = host;
        savedPositions = new SparseArray<>();

        popupWindow = new PopupWindow(context, null, 0);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        colorPicker = new ColorPickerPopup(this.context);
        colorPicker.setOnColorChangedListener(colorListener);
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;

        colorPicker.setToolManager(this.toolManager);
    }

    public boolean isBrushShowing() {
        // True only while the brush panel is the active content and the window is on screen; the
        // other is*Showing methods follow the same pattern with their own ids.
        return 1 == activePopup && isPopupShowing();
    }

    public boolean isColorShowing() {
        return 6 == activePopup && isPopupShowing();
    }

    public boolean isEraserShowing() {
        return 2 == activePopup && isPopupShowing();
    }

    public boolean isLayersShowing() {
        return 4 == activePopup && isPopupShowing();
    }

    public boolean isRulerShowing() {
        return 5 == activePopup && isPopupShowing();
    }

    public boolean isTextShowing() {
        return 7 == activePopup && isPopupShowing();
    }

    public void showBrushPopup(View anchor, int anchorHint) {
        // The same panel requested again is reshown at its last position if hidden, and nothing is
        // rebuilt; the other show methods repeat this check for their own ids.
        if (1 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        BrushSettingsPopup popup = brushPopup;
        if (null == popup) {
            // Created once and cached; setToolManager receives whatever manager is set at that
            // moment.
            popup = new BrushSettingsPopup(context);
            popup.setToolManager(toolManager);
            brushPopup = popup;
        }

        activePopup = 1;
        showPopup(popup, anchor, anchorHint);
    }

    public void showEraserPopup(View anchor, int anchorHint) {
        if (2 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        EraserSettingsPopup popup = eraserPopup;
        if (null == popup) {
            popup = new EraserSettingsPopup(context);
            popup.setToolManager(toolManager);
            eraserPopup = popup;
        }

        activePopup = 2;
        showPopup(popup, anchor, anchorHint);
    }

    public void showLayersPopup(View anchor, int anchorHint) {
        if (4 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        // The layers popup is created eagerly through setFrames and setActiveFrame as well, so
        // it is obtained from getLayersPopup.
        activePopup = 4;
        showPopup(getLayersPopup(), anchor, anchorHint);
    }

    public void showRulerPopup(View anchor, int anchorHint) {
        if (5 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        RulerPopup popup = rulerPopup;
        if (null == popup) {
            popup = new RulerPopup(context);
            popup.setToolManager(toolManager);
            rulerPopup = popup;
        }

        activePopup = 5;
        showPopup(popup, anchor, anchorHint);
    }

    public void showColorPopup(View anchor, int anchorHint) {
        if (6 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        // The color picker is built in the constructor, so it needs no lazy creation here.
        activePopup = 6;
        showPopup(colorPicker, anchor, anchorHint);
    }

    public void showTextPopup(View anchor, int anchorHint) {
        if (7 == activePopup) {
            if (!isPopupShowing()) {
                showPopupAtAnchor();
            }

            return;
        }

        TextSettingsPopup popup = textPopup;
        if (null == popup) {
            popup = new TextSettingsPopup(context);
            popup.setToolManager(toolManager);
            textPopup = popup;
        }

        activePopup = 7;
        showPopup(popup, anchor, anchorHint);
    }

    public void dismissPopup() {
        // Dismissing fires dismissListener, which calls onHidden on the current content.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return popupWindow.isShowing();
    }

    public void setFrames(FramesManager framesManager, LayersManager layersManager) {
        getLayersPopup().bindLayers(framesManager, layersManager);
    }

    public void setActiveFrame(long frameId) {
        getLayersPopup().setActiveFrameId(frameId);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // With the popup at x 100 and the finger at raw x 150 the offset is -50, so moving the
            // finger to 200 puts the popup at 150.
            dragOffsetX = popupX - event.getRawX();
            dragOffsetY = popupY - event.getRawY();
        } else if (MotionEvent.ACTION_MOVE == action) {
            popupX = (int) (event.getRawX() + dragOffsetX);
            popupY = (int) (event.getRawY() + dragOffsetY);

            popupWindow.update(popupX, popupY, -1, -1);

        } else if (MotionEvent.ACTION_UP == action) {
            // Saving on release under the active id makes the next showing of this panel reuse the
            // dragged position instead of recomputing it from the anchor.
            savedPositions.put(activePopup, new Integer[]{popupX, popupY});
        }

        // Consuming every event keeps the move and up events of the gesture coming to this
        // listener.
        return true;
    }

    private LayersPopup getLayersPopup() {
        LayersPopup popup = layersPopup;

        if (null == popup) {
            popup = new LayersPopup(context);
            popup.setOnToolSettingsListener(host);
            // Focusability is toggled on request and update() applies it to the shown window, so
            // the layers content takes keyboard focus only while it asks for it.
            popup.setOnFocusChangeRequestListener(new LayersPopup.FocusRequestListener() {
                @Override
                public void onFocusRequested(boolean wantsFocus) {
                    popupWindow.setFocusable(wantsFocus);
                    popupWindow.update();
                }
            });
            layersPopup = popup;
        }

        return popup;
    }

    /**
     * Reshows the last content at the last position without measuring again; it relies on
     * anchorView and contentPopup set by an earlier showPopup and does nothing if the window is
     * already showing.
     */
    private void showPopupAtAnchor() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, popupX, popupY);
            contentPopup.onShown();
        }
    }

    private void showPopup(PopupContent popup, View anchor, int anchorHint) {
        View rootView = popup.getContentView();

        // Dismissal comes before contentPopup is reassigned, so the outgoing panel, not the new
        // one, receives onHidden.
        dismissPopup();

        popupWindow.setContentView(rootView);
        popupWindow.setOnDismissListener(dismissListener);

        rootView.setOnTouchListener(this);
        // Every content view must contain a view with id close, or findViewById returns null here.
        rootView.findViewById(R.id.close).setOnClickListener(closeListener);

        // A saved position for this id wins, so the anchor-based placement below runs only for a
        // panel's first showing.
        if (null != savedPositions.get(activePopup)) {
            popupX = savedPositions.get(activePopup)[0];
            popupY = savedPositions.get(activePopup)[1];
        } else {
            int location[] = new int[2];
            anchor.getLocationInWindow(location);

            final Rect appDisplay = new Rect();
            anchor.getWindowVisibleDisplayFrame(appDisplay);

            // The height is capped by getMaxAvailableHeight, so the centering check below uses the
            // size the panel can actually take.
            rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(
                    popupWindow.getMaxAvailableHeight(rootView, 0), View.MeasureSpec.AT_MOST));
            final int measuredHeight = rootView.getMeasuredHeight();

            // 1 places the popup left of the anchor, 2 to its right.
            if (1 == anchorHint) {
                // Any other hint leaves popupX as it was from the previous panel.
                popupX = location[0] - rootView.getMeasuredWidth();
            } else if (2 == anchorHint) {
                popupX = location[0] + anchor.getMeasuredWidth();
            }

            // A panel that would extend past the visible display is centered vertically: with a
            // display height of 1000, an anchor top of 700 and a panel height of 500, 1200 is over
            // 1000, so popupY is 250.
            if (location[1] + measuredHeight > appDisplay.height()) {
                popupY = (appDisplay.height() - measuredHeight) / 2;
            } else {
                popupY = location[1];
            }

            savedPositions.put(activePopup, new Integer[]{popupX, popupY});
        }

        anchorView = anchor;
        contentPopup = popup;
        // With TOP|LEFT gravity the coordinates are absolute, and the anchor only supplies the
        // window to attach to.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, popupX, popupY);
        contentPopup.onShown();
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
        }
    };

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs on every dismissal: the close button, a switch to another panel, and the color
            // picker's onShow.
            contentPopup.onHidden();
        }
    };

    private ColorPickerPopup.ColorPickerListener colorListener = new ColorPickerPopup.ColorPickerListener() {
        @Override
        public void onColorChanged(int color) {
            host.onColorChanged(color);
        }

        @Override
        public void onShow() {
            // When the picker reports onShow the controller's window is dismissed, and onHide
            // brings back the last content at its last position.
            dismissPopup();
        }

        @Override
        public void onHide() {
            showPopupAtAnchor();
        }

        @Override
        public boolean canAddPreset() {
            return host.canAddPreset();
        }
    };
}
