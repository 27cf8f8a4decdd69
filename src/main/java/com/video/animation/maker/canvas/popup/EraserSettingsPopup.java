/*
 * Eraser settings panel working on the DrawTool in slot 9: a stroke size bar and a blur bar, each
 * with step buttons and a label, plus a clear-all button and a stroke preview. It edits the tool's
 * base stroke size and blur level. setToolManager fetches the tool and syncs the controls, and it
 * must run before any control is used, because every handler reaches the tool. Bar drags and
 * button presses both go through applySize and applyBlur, which write the tool, the label and the
 * preview; only button presses also move the bar.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.tool.DrawTool;
import com.video.animation.maker.drawable.CheckerDrawable;
import com.video.animation.maker.widget.DrawToolStrokeView;
import com.video.animation.maker.widget.PopupSeekView;

import java.math.BigDecimal;

public class EraserSettingsPopup extends LinearLayout implements PopupContent {
    private TextView sizeText;
    private TextView blurText;
    private PopupSeekView sizeSeekBar;
    private PopupSeekView blurSeekBar;
    private DrawToolStrokeView strokePreview;
    /**
     * Null until setToolManager assigns it.
     */
    private DrawTool brushTool;

    public EraserSettingsPopup(Context context) {
        this(context, null);
    }

    public EraserSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.popup_eraser_settings, this, true);
        strokePreview = findViewById(R.id.penStrokePreview);
        strokePreview.setBackgroundDrawable(new CheckerDrawable(
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_checkers_16dp, null)));
        sizeText = findViewById(R.id.penSizeText);
        blurText = findViewById(R.id.penBlurText);
        sizeSeekBar = findViewById(R.id.penSizeSeekBar);
        sizeSeekBar.setMax(99); /* Max value is 10.00, min is 0.1 */
        sizeSeekBar.setOnPopupSeekListener(seekListener);
        blurSeekBar = findViewById(R.id.penBlurSeekBar);
        // Progress maps straight to blur as progress / 100, so 0..100 covers 0.00..1.00; unlike
        // the size bar there is no +1 offset.
        blurSeekBar.setMax(100); /* Max value is 1.00, min is 0.00 - Resolution should be 0.01 */
        blurSeekBar.setOnPopupSeekListener(seekListener);
        findViewById(R.id.clearAll).setOnClickListener(clickListener);
        findViewById(R.id.penSizeLess).setOnClickListener(clickListener);
        findViewById(R.id.penSizeMore).setOnClickListener(clickListener);
        findViewById(R.id.penBlurLess).setOnClickListener(clickListener);
        findViewById(R.id.penBlurMore).setOnClickListener(clickListener);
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
        // The preview gets the tool before applySize and applyBlur refresh it.
        strokePreview.setDrawTool(brushTool);
        applySize(brushTool.getBaseStrokeSize(), true);
        applyBlur(brushTool.getBlurLevel(), true);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clearAll:
                    // Acts on the tool at once; no confirmation is asked.
                    brushTool.clearAll();
                    break;
                case R.id.penSizeLess:
                    // Steps the base stroke size by 0.01 and clamps it to 0.1..10, finer than the
                    // bar's 0.1 step, so the bar moves only when a whole tenth is crossed.
                    applySize(Math.max(0.1f, brushTool.getBaseStrokeSize() - 0.01f),
                            true);
                    break;
                case R.id.penSizeMore:
                    applySize(Math.min(10.f, brushTool.getBaseStrokeSize() + 0.01f),
                            true);
                    break;
                case R.id.penBlurLess:
                    // Buttons stop at 0.01, while dragging the bar can reach 0.
                    applyBlur(Math.max(0.01f, brushTool.getBlurLevel() - 0.01f), true);
                    break;
                case R.id.penBlurMore:
                    applyBlur(Math.min(1f, brushTool.getBlurLevel() + 0.01f), true);
                    break;
            }
        }
    };

    /**
     * Drags pass updateView false so the bar is not set back while moving. Otherwise the bar
     * position is size * 10 - 1, clamped at 0 and truncated: 2.5 gives 24.
     */
    private void applySize(float size, boolean updateView) {
        sizeText.setText(String.format("%.2f", size));
        brushTool.setBaseStrokeSize(size);
        if (updateView) {
            /* value = (seekValue + 1) / 10 --> seekValue = (value * 10) - 1 */
            sizeSeekBar.setProgress((int) Math.max(0, size * 10 - 1));
        }
        strokePreview.refresh();
    }

    private void applyBlur(float blur, boolean updateView) {
        blurText.setText(String.format("%.2f", blur));
        brushTool.setBlurLevel(blur);
        if (updateView) {
            /* value = seekValue / 100 --> seekValue = value * 100 */
            blurSeekBar.setProgress((int) Math.max(0, blur * 100));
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
                    if (!fromUser) {
                        return;
                    }
                    if (R.id.penSizeSeekBar == id) {
                        float val = roundToDecimals((progress + 1) / 10.0f, 2);
                        applySize(val, false);
                    } else if (R.id.penBlurSeekBar == id) {
                        // Example: progress 35 gives 35 / 100, which rounds to 0.35 at two places.
                        float val = roundToDecimals(progress / 100.0f, 2);
                        applyBlur(val, false);
                    }
                }

                @Override
                public void onStopTrackingTouch(PopupSeekView seekBar) {
                }
            };

    /**
     * Rounds from the float's printed decimal string with half-up at the given places, so 0.125
     * becomes 0.13.
     */
    private static float roundToDecimals(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
}
