/*
 * Color picker panel combining a color wheel, five swatches for the active preset's colors and a
 * preset list. Presets load asynchronously from the constructor; onPresetsLoaded fills the list
 * and marks loading done, after which each hide saves them. Every color change, from the wheel, a
 * swatch, the eye dropper or a tool switch, goes through updateActiveColor, whose flag bits choose
 * which of wheel, swatch highlights and active tool to update before the ColorPickerListener hears
 * of it. setToolManager must run before swatch picks or wheel drags, and the listener must be set
 * before adding a third preset, selecting tool 6 or finishing the eye dropper.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.presets.ColorPreset;
import com.video.animation.maker.canvas.presets.PresetLoadTask;
import com.video.animation.maker.canvas.presets.UserPresets;
import com.video.animation.maker.canvas.tool.ColorHolder;
import com.video.animation.maker.canvas.tool.DrawTool;
import com.video.animation.maker.canvas.tool.EyeDropper;
import com.video.animation.maker.canvas.tool.FloodFillTool;
import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.canvas.tool.Tool;
import com.video.animation.maker.widget.ColorWheelView;
import com.video.animation.maker.widget.PresetColorView;
import com.video.animation.maker.widget.adapter.ColorPresetAdapter;

import java.util.ArrayList;

public class ColorPickerPopup extends LinearLayout implements PresetLoadTask.PresetLoadListener, PopupContent {
    /**
     * The adapter was built with this same list instance, so each add or remove here is followed
     * by an adapter notify call, and loading refills it in place rather than replacing it.
     */
    private final ArrayList<ColorPreset> presets;
    /**
     * Swatches by position: slot i shows color i of the active preset, the slot just after the
     * last color shows an add icon, and any later slots are disabled.
     */
    private PresetColorView[] presetViews;
    private View presetsPage;
    private ColorPickerListener colorChangedListener;
    private ColorWheelView colorWheel;
    private DrawTool brushTool;
    private ToolManager toolManager;
    /**
     * False until onPresetsLoaded runs; it guards the save in onHidden so nothing is written
     * before loading has been applied.
     */
    private boolean presetsLoaded;
    /**
     * The preset whose colors the swatches show. It is null before loading, and pickPresetColor
     * and setPresetColor only log a warning while it is null.
     */
    private ColorPreset activePreset;
    private PresetLoadTask presetLoader;
    private LinearLayoutManager layoutManager;
    private ColorPresetAdapter presetAdapter;
    private RecyclerView presetsList;

    public ColorPickerPopup(Context context) {
        this(context, null);
    }

    public ColorPickerPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.popup_color_picker, this, true);
        presetsPage = findViewById(R.id.colorPresetsPage);
        presetsList = findViewById(R.id.presetsList);
        presets = new ArrayList<>();
        presetAdapter = new ColorPresetAdapter(presets, presetMenuListener);
        presetsList.setAdapter(presetAdapter);
        layoutManager = new LinearLayoutManager(context);
        presetsList.setLayoutManager(layoutManager);
        colorWheel = findViewById(R.id.colorWheel);
        colorWheel.setOnColorChangedListener(colorWheelListener);
        findViewById(R.id.addPreset).setOnClickListener(presetClickListener);
        findViewById(R.id.addPreset).setOnClickListener(presetClickListener);
        findViewById(R.id.colorPresets).setOnClickListener(presetClickListener);
        findViewById(R.id.addPreset1).setOnClickListener(presetClickListener);
        findViewById(R.id.colorPresets1).setOnClickListener(presetClickListener);
        findViewById(R.id.eyeDropper).setOnClickListener(presetClickListener);
        presetViews = new PresetColorView[5];
        presetViews[0] = findViewById(R.id.colorPreset1);
        presetViews[1] = findViewById(R.id.colorPreset2);
        presetViews[2] = findViewById(R.id.colorPreset3);
        presetViews[3] = findViewById(R.id.colorPreset4);
        presetViews[4] = findViewById(R.id.colorPreset5);
        for (int i = 0; i < presetViews.length; i++) {
            presetViews[i].setOnClickListener(presetClickListener);
            presetViews[i].setOnLongClickListener(presetLongClickListener);
        }
        presetLoader = new PresetLoadTask(this);
        // Results arrive through onPresetsLoaded; until then presets is empty and activePreset is
        // null.
        presetLoader.startLoading();
    }

    public void setOnColorChangedListener(ColorPickerListener listener) {
        colorChangedListener = listener;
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
        // presetsLoaded is set once presets load and is never cleared here, so every hide after
        // loading saves again.
        if (presetsLoaded) {
            // The list is copied on the UI thread, so presets added or deleted while the save
            // runs do not change it under the save.
            final ArrayList<ColorPreset> saved = new ArrayList<>(presets);
            final ColorPreset active = activePreset;
            /* Save the presets on a background thread. */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserPresets.save(saved, active);
                }
            }).start();
        }
    }

    public void setToolManager(ToolManager toolManager) {
        // Registers for tool switches and brush changes so the wheel follows whichever tool is
        // active. toolManager is kept for updateActiveColor's UPDATE_TOOL path and for the
        // eye-dropper button.
        toolManager.addListener(toolListener);
        this.toolManager = toolManager;
        brushTool = (DrawTool) toolManager.getTool(9);
        brushTool.addBrushChangeListener(brushListener);
        // Tool 6 is cast to EyeDropper; its picked colors only move the wheel, see
        // eyeDropperListener.
        EyeDropper eyeDropper = (EyeDropper) toolManager.getTool(6);
        eyeDropper.setListener(eyeDropperListener);
        if (toolManager.getActiveTool() instanceof ColorHolder) {
            // ~UPDATE_TOOL sets every flag except UPDATE_TOOL: the wheel and preset highlights
            // follow the tool's color without writing it back.
            updateActiveColor(((ColorHolder) toolManager.getActiveTool()).getColor(), ~UPDATE_TOOL);
        }
    }

    @Override
    public void onPresetsLoaded(ArrayList<ColorPreset> defaultPresets,
            ArrayList<ColorPreset> customPresets, ColorPreset activePreset) {
        this.activePreset = activePreset;
        // Refills the shared list in place so the adapter, which holds this same list, sees the
        // default presets. Custom presets are handed to the adapter separately.
        presets.clear();
        presets.addAll(defaultPresets);
        presetAdapter.setCustomPresets(customPresets);
        updatePresetViews(activePreset);
        // Set last, after the swatches are filled, so a save in onHidden only happens once loading
        // has been applied.
        presetsLoaded = true;
    }

    /**
     * Handles a swatch tap. Tapping the slot equal to the color count, the add slot, appends the
     * wheel's current color instead of picking one. Example: with 3 colors, tapping slot 3 adds a
     * fourth and the add icon moves to slot 4. Any other slot applies its color to the wheel, the
     * highlights and the active tool.
     */
    private void pickPresetColor(int which) {
        if (activePreset == null) {
            Log.w("ColorPickerPopup", "No active color preset!");
            return;
        }
        if (which == activePreset.colors.size()) {
            activePreset.colors.add(colorWheel.getActiveColor());
            updatePresetViews(activePreset);
            presetAdapter.notifyDataSetChanged();
            return;
        }
        updateActiveColor(activePreset.colors.get(which),
                UPDATE_COLOR_WHEEL | UPDATE_PRESETS | UPDATE_TOOL);
    }

    private void setPresetsVisible(boolean visible) {
        presetsPage.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Switches which preset the swatches show. Highlights are recomputed against the current wheel
     * color, and no tool color changes.
     */
    private void setActiveColorsPreset(int index) {
        activePreset = presetAdapter.getPreset(index);
        updatePresetViews(activePreset);
    }

    /**
     * Long-press handler: replaces one color of the active preset with the wheel color. Only type
     * 0 presets are edited; any other type gets a refusal toast. An index at or past the color
     * count, such as the add slot, returns with no message.
     */
    private void setPresetColor(int which, int color) {
        if (activePreset == null) {
            Log.w("ColorPickerPopup", "No active color preset!");
            return;
        }
        final ColorPreset preset = activePreset;
        int size = preset.colors.size();
        if (which >= size) {
            return;
        }
        if (preset.type == 0) {
            /* Update the preset color directly */
            preset.colors.set(which, color);
            presetViews[which].setColor(color);
            // Highlights are recomputed from scratch against the new color, so the edited slot
            // lights up, along with any other slot that holds the same color.
            for (int i = 0; i < presetViews.length; i++) {
                if (i < size) {
                    presetViews[i].setActivated(color == preset.colors.get(i));
                } else {
                    presetViews[i].setActivated(false);
                }
            }
            presetAdapter.notifyDataSetChanged();
            Toast.makeText(getContext(), "Preset color updated!",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Can't change default presets!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Edits the name of the adapter's preset at index in place when Save is pressed; Cancel leaves
     * it as it was. Whatever was typed is stored, including an empty string.
     */
    private void showRenameDialog(final int index) {
        final ColorPreset preset = presetAdapter.getPreset(index);
        int pad = getContext().getResources()
                .getDimensionPixelSize(R.dimen.alert_dialog_edittext_padding);
        final EditText nameInput = new EditText(getContext());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameInput.setMaxLines(1);
        nameInput.setText(preset.name);
        nameInput.setHint(R.string.dialog_hint_preset_name);
        new AlertDialog.Builder(getContext())
                .setView(nameInput, pad, pad, pad, 0)
                .setPositiveButton(R.string.dialog_action_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preset.name = nameInput.getText().toString();
                        presetAdapter.notifyItemChanged(index);
                    }
                })
                .setNegativeButton(R.string.dialog_action_cancel, null)
                .show();
    }

    /**
     * Each slot is first reset to blank, unhighlighted and disabled, and then filled. Example with
     * 3 colors: slots 0 to 2 get colors and light up where they equal the wheel color, slot 3 gets
     * the add icon, and slot 4 stays disabled. With 5 colors no add slot is shown.
     */
    private void updatePresetViews(ColorPreset preset) {
        int size = preset.colors.size();
        PresetColorView[] presetColorViews = presetViews;
        for (int i = 0; i < presetColorViews.length; i++) {
            presetColorViews[i].setColor(0);
            presetColorViews[i].setImageDrawable(null);
            presetColorViews[i].setActivated(false);
            presetColorViews[i].setEnabled(false);
            if (i < size) {
                int color = preset.colors.get(i);
                presetColorViews[i].setEnabled(true);
                presetColorViews[i].setColor(color);
                presetColorViews[i].setActivated(colorWheel.getActiveColor() == color);
            } else if (i == size) {
                presetColorViews[i].setEnabled(true);
                presetColorViews[i].setImageResource(R.drawable.ic_add_black_24dp);
            }
        }
    }

    /**
     * Bit flags for updateActiveColor. Callers often pass ~UPDATE_TOOL, which has bits 0 and 1 and
     * all higher bits set, so the wheel and swatches update while the tool is left alone.
     */
    private static final int UPDATE_COLOR_WHEEL = 1 << 0;
    private static final int UPDATE_PRESETS = 1 << 1;
    private static final int UPDATE_TOOL = 1 << 2;

    /**
     * Applies a color to the parts chosen by flags, in the order wheel, tool, swatches. The
     * listener is told on every call, whatever the flags. UPDATE_TOOL needs toolManager to be set
     * and only affects a tool that is a ColorHolder. Swatch highlights are skipped while no preset
     * is active.
     */
    private void updateActiveColor(int color, int flags) {
        Log.i("ColorPickerPopup", "updateActiveColor() -> color=" + color
                + " updateFlags=" + flags);
        if ((flags & UPDATE_COLOR_WHEEL) != 0) {
            colorWheel.setActiveColor(color);
        }
        if ((flags & UPDATE_TOOL) != 0) {
            Tool tool = toolManager.getActiveTool();
            if (tool instanceof ColorHolder) {
                ((ColorHolder) tool).setColor(color);
            }
        }
        if ((flags & UPDATE_PRESETS) != 0 && activePreset != null) {
            // Only slots that hold colors are touched; the add slot and disabled slots keep their
            // state.
            for (int i = 0; i < activePreset.colors.size(); i++) {
                presetViews[i].setActivated(color == activePreset.colors.get(i));
            }
        }
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(color);
        }
    }

    private OnClickListener presetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.colorPreset1:
                    pickPresetColor(0);
                    break;
                case R.id.colorPreset2:
                    pickPresetColor(1);
                    break;
                case R.id.colorPreset3:
                    pickPresetColor(2);
                    break;
                case R.id.colorPreset4:
                    pickPresetColor(3);
                    break;
                case R.id.colorPreset5:
                    pickPresetColor(4);
                    break;
                case R.id.addPreset:
                case R.id.addPreset1:
                    // With fewer than two presets a new one is always added; from two on, the
                    // listener decides. Example: with three presets, the new one is named "Preset
                    // 4", inserted at index 3, made active and scrolled into view.
                    if (presets.size() >= 2 &&
                            !colorChangedListener.canAddPreset()) {
                        break;
                    }
                    presets.add(new ColorPreset("Preset " + (presets.size() + 1)));
                    presetAdapter.notifyItemInserted(presets.size() - 1);
                    setActiveColorsPreset(presets.size() - 1);
                    layoutManager.scrollToPosition(presets.size() - 1);
                    break;
                case R.id.colorPresets:
                case R.id.colorPresets1:
                    // Flips the preset list page between shown and gone.
                    setPresetsVisible(presetsPage.getVisibility() != VISIBLE);
                    break;
                case R.id.eyeDropper:
                    // Selects tool slot 6, the slot that setToolManager casts to EyeDropper.
                    toolManager.setActiveTool(6);
                    break;
            }
        }
    };

    private OnLongClickListener presetLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.colorPreset1:
                    setPresetColor(0, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset2:
                    setPresetColor(1, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset3:
                    setPresetColor(2, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset4:
                    setPresetColor(3, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset5:
                    setPresetColor(4, colorWheel.getActiveColor());
                    break;
            }
            // Returning true consumes the long press, so the swatch's tap handler does not also
            // run.
            return true;
        }
    };

    private ColorPresetAdapter.ColorPresetListener presetMenuListener =
            new ColorPresetAdapter.ColorPresetListener() {
        @Override
        public void onPresetClicked(int index) {
            setActiveColorsPreset(index);
            setPresetsVisible(false); /* Hide the preset list after choosing a preset */
        }

        @Override
        public boolean onPresetLongClicked(final int index) {
            // Type 1 presets get the default option list and all others the user list. The chosen
            // item position is matched against OPTION_COPY, OPTION_RENAME and OPTION_DELETE, so
            // those constants must follow the item order of both arrays.
            final ColorPreset preset = presetAdapter.getPreset(index);
            int res = (1 == preset.type ?
                    R.array.default_color_presets_option_entries :
                    R.array.user_color_presets_option_entries);
            new AlertDialog.Builder(getContext())
                    .setItems(res, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            switch (option) {
                                case OPTION_COPY:
                                    /* Duplicate the preset */
                                    presets.add(preset.copy());
                                    // The copy is appended at the end, so it is announced at the
                                    // last position.
                                    presetAdapter.notifyItemInserted(presets.size() - 1);
                                    break;
                                case OPTION_RENAME:
                                    showRenameDialog(index);
                                    break;
                                case OPTION_DELETE:
                                    /* Remove the preset from the list */
                                    presets.remove(index);
                                    presetAdapter.notifyItemRemoved(index);
                                    break;
                            }
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean acceptColor(int color) {
            return false;
        }
    };

    private static final int OPTION_COPY = 0;
    private static final int OPTION_RENAME = 1;
    private static final int OPTION_DELETE = 2;

    private ColorWheelView.ColorChangedListener colorWheelListener = new ColorWheelView.ColorChangedListener() {
        @Override
        public void onColorChanged(int newColor, boolean fromUser) {
            // Only user drags are forwarded. The wheel is left out of the flags because it already
            // shows the color.
            if (fromUser) {
                updateActiveColor(newColor, UPDATE_PRESETS | UPDATE_TOOL);
            }
        }
    };

    private ToolManager.ToolManagerListener toolListener = new ToolManager.ToolManagerListener() {
        @Override
        public void onToolSelected(Tool tool) {
            // Type numbers match getTool slots used above: 5 flood fill, 10 text, 9 brush, 6 eye
            // dropper. Each cast relies on that pairing.
            switch (tool.getToolId()) {
                case 5: {
                    FloodFillTool fill = (FloodFillTool) tool;
                    updateActiveColor(fill.getColor(), ~UPDATE_TOOL);
                    break;
                }
                case 10: {
                    TextTool text = (TextTool) tool;
                    updateActiveColor(text.getColor(), ~UPDATE_TOOL);
                    break;
                }
                case 9: {
                    DrawTool brush = (DrawTool) tool;
                    // In eraser mode color 0 is pushed instead: the wheel is set to 0, swatch
                    // highlights clear unless a swatch holds 0, and the listener receives 0.
                    if (!brush.isEraserMode()) {
                        updateActiveColor(brush.getColor(), ~UPDATE_TOOL);
                    } else {
                        /* In eraser mode no color is shown. */
                        updateActiveColor(0, ~UPDATE_TOOL);
                    }
                    break;
                }
                case 6:
                    // The eye dropper shows no color itself. Selecting it only tells the listener
                    // to show, which pairs with the onHide call in eyeDropperListener.onComplete.
                    colorChangedListener.onShow();
                    break;
            }
        }

        @Override
        public void onToolSettingsChanged(Tool tool) {
            // Any settings change on a color-holding tool re-syncs the wheel and swatches with its
            // color.
            if (tool instanceof ColorHolder) {
                updateActiveColor(((ColorHolder) tool).getColor(), ~UPDATE_TOOL);
            }
        }
    };

    private DrawTool.BrushChangeListener brushListener = new DrawTool.BrushChangeListener() {
        @Override
        public void onBrushChanged(int which) {
            // Change code 0 is ignored; any other value re-reads the brush color.
            if (which == 0) {
                return;
            }
            /* Update the color selection with the change of the active brush */
            updateActiveColor(brushTool.getColor(), ~UPDATE_TOOL);
        }
    };

    private EyeDropper.EyeDropperListener eyeDropperListener = new EyeDropper.EyeDropperListener() {
        @Override
        public void onColorChanged(int color) {
            // Swatch highlights and the active tool are not updated here, but the listener still
            // receives each picked color.
            updateActiveColor(color, UPDATE_COLOR_WHEEL);
        }

        @Override
        public void onComplete(boolean selected) {
            // Runs whether or not a color was selected; in both cases the listener is told to
            // hide.
            colorChangedListener.onHide();
        }
    };

    /**
     * Callbacks to the host: onShow and onHide bracket the eye dropper, canAddPreset decides
     * whether a preset is added once two exist, and onColorChanged receives every color passed
     * through updateActiveColor.
     */
    public interface ColorPickerListener {
        void onShow();

        void onHide();

        boolean canAddPreset();

        void onColorChanged(int color);
    }
}
