/*
 * Settings panel for the brush tool: it picks one of four brush types and edits stroke size and
 * opacity through seek bars, step buttons and text labels, with a live stroke preview. Every
 * control acts on the DrawTool in tool slot 9, which setToolManager fetches; until that call the
 * tool field is null, so it must come before any button or bar is used. Button presses and bar
 * drags both go through applySize and applyOpacity, which write the tool, update the label and
 * refresh the preview. Only the button path also moves the bar.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.tool.DrawTool;
import com.video.animation.maker.drawable.CheckerDrawable;
import com.video.animation.maker.widget.DrawToolStrokeView;
import com.video.animation.maker.widget.PopupSeekView;

import java.math.BigDecimal;

public class BrushSettingsPopup extends LinearLayout implements PopupContent {
    private ImageButton[] brushTypeButtons;
    private TextView sizeText;
    private TextView opacityText;
    private PopupSeekView sizeSeekBar;
    private PopupSeekView opacitySeekBar;
    private View opacityBlock;
    private DrawToolStrokeView strokePreview;
    /**
     * Shared by every handler and assigned only in setToolManager.
     */
    private DrawTool brushTool;

    public BrushSettingsPopup(Context context) {
        this(context, null);
    }

    public BrushSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.popup_brush_settings, this, true);
        strokePreview = findViewById(R.id.penStrokePreview);
        strokePreview.setBackgroundDrawable(new CheckerDrawable(
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_checkers_16dp, null)));
        // Buttons are stored by screen position, but the index each one sets is not its position
        // plus one: positions 0, 1, 2, 3 select brush indexes 1, 3, 2, 4. setActiveBrushType and
        // buttonListener must keep that same pairing.
        brushTypeButtons = new ImageButton[4];
        brushTypeButtons[0] = findViewById(R.id.pentype_1);
        brushTypeButtons[0].setOnClickListener(buttonListener);
        brushTypeButtons[1] = findViewById(R.id.pentype_2);
        brushTypeButtons[1].setOnClickListener(buttonListener);
        brushTypeButtons[2] = findViewById(R.id.pentype_3);
        brushTypeButtons[2].setOnClickListener(buttonListener);
        brushTypeButtons[3] = findViewById(R.id.pentype_4);
        brushTypeButtons[3].setOnClickListener(buttonListener);
        findViewById(R.id.penSizeLess).setOnClickListener(buttonListener);
        findViewById(R.id.penSizeMore).setOnClickListener(buttonListener);
        findViewById(R.id.penOpacityLess).setOnClickListener(buttonListener);
        findViewById(R.id.penOpacityMore).setOnClickListener(buttonListener);
        sizeText = findViewById(R.id.penSizeText);
        opacityText = findViewById(R.id.penOpacityText);
        sizeSeekBar = findViewById(R.id.penSizeSeekBar);
        // Progress 0..99 maps to size (progress + 1) / 10, so progress 0 is 0.1 and 99 is 10.0, in
        // steps of 0.1.
        sizeSeekBar.setMax(99); /* Max value is 10.00, min is 0.1 */
        sizeSeekBar.setOnPopupSeekListener(seekListener);
        opacityBlock = findViewById(R.id.penOpacityBlock);
        opacitySeekBar = findViewById(R.id.penOpacitySeekBar);
        // Progress 0..99 maps to opacity (progress + 1) / 100, giving 0.01..1.00, so an opacity of
        // 0 cannot be reached from the bar.
        opacitySeekBar.setMax(99);
        opacitySeekBar.setOnPopupSeekListener(seekListener);
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void onShown() {
        /* no-op */
    }

    @Override
    public void onHidden() {
        /* no-op */
    }

    public void setToolManager(ToolManager toolManager) {
        brushTool = (DrawTool) toolManager.getTool(9);
        // Writing back the index the tool already holds runs the full refresh: button highlight,
        // size, opacity, preview and opacity row.
        setActiveBrushType(brushTool.getBrushIndex());
    }

    /**
     * Sets the index on the tool first and only then reads size and opacity from it, so the
     * controls show whatever the tool reports once the new index is in place.
     */
    private void setActiveBrushType(int pentype) {
        brushTool.setBrushIndex(pentype);
        // All four are cleared first, so an index outside 1..4, such as 0, leaves no button
        // highlighted.
        brushTypeButtons[0].setSelected(false);
        brushTypeButtons[1].setSelected(false);
        brushTypeButtons[2].setSelected(false);
        brushTypeButtons[3].setSelected(false);
        if (1 == pentype) {
            brushTypeButtons[0].setSelected(true);
        } else if (3 == pentype) {
            brushTypeButtons[1].setSelected(true);
        } else if (2 == pentype) {
            brushTypeButtons[2].setSelected(true);
        } else if (4 == pentype) {
            brushTypeButtons[3].setSelected(true);
        }

        // True moves the seek bars to match, because these values did not come from the bars.
        applySize(brushTool.getStrokeSize(), true);
        applyOpacity(brushTool.getOpacity(), true);
        strokePreview.setDrawTool(brushTool);
        // The opacity row is shown only while the tool reports an active brush; otherwise it is
        // set to GONE and takes no space.
        opacityBlock.setVisibility(brushTool.isBrushActive() ? View.VISIBLE : View.GONE);
    }

    private void setToolColor(int color) {
        brushTool.setColor(color);
        strokePreview.refresh();
    }

    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pentype_1:
                    setActiveBrushType(1);
                    break;
                case R.id.pentype_2:
                    setActiveBrushType(3);
                    break;
                case R.id.pentype_3:
                    setActiveBrushType(2);
                    break;
                case R.id.pentype_4:
                    setActiveBrushType(4);
                    break;
                case R.id.penSizeLess:
                    // Buttons step by 0.01, ten times finer than the bar, and clamp to 0.1..10.
                    // Example: from 2.50 one press down gives 2.49, whose bar position 2.49 * 10 -
                    // 1 = 23.9 truncates to 23.
                    applySize(Math.max(0.1f, brushTool.getStrokeSize() - 0.01f),
                            true);
                    break;
                case R.id.penSizeMore:
                    applySize(Math.min(10.f, brushTool.getStrokeSize() + 0.01f),
                            true);
                    break;
                case R.id.penOpacityLess:
                    // Opacity steps by 0.01 and clamps to 0.01..1, the same range the bar covers.
                    applyOpacity(Math.max(0.01f, brushTool.getOpacity() - 0.01f), true);
                    break;
                case R.id.penOpacityMore:
                    applyOpacity(Math.min(1f, brushTool.getOpacity() + 0.01f), true);
                    break;
            }
        }
    };

    /**
     * Keeps label, tool and preview in step. updateView is true for button presses and the initial
     * sync, which set the bar from the value; bar drags pass false, so the bar is not set again
     * while it is being dragged.
     */
    private void applySize(float size, boolean updateView) {
        sizeText.setText(String.format("%.2f", size));
        brushTool.setStrokeSize(size);
        // Inverse of the bar mapping, clamped at 0 and truncated by the cast: 2.5 gives 24, and
        // any size below 0.2 gives 0.
        if (updateView) {
            /* value = (seekValue + 1) / 10 --> seekValue = (value * 10) - 1 */
            sizeSeekBar.setProgress((int) Math.max(0, size * 10 - 1));
        }
        strokePreview.refresh();
    }

    /**
     * Same flow as applySize for opacity; the bar position is (value * 100) - 1, so 0.5 gives 49
     * and 0.01 gives 0.
     */
    private void applyOpacity(float opacity, boolean updateView) {
        opacityText.setText(String.format("%.2f", opacity));
        brushTool.setOpacity(opacity);
        if (updateView) {
            /* value = (seekValue + 1) / 100 --> seekValue = (value * 100) - 1 */
            opacitySeekBar.setProgress((int) Math.max(0, opacity * 100 - 1));
        }
        strokePreview.refresh();
    }

    private PopupSeekView.OnPopupSeekListener seekListener =
            new PopupSeekView.OnPopupSeekListener() {
                @Override
                public void onStartTrackingTouch(PopupSeekView seekBar) {
                }

                @Override
                public void onProgressChanged(PopupSeekView seekBar, int progress,
                        boolean fromUser) {
                    int id = seekBar.getId();
                    // Only changes flagged as from the user are applied, and then with updateView
                    // false, so this handler never sets the bar's progress itself.
                    if (!fromUser) {
                        return;
                    }
                    if (R.id.penSizeSeekBar == id) {
                        // Example: progress 24 gives 25 / 10 = 2.5, which rounds to 2.5 at two
                        // places.
                        float val = roundToDecimals((progress + 1) / 10.0f, 2);
                        applySize(val, false);
                    } else if (R.id.penOpacitySeekBar == id) {
                        float val = roundToDecimals((progress + 1) / 100.0f, 2);
                        applyOpacity(val, false);
                    }
                }

                @Override
                public void onStopTrackingTouch(PopupSeekView seekBar) {
                }
            };

    /**
     * Builds the BigDecimal from the float's printed decimal string rather than its binary value,
     * then rounds half-up at the given places, so 0.125 becomes 0.13.
     */
    private static float roundToDecimals(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
}
