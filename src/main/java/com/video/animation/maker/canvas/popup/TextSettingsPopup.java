/*
 * Builds the text tool's settings panel: a font spinner, size and opacity seek bars with step
 * buttons, three alignment buttons and a live preview. Every control change goes through one of
 * the set* helpers. Each helper writes the value to the TextTool when fireEvent is true, updates
 * the label and preview, and moves its own widget when withUi is true. setToolManager must run
 * before the panel is shown, because it registers the settings listener, fetches the TextTool and
 * loads its current values, and onShown and every handler use that tool. When the tool's settings
 * change elsewhere, the listener reloads all controls without writing back.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout.Alignment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.tool.ColorHolder;
import com.video.animation.maker.canvas.tool.Tool;
import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.canvas.tool.TextTool.Font;
import com.video.animation.maker.drawable.CheckerDrawable;
import com.video.animation.maker.util.FontCache;
import com.video.animation.maker.widget.PopupSeekView;
import com.video.animation.maker.widget.TextToolPreviewView;

import java.math.BigDecimal;
import java.util.Locale;

public class TextSettingsPopup extends LinearLayout implements PopupContent {

    private Spinner fontSpinner;
    private PopupSeekView sizeSeekBar;
    private TextView sizeText;
    private PopupSeekView opacitySeekBar;
    private TextView opacityText;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private TextToolPreviewView previewView;
    private ToolManager toolManager;
    private TextTool textTool;
    /**
     * Set just before a programmatic spinner selection and cleared by the next onItemSelected
     * call, so that call can tell the sync apart from a user pick.
     */
    private boolean suppressFontEvent;

    public TextSettingsPopup(Context context) {
        this(context, null);
    }

    public TextSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this view as parent and attaches the result, so the findViewById calls
        // below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.popup_text_settings, this, true);

        fontSpinner = findViewById(R.id.fontSpinner);
        fontSpinner.setOnItemSelectedListener(fontSelectedListener);

        LayoutInflater inf = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The adapter holds every Font constant in declaration order, so spinner position i is
        // Font.values()[i]; indexOfFont and the selection listener both rely on that match.
        ArrayAdapter adapter = new FontAdapter(
                inf.getContext(),
                Font.values()
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);

        sizeSeekBar = findViewById(R.id.textSizeSeekBar);
        // A maximum of 290 gives progress 0 to 290, which setTextSize and the seek listener shift
        // by 10 to sizes 10 to 300, the same range the step buttons clamp to.
        sizeSeekBar.setMax(292 - 2);
        sizeSeekBar.setOnPopupSeekListener(seekListener);
        sizeText = findViewById(R.id.textSizeText);
        findViewById(R.id.textSizeLess).setOnClickListener(textClickListener);
        findViewById(R.id.textSizeMore).setOnClickListener(textClickListener);

        opacitySeekBar = findViewById(R.id.textOpacitySeekBar);
        // Progress 0 to 99 stands for opacity 0.01 to 1.00: the listener divides progress plus one
        // by 100, so progress 49 gives 0.50.
        opacitySeekBar.setMax(99);
        opacitySeekBar.setOnPopupSeekListener(seekListener);
        opacityText = findViewById(R.id.textOpacityText);
        findViewById(R.id.textOpacityLess).setOnClickListener(textClickListener);
        findViewById(R.id.textOpacityMore).setOnClickListener(textClickListener);

        alignLeftButton = findViewById(R.id.textAlignLeft);
        alignCenterButton = findViewById(R.id.textAlignCenter);
        alignRightButton = findViewById(R.id.textAlignRight);

        alignLeftButton.setOnClickListener(textClickListener);
        alignCenterButton.setOnClickListener(textClickListener);
        alignRightButton.setOnClickListener(textClickListener);

        previewView = findViewById(R.id.textPreview);
        previewView.setBackgroundDrawable(new CheckerDrawable(
                 ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null)
        ));
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void onShown() {
        // Requires setToolManager to have run first, otherwise toolManager is still null here.
        Tool tool = toolManager.getActiveTool();

        if (tool instanceof ColorHolder) {
            refreshPreview(((ColorHolder) tool).getColor());
        }
    }

    @Override
    public void onHidden() {
        // NOP.
    }

    public void setToolManager(ToolManager manager) {
        manager.addListener(toolListener);
        toolManager = manager;

        // The tool returned for 10 is cast to TextTool, and the calls below and all handlers use
        // this reference; values are loaded with fireEvent false so the sync does not write them
        // back to the tool.
        textTool = (TextTool) manager.getTool(10);
        previewView.setTextTool(textTool);
        setFont(textTool.getFont(), false, true);
        setAlignment(textTool.getAlignment(), false);
        setTextSize(textTool.getSize(), false, true);
        // Alpha 0 to 255 becomes a 0 to 1 level; alpha 127 gives about 0.498, which shows as 0.50
        // and puts the seek bar at progress 48.
        setOpacity(textTool.getAlpha() / 255f, false, true);
    }

    /**
     * fireEvent pushes the font to the tool; withUi moves the spinner and is false when the call
     * comes from the spinner itself, so the selection is not set again.
     */
    private void setFont(Font font, boolean fireEvent, boolean withUi) {
        if (fireEvent) {
            textTool.setFont(font);
        }

        previewView.updateTextPosition();

        // setSelection on the position already selected may not call the listener, which leaves
        // this flag set; the listener then still takes a font other than the tool's.
        if (withUi) {
            // The spinner reports this programmatic selection; ignore it once.
            suppressFontEvent = true;
            fontSpinner.setSelection(indexOfFont(font));
        }
    }

    /**
     * There is no withUi flag here because alignment only toggles the selected state of the three
     * buttons; exactly one of them is selected for ALIGN_NORMAL, ALIGN_CENTER or ALIGN_OPPOSITE.
     */
    private void setAlignment(Alignment alignment, boolean fireEvent) {
        if (fireEvent) {
            textTool.setAlignment(alignment);
        }

        previewView.updateTextPosition();

        alignLeftButton.setSelected(alignment == Alignment.ALIGN_NORMAL);
        alignCenterButton.setSelected(alignment == Alignment.ALIGN_CENTER);
        alignRightButton.setSelected(alignment == Alignment.ALIGN_OPPOSITE);
    }

    private void setTextSize(int size, boolean fireEvent, boolean withUi) {
        if (fireEvent) {
            textTool.setSize(size);
        }

        sizeText.setText("" + size);
        previewView.updateTextPosition();

        if (withUi) {
            // Progress is size minus 10, so size 24 sets progress 14; seek bar drags pass withUi
            // false, so the bar is not moved under the finger.
            sizeSeekBar.setProgress(size - 10);
        }
    }

    private void setOpacity(float level, boolean fireEvent, boolean withUi) {
        if (fireEvent) {
            // The level is scaled to 0 to 255 and truncated, so 0.5 gives alpha 127, and reading
            // it back through getOpacityLevel yields about 0.498 rather than 0.5.
            textTool.setAlpha((int) (255 * level));
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        opacityText.setText(String.format(Locale.US, "%.2f", level));
        previewView.updateTextPosition();

        if (withUi) {
            // Inverse of the listener's (progress + 1) / 100; the max with 0 keeps levels below
            // 0.01, such as alpha 0, from giving progress -1.
            opacitySeekBar.setProgress((int) Math.max(0, (100 * level) - 1));
        }
    }

    private void refreshPreview(int color) {
        previewView.updateTextPosition();
    }

    /**
     * Linear search over Font.values(); if no constant matches, for example for null, index 0 is
     * returned.
     */
    private int indexOfFont(Font font) {
        Font[] values = Font.values();
        int index = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == font) {
                index = i;
                break;
            }
        }

        return index;
    }

    private float getOpacityLevel() {
        return textTool.getAlpha() / 255f;
    }

    /**
     * Spinner adapter that draws each font's label in that font's own typeface, both in the closed
     * spinner and in the drop-down rows.
     */
    private class FontAdapter extends ArrayAdapter {

        private Font fonts[];

        public FontAdapter(
                Context context,
                Font fonts[]) {
            super(context, R.layout.text_popup_spinner_item, fonts);

            this.fonts = fonts;
        }

        @Override
        public int getCount() {
            return fonts.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is passed in; a new row is inflated from the item
            // layout only when none is.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_popup_spinner_item, parent, false);
            }

            TextView label = convertView.findViewById(R.id.text);
            label.setTypeface(FontCache.getFontPreset(getContext(), fonts[position].fontId));
            label.setText(fonts[position].fontLabel);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter builds the drop-down row from the resource set by
            // setDropDownViewResource and the row is then restyled; the cast holds because
            // simple_spinner_dropdown_item is a TextView.
            View label = super.getDropDownView(position, convertView, parent);

            if (label != null) {
                TextView textView = (TextView) label;
                textView.setTypeface(FontCache.getFontPreset(getContext(), fonts[position].fontId));
                textView.setText(fonts[position].fontLabel);
            }

            return label;
        }
    }

    private OnClickListener textClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button moves the tool one step and clamps the result, keeping size within 10 to
            // 300 and opacity within 0.01 to 1.0; every branch then calls onTransformStart on the
            // tool.
            final int vId = v.getId();

            if (vId == R.id.textSizeLess) {
                setTextSize(Math.max(10, textTool.getSize() - 1), true, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textSizeMore) {
                setTextSize(Math.min(300, textTool.getSize() + 1), true, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textOpacityLess) {
                // Steps from the level derived from the stored alpha: alpha 255 gives 1.0, Less
                // gives 0.99, and that is stored as alpha 252.
                setOpacity(Math.max(0.01f, getOpacityLevel() - 0.01f), true, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textOpacityMore) {
                setOpacity(Math.min(1.0f, getOpacityLevel() + 0.01f), true, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textAlignLeft) {
                setAlignment(Alignment.ALIGN_NORMAL, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textAlignCenter) {
                setAlignment(Alignment.ALIGN_CENTER, true);
                textTool.onTransformStart();
            } else if (vId == R.id.textAlignRight) {
                setAlignment(Alignment.ALIGN_OPPOSITE, true);
                textTool.onTransformStart();
            }
        }
    };

    private PopupSeekView.OnPopupSeekListener seekListener = new PopupSeekView.OnPopupSeekListener() {
        @Override
        public void onStartTrackingTouch(PopupSeekView seekView) {
            // setEditing brackets a drag, true on touch down and false on release, and
            // onTransformStart is called once at the end rather than on every progress step.
            textTool.setEditing(true);
        }

        @Override
        public void onProgressChanged(PopupSeekView seekView, int progress, boolean fromUser) {
            // Programmatic setProgress calls from the set* helpers arrive with fromUser false;
            // returning here keeps them from writing back to the tool.
            if (!fromUser) {
                return;
            }

            final int id = seekView.getId();

            if (R.id.textSizeSeekBar == id) {
                setTextSize(progress + 10, true, false);
            } else if (R.id.textOpacitySeekBar == id) {
                // Rounds the quotient to hundredths so the label and the stored level agree;
                // progress 49 gives 0.50.
                float newOpacity = roundFloat((progress + 1) / 100f, 2);
                setOpacity(newOpacity, true, false);
            }
        }

        @Override
        public void onStopTrackingTouch(PopupSeekView seekView) {
            textTool.setEditing(false);
            textTool.onTransformStart();
        }
    };

    private AdapterView.OnItemSelectedListener fontSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Without this check, syncing the spinner from the tool would write the font back and
            // start a transform; a programmatic selection is always the tool's own font.
            if (!suppressFontEvent || Font.values()[position] != textTool.getFont()) {
                // withUi is false because the spinner already shows this position.
                setFont(Font.values()[position], true, false);
                textTool.onTransformStart();
            }

            // Cleared on every selection, so the flag swallows at most the first event after a
            // programmatic setSelection.
            suppressFontEvent = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // NOP.
        }
    };

    /**
     * Reloads every control when a text tool's settings change, because they may have changed
     * outside this popup.
     */
    private ToolManager.ToolManagerListener toolListener = new ToolManager.ToolManagerListener() {
        @Override
        public void onToolSettingsChanged(Tool tool) {
            if (tool instanceof TextTool) {
                // This local shadows the field, so the values come from the tool that reported the
                // change.
                TextTool textTool = (TextTool) tool;

                setFont(textTool.getFont(), false, true);
                setAlignment(textTool.getAlignment(), false);
                setTextSize(textTool.getSize(), false, true);
                setOpacity(textTool.getAlpha() / 255f, false, true);
            }
        }
    };

    /**
     * Float.toString makes the rounding apply to the shortest decimal form of f rather than its
     * exact binary value; rounding is half up, so 0.125 becomes 0.13.
     */
    private static float roundFloat(float f, int places) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(f));
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }
}
