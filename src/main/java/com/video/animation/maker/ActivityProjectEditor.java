/*
 * Lets the user create a project or edit one's name, frames per second and canvas background,
 * where the background is a bundled preset, a colour from the colour wheel, or an imported image
 * cropped in ActivityImageEditor. onCreate picks the flow from the intent action: the add flow
 * fills a ProjectDraft with defaults, and the edit flow reads the id and starts LoadProjectTask to
 * copy the stored record into it. Every listener writes into that one shared draft through setters
 * that raise change bits. Saving hands the draft to SaveProjectTask, which writes the record,
 * renders a thumbnail when the background changed, and finishes the activity. The mode field
 * switches the action bar between the form (0) and the colour picker (1).
 */
package com.video.animation.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.video.animation.maker.canvas.ResolutionPreset;
import com.video.animation.maker.canvas.presets.ColorPreset;
import com.video.animation.maker.canvas.presets.PresetLoadTask;
import com.video.animation.maker.drawable.TextureDrawable;
import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.project.AssetImageLoader;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.util.FontCache;
import com.video.animation.maker.util.StringUtils;
import com.video.animation.maker.widget.ColorWheelView;
import com.video.animation.maker.widget.DialogActionBar;
import com.video.animation.maker.widget.adapter.BackgroundAdapter;
import com.video.animation.maker.widget.adapter.ColorPresetAdapter;
import com.video.animation.maker.widget.adapter.FpsSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityProjectEditor extends TrackedFragmentActivity {

    private View rootView;
    private DialogActionBar actionBar;
    private TextView titleView;
    private Button actionButton;
    private View colorPickerPanel;
    private AppCompatSpinner fpsSpinner;
    private RecyclerView backgroundList;
    private BackgroundAdapter backgroundAdapter;
    private EditText nameInput;
    private ImageButton clearButton;
    private ColorWheelView colorWheel;
    private RecyclerView presetList;

    private int mode;

    /**
     * Single mutable state of the screen, filled by the add or edit flow, changed by every
     * listener and read by both background tasks.
     */
    private ProjectDraft draft;
    private Handler handler = new Handler();
    private LoadProjectTask loadTask;
    private PresetLoadTask presetLoadTask;

    /**
     * Builds an intent for the edit flow carrying only the id, so onCreate falls back to a null
     * name and 12 fps until LoadProjectTask copies the stored record.
     */
    public static Intent createIntent(final Context context, long projectId) {
        Intent intent = new Intent(context, ActivityProjectEditor.class);

        intent.setAction("com.bravetro.flipbook.ACTION_EDIT_PROJECT");
        intent.putExtra("project_id", projectId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_editor);

        initViews();

        // Must exist before any setText below, because the name TextWatcher set up in initViews
        // calls draft.setName synchronously.
        draft = new ProjectDraft();

        Intent intent = getIntent();
        final String ACTION = intent.getAction();

        if ("com.bravetro.flipbook.ACTION_ADD_PROJECT".equals(ACTION)) {
            int quality = ResolutionPreset.getDefaultQuality();
            ResolutionPreset preset = ResolutionPreset.getPreset(quality);
            // The first adapter entry becomes the default background, and a null result means no
            // presets could be listed, so the screen cannot be used.
            BackgroundAdapter.PresetItem defaultBg = backgroundAdapter.getItemAt(0);

            if (defaultBg == null) {
                Toast.makeText(ActivityProjectEditor.this, "Error loading backgrounds!",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // isNew makes hasChanges true, so a new project is always inserted even if the user
            // touches nothing.
            draft.isNew = true;
            draft.projectId = 0L;
            draft.name = getString(R.string.dialog_project_default_name);
            draft.setFps(12);
            draft.canvasWidth = preset.width;
            draft.canvasHeight = preset.height;
            draft.setBackground(defaultBg.value, defaultBg.source);

            if (nameInput != null) {
                nameInput.setText(draft.name);
            }

            // The spinner lists fps from 1 upward, so 12 fps selects position 11.
            fpsSpinner.setSelection(draft.fps - 1);
            backgroundAdapter.updateSelection(draft.bgValue, draft.bgType);
            backgroundList.scrollToPosition(backgroundAdapter.getSelectedPosition());
        } else if ("com.bravetro.flipbook.ACTION_EDIT_PROJECT".equals(ACTION)) {
            draft.projectId = intent.getLongExtra("project_id", 0L);

            // Zero is also the default when the extra is missing, so a missing id and a
            // non-positive id are rejected the same way.
            if (0L >= draft.projectId) {
                Toast.makeText(ActivityProjectEditor.this, R.string.toast_error_invalid_project_id,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            draft.name = intent.getStringExtra("project_name");
            draft.fps = intent.getIntExtra("project_fps", 12);
            draft.canvasWidth = intent.getIntExtra("canvas_width", 0);
            draft.canvasHeight = intent.getIntExtra("canvas_height", 0);

            if (draft.name != null) {
                if (nameInput != null) {
                    nameInput.setText(draft.name);
                }
            }

            fpsSpinner.setSelection(draft.fps - 1);

            loadTask = new LoadProjectTask();
            loadTask.start(draft.projectId);
        } else {
            // unsupported action
            Toast.makeText(ActivityProjectEditor.this, R.string.toast_warn_unsupported_action,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Coach mark id 101 is the same one showCoachMarks passes to ActivityCoachMarks. Posting
        // it 150 ms later runs it after onCreate returns rather than inline.
        if (AppStatePrefs.shouldShowCoachMark(101)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCoachMarks();
                }
            }, 150L);
        }

        showDefaultToolbar();

        // Loads the colour presets for the picker list. The listener builds that list's adapter
        // when loading completes.
        presetLoadTask = new PresetLoadTask(presetLoadListener);
        presetLoadTask.startLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Both background tasks are cancelled when the activity is destroyed, so their results are
        // not applied to a dead activity. A stop (the image picker, home) lets them finish.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (presetLoadTask != null) {
            presetLoadTask.cancel(true);
            presetLoadTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the chooser from launchImagePicker, and request 2 is the image editor it
        // leads to. The editor writes its output to temp_bg.png in the temp dir and is given the
        // canvas size for cropping.
        if (1 == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                final File tempDir = FileManager.getTempDir(this);
                final File rFile = tempDir != null ? new File(tempDir, "temp_bg.png") : null;
                if (rFile != null) {
                    // The editor launch is posted to the handler instead of being started directly
                    // inside onActivityResult.
                    final Runnable busyJob = new Runnable() {
                        @Override
                        public void run() {
                            final Uri srcUri = data.getData();
                            final Intent i = ActivityImageEditor.createIntent(
                                    ActivityProjectEditor.this,
                                    srcUri,
                                    true, Uri.fromFile(rFile),
                                    draft.canvasWidth, draft.canvasHeight);
                            startActivityForResult(i, 2);
                        }
                    };
                    handler.post(busyJob);

                    final String event = AnalyticsEvents.backgroundEditOpenEvent;
                } else {
                    Toast.makeText(ActivityProjectEditor.this, R.string.toast_warn_external_storage_unavailable,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (2 == requestCode) {
            if (RESULT_OK == resultCode) {
                ProjectDraft rDraft = draft;

                Uri rDstUri = data.getParcelableExtra(ActivityImageEditor.EXTRA_IMAGE_DST);
                Rect rCropRect = data.getParcelableExtra(ActivityImageEditor.EXTRA_TARGET_CROP_RECT);
                // The editor always writes the same temp_bg.png, so the new URI can equal the
                // current one. Clearing both fields first makes setBackground see a difference,
                // store the value and recompute CHANGED_BG.
                rDraft.bgValue = null;
                rDraft.bgType = null;
                rDraft.setBackground(rDstUri.toString(), "import");
                rDraft.cropRect = rCropRect;
                // The file path and crop rect are what SaveProjectTask.drawFileToBitmap uses to
                // render the thumbnail of an imported background.
                rDraft.importedPath = rDstUri.getPath();

                backgroundAdapter.updateCustomSlotTwo(rDraft.bgValue, rDraft.bgType, true);
                backgroundAdapter.updateSelection(rDraft.bgValue, rDraft.bgType);

                final int position = backgroundAdapter.getSelectedPosition();
                // getSelectedPosition is negative when no entry matches, so the list is only
                // scrolled to a real position.
                if (0 <= position) {
                    backgroundList.scrollToPosition(position);
                }
            } else {
                draft.tempImagePath = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In colour picker mode, back only returns to the form and leaves the activity open.
        if (1 == mode) {
            showDefaultToolbar();
        } else {
            discardTempImage();

            super.onBackPressed();
        }
    }

    /**
     * Deletes the temp image file when the draft is flagged as holding one, then clears both the
     * path and the flag so a second call does nothing.
     */
    private void discardTempImage() {
        if (draft.hasTempImage) {
            if (draft.tempImagePath != null) {
                File rFile = new File(draft.tempImagePath);
                if (rFile.exists()) {
                    rFile.delete();
                }

                draft.tempImagePath = null;
            }

            draft.hasTempImage = false;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.main);
        rootView.setBackgroundDrawable(
                new TextureDrawable(getResources(), R.drawable.popup_texture_bg, 0));

        DialogActionBar abar = (DialogActionBar) findViewById(R.id.dialogActionBar);
        abar.setOnActionClick(actionListener);
        actionBar = abar;

        titleView = abar.getTitleTextView();

        colorPickerPanel = findViewById(R.id.colorPicker);

        clearButton = (ImageButton) findViewById(R.id.btnClearText);
        clearButton.setOnClickListener(clickListener);

        // Picking a different rate raises CHANGED_FPS through setFps. Re-selecting the current
        // rate, as the programmatic setSelection calls may report, raises nothing.
        fpsSpinner = (android.support.v7.widget.AppCompatSpinner) findViewById(R.id.fpsSpinner);
        fpsSpinner.setAdapter(new FpsSpinnerAdapter(this));
        fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // spinner position is zero-based, fps starts at 1
                draft.setFps(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnBackgroundImport).setOnClickListener(clickListener);
        findViewById(R.id.btnBackgroundColor).setOnClickListener(clickListener);

        RecyclerView rv = (RecyclerView) findViewById(R.id.backgroundList);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        backgroundList = rv;

        BackgroundAdapter adapter = new BackgroundAdapter(this, backgroundSelectListener);
        rv.setAdapter(adapter);
        backgroundAdapter = adapter;

        EditText nameEdit = (EditText) findViewById(R.id.projectName);
        nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String newName = s.toString();

                // Clearing the field disables the clear button, and the empty name is kept in the
                // draft until saveProject replaces a blank name.
                clearButton.setEnabled(newName.length() > 0);

                draft.setName(newName);
            }
        });

        nameInput = nameEdit;

        // If the font preset cannot be loaded, the field keeps its default typeface.
        final Typeface font = FontCache.getFontPreset(this, 6);
        if (font != null) {
            nameEdit.setTypeface(font);
        }

        colorWheel = (ColorWheelView) findViewById(R.id.colorWheel);

        presetList = (RecyclerView) findViewById(R.id.colorPresetsList);
        presetList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * The title and action text depend only on whether the draft has a stored id. It reads
     * Edit/Save after a project was loaded and New/Create otherwise, then hides the colour picker.
     */
    private void showDefaultToolbar() {
        mode = 0;

        if (actionBar != null) {
            actionBar.setNavigationImageResource(R.drawable.ic_close_red);
        }

        if (0L < draft.projectId) {
            titleView.setText(R.string.dialog_project_edit_title);
            if (actionButton != null) {
                actionButton.setText(R.string.dialog_action_save);
            }

            if (actionBar != null) {
                actionBar.setActionText(R.string.dialog_action_save);
            }
        } else {
            titleView.setText(R.string.dialog_project_new_title);
            if (actionButton != null) {
                actionButton.setText(R.string.dialog_action_create);
            }

            if (actionBar != null) {
                actionBar.setActionText(R.string.dialog_action_create);
            }
        }

        colorPickerPanel.setVisibility(View.GONE);
    }

    /**
     * Mode 1 turns the action into Accept, which onActionClick handles by applying the wheel
     * colour instead of saving.
     */
    private void showColorPickerMode() {
        mode = 1;

        titleView.setText(R.string.dialog_project_color_picker_title);

        if (actionBar != null) {
            actionBar.setNavigationImageResource(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setActionText(R.string.dialog_action_accept);
        }

        colorPickerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Any image MIME type is offered through a chooser, and the result comes back to
     * onActivityResult as request 1.
     */
    private void launchImagePicker() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(i, getString(R.string.dialog_title_select_image)),
                1);
    }

    /**
     * A blank name is replaced with the default name before the change check, which raises
     * CHANGED_NAME unless the name already was the default. With nothing changed, the screen
     * finishes as cancelled without touching storage.
     */
    private void saveProject() {
        ProjectDraft rDraft = draft;

        if (StringUtils.isBlank(rDraft.name)) {
            rDraft.setName(getString(R.string.dialog_project_default_name));
        }

        if (rDraft.hasChanges()) {
            // SaveProjectTask sets the activity result and finishes the activity itself once it
            // completes.
            new SaveProjectTask().start(this, rDraft);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    private void closeEditor() {
        discardTempImage();
        finish();
    }

    /**
     * Screen rects of the save action and the three background controls are sent under fixed keys
     * to ActivityCoachMarks for coach mark 101.
     */
    public void showCoachMarks() {
        HashMap<String, Rect> marks = new HashMap<>();
        Rect r1 = ActivityCoachMarks.getScreenRect(findViewById(R.id.action));
        Rect r2 = ActivityCoachMarks.getScreenRect(findViewById(R.id.staticBackground));
        Rect r3 = ActivityCoachMarks.getScreenRect(findViewById(R.id.btnBackgroundImport));
        Rect r4 = ActivityCoachMarks.getScreenRect(findViewById(R.id.btnBackgroundColor));

        marks.put("save", r1);
        marks.put("bg_presets", r2);
        marks.put("bg_import", r3);
        marks.put("bg_colors", r4);

        startActivity(ActivityCoachMarks.createIntent(this, 101, marks));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            // Setting empty text runs the TextWatcher, which disables this button and stores the
            // empty name. The keyboard is then raised so a new name can be typed at once.
            if (R.id.btnClearText == id) {
                nameInput.setText("");
                // show soft keyboard
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(nameInput, 0);
            } else if (R.id.btnBackgroundColor == id) {
                showColorPickerMode();
            } else if (R.id.btnBackgroundImport == id) {
                launchImagePicker();
            } else if (R.id.btnCancel == id) {
                closeEditor();
            } else if (R.id.btnAccept == id) {
                saveProject();
            } else if (R.id.close == id) {
                closeEditor();
            }
        }
    };

    private DialogActionBar.ActionBarListener actionListener = new DialogActionBar.ActionBarListener() {
        @Override
        public void onNavigationClick() {
            if (1 == mode) {
                showDefaultToolbar();
            } else {
                closeEditor();
            }
        }

        @Override
        public void onActionClick() {
            if (1 == mode) {
                // The colour int is stored as its decimal string, and SaveProjectTask reads it
                // back with Integer.parseInt. For example, opaque red 0xFFFF0000 becomes "-65536".
                draft.setBackground("" + colorWheel.getActiveColor(), "color");
                // The colour goes into the same custom slot as an imported image, then becomes the
                // selection, and the screen returns to the form.
                backgroundAdapter.updateCustomSlotTwo(draft.bgValue, draft.bgType, false);
                backgroundAdapter.updateSelection(draft.bgValue, draft.bgType);

                final int position = backgroundAdapter.getSelectedPosition();
                if (0 <= position) {
                    backgroundList.scrollToPosition(position);
                }

                showDefaultToolbar();
            } else {
                saveProject();
            }
        }
    };

    private BackgroundAdapter.OnItemClickListener backgroundSelectListener =
            new BackgroundAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The adapter highlight and the draft are updated together so the list and the
                    // saved value agree.
                    BackgroundAdapter.PresetItem item = backgroundAdapter.getItemAt(position);

                    backgroundAdapter.updateSelection(item.value, item.source);
                    draft.setBackground(item.value, item.source);
                }
            };

    /**
     * Only the standard and custom presets are shown; the background argument is not read here.
     */
    private PresetLoadTask.PresetLoadListener presetLoadListener = new PresetLoadTask.PresetLoadListener() {
        @Override
        public void onPresetsLoaded(
                ArrayList<ColorPreset> presets,
                ArrayList<ColorPreset> customPresets,
                ColorPreset background) {
            ColorPresetAdapter adapter = new ColorPresetAdapter(presets, colorPresetListener);
            adapter.setCustomPresets(customPresets);
            presetList.setAdapter(adapter);
        }
    };

    private ColorPresetAdapter.ColorPresetListener colorPresetListener =
            new ColorPresetAdapter.ColorPresetListener() {
                @Override
                public boolean onPresetLongClicked(int position) {
                    return false;
                }

                @Override
                public void onPresetClicked(int position) {

                }

                // Tapping a preset colour moves the colour wheel to it, and the wheel colour is
                // what Accept applies.
                @Override
                public boolean acceptColor(int color) {
                    colorWheel.setActiveColor(color);
                    return true;
                }
            };

    /**
     * Extends the stored record with editing state. bgValue/bgType hold the current selection,
     * savedBgValue/savedBgType hold what was stored when the project was loaded, and flags
     * collects change bits. The bits are also sent back as the activity result code.
     */
    private static class ProjectDraft extends ProjectRecord {
        private static final int CHANGED_NAME = 1;
        private static final int CHANGED_FPS = 1 << 1;
        private static final int CHANGED_BG = 1 << 2;

        public int flags;
        public boolean isNew;
        public boolean needsSave;
        public boolean hasTempImage;
        public String tempImagePath;
        public String savedBgValue;
        public String savedBgType;
        public String bgValue;
        public String bgType;
        public String importedPath;
        public Rect cropRect;

        /**
         * A new project counts as changed even when flags is 0.
         */
        public boolean hasChanges() {
            return flags != 0 || isNew || needsSave;
        }

        /**
         * The bit is only ever set here. Typing a name and then restoring the original still
         * leaves CHANGED_NAME raised.
         */
        public void setName(String name) {
            if (!StringUtils.isSameString(this.name, name)) {
                this.name = name;
                flags |= ProjectDraft.CHANGED_NAME;
            }
        }

        public void setFps(int fps) {
            if (this.fps != fps) {
                this.fps = fps;
                flags |= ProjectDraft.CHANGED_FPS;
            }
        }

        /**
         * Unlike the other setters, this one can clear its bit. With a stored preset "a", picking
         * "b" raises CHANGED_BG, and picking "a" again matches the saved pair and clears it. Both
         * value and type must match for the pair to count as equal.
         */
        public void setBackground(String newValue, String newType) {
            if (!StringUtils.isSameString(this.bgValue, newValue) ||
                    !StringUtils.isSameString(this.bgType, newType)) {
                this.bgValue = newValue;
                this.bgType = newType;
                if (!StringUtils.isSameString(this.savedBgValue, newValue) ||
                        !StringUtils.isSameString(this.savedBgType, newType)) {
                    flags |= ProjectDraft.CHANGED_BG;
                } else {
                    flags &= ~ProjectDraft.CHANGED_BG;
                }
            }
        }
    }

    /**
     * Static so the task holds only the activity and draft handed to start. start must be called
     * exactly once, because it runs execute.
     */
    private static final class SaveProjectTask extends AsyncTask<Void, Void, Integer> {
        private Activity activity;
        private ProjectDraft draft;
        private boolean isCreate;
        /**
         * Accumulates the change bits and becomes the activity result code. For example, a changed
         * name and background give 1 | 4 = 5; a failed save replaces it with RESULT_CANCELED.
         */
        private int resultCode;
        private ProgressDialog progressDialog;

        public void start(Activity activity, ProjectDraft draft) {
            this.activity = activity;
            this.draft = draft;

            execute();
        }

        @Override
        protected void onPreExecute() {
            ProgressDialog pd = new ProgressDialog(activity);
            pd.setCancelable(false);
            pd.setMessage(activity.getString(R.string.dialog_progress_saving));
            pd.show();

            progressDialog = pd;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Zero means success. A negative value is an error code that onPostExecute formats
            // into the error toast.
            int result = 0;

            final ProjectDraft rDraft = draft;

            if (ProjectDraft.CHANGED_NAME == (rDraft.flags & ProjectDraft.CHANGED_NAME)) {
                resultCode |= ProjectDraft.CHANGED_NAME;
            }

            if (ProjectDraft.CHANGED_FPS == (rDraft.flags & ProjectDraft.CHANGED_FPS)) {
                resultCode |= ProjectDraft.CHANGED_FPS;
            }

            if (ProjectDraft.CHANGED_BG == (rDraft.flags & ProjectDraft.CHANGED_BG)) {
                resultCode |= ProjectDraft.CHANGED_BG;

                // The record's background fields are only overwritten when the background changed,
                // so otherwise the stored values are written back unchanged.
                rDraft.backgroundData = rDraft.bgValue;
                rDraft.backgroundType = rDraft.bgType;
            }

            if (0L < rDraft.projectId) {
                isCreate = false;

                // An update failure reports -212. An insert failure reports the returned id
                // itself, cast to int, as the error code.
                if (!ProjectsManager.updateProject(rDraft)) {
                    result = -212;
                }
            } else {
                isCreate = true;

                final long id = ProjectsManager.insertProject(activity, rDraft);
                if (0L < id) {
                    rDraft.projectId = id;
                } else {
                    result = (int) id;
                }
            }

            // A thumbnail is only rendered when the record was saved and the background changed.
            // It uses the canvas size, so both dimensions must be positive for createBitmap to
            // succeed.
            if (0 == result &&
                    ProjectDraft.CHANGED_BG == (rDraft.flags & ProjectDraft.CHANGED_BG)) {
                Bitmap b = Bitmap.createBitmap(rDraft.canvasWidth, rDraft.canvasHeight, Bitmap.Config.ARGB_8888);

                // Each background type draws into the canvas-sized bitmap differently. A type
                // matching none of the three leaves the bitmap blank, and that blank bitmap is
                // still saved.
                if ("preset".equals(rDraft.backgroundType)) {
                    Bitmap bg = AssetImageLoader.loadAssetBitmap(activity, "bg_presets", rDraft.backgroundData, null);
                    // The crop rect belongs to an imported image, so a preset is drawn whole.
                    result = drawScaledBitmap(bg, null, b);
                } else if ("color".equals(rDraft.backgroundType)) {
                    int c = Integer.parseInt(rDraft.backgroundData);
                    b.eraseColor(c);
                } else if ("import".equals(rDraft.backgroundType)) {
                    result = drawFileToBitmap(new File(rDraft.importedPath), rDraft.cropRect, b);
                }

                if (0 == result) {
                    result = ProjectsManager.saveProjectThumbnail(activity, rDraft.projectId, b);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Intent intent = new Intent();

            // Only a successful save returns the project id extra, which is the new id after an
            // insert.
            if (0 == result) {
                intent.putExtra("project_id", draft.projectId);

                if (isCreate) {
                    Toast.makeText(activity, R.string.toast_project_create_success, Toast.LENGTH_SHORT).show();

                    final String event = AnalyticsEvents.projectNewEvent;
                } else {
                    Toast.makeText(activity, R.string.toast_project_update_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                resultCode = RESULT_CANCELED;

                final String error = String.format(activity.getString(R.string.toast_project_generic_error), result);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }

            // The dismiss call is guarded because the dialog's window may already be detached from
            // the activity when the task completes.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("ActivityProjectEditor", "SaveProject", e);
            }

            activity.setResult(resultCode, intent);
            activity.finish();
        }

        private int drawFileToBitmap(File file, Rect cropRect, Bitmap dst) {
            // decodeFile yields null when the file is missing or not an image, and
            // drawScaledBitmap turns that into error -11.
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            return drawScaledBitmap(bitmap, cropRect, dst);
        }

        /**
         * Crops the source to the destination's aspect ratio around its centre, keeps the crop
         * inside the bitmap, scales it onto the whole of dst and recycles the source. src is the
         * caller's cropRect object when one is given, so the inset and offsets change that rect
         * too.
         */
        private int drawScaledBitmap(Bitmap bitmap, Rect cropRect, Bitmap dst) {
            int result = 0;

            if (bitmap == null) {
                result = -11;
            } else {
                Rect src = cropRect;

                // if no source rect is provided use the full bitmap
                Rect dstRect = new Rect(0, 0, dst.getWidth(), dst.getHeight());

                if (src == null || src.isEmpty()) {
                    src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }

                float dstRatio = dst.getWidth() / (float) dst.getHeight();

                // addWidth is the width to trim so src matches dst's ratio. With a 1000x1000
                // source and a 1280x720 dst, the ratio is about 1.778, so addWidth = 1000 - 1778 =
                // -778, which would widen src.
                int addWidth = (int) (src.width() - src.height() * dstRatio);
                int addHeight;

                // The widened crop would pass the bitmap edge, so the width stays as it is and the
                // height is cut instead. In the 1000x1000 example, addWidth becomes 0 and
                // addHeight = 1000 - 0.5625 * 1000 = 437. The inset by 0 and 218 leaves a 1000x564
                // crop.
                if ((src.width() - addWidth) > bitmap.getWidth()) {
                    addWidth = -(bitmap.getWidth() - src.width());
                    addHeight = (int) (src.height() - 0.5625f * bitmap.getWidth());
                } else {
                    addHeight = 0;
                }

                src.inset(addWidth / 2, addHeight / 2);

                // After the inset, a crop off one edge is slid back inside the bitmap without
                // resizing, first horizontally and then vertically.
                if (src.left < 0) {
                    src.offsetTo(0, src.top);
                } else if (src.right > bitmap.getWidth()) {
                    src.offsetTo(bitmap.getWidth() - src.width(), src.top);
                }

                if (src.top < 0) {
                    src.offsetTo(src.left, 0);
                } else if (src.bottom > bitmap.getHeight()) {
                    src.offsetTo(src.left, bitmap.getHeight() - src.height());
                }

                // src.right / 2 is integer division, so an odd edge such as 1001 becomes 1000, and
                // right and bottom always end up even.
                src.right = Math.round(src.right / 2) * 2;
                src.bottom = Math.round(src.bottom / 2) * 2;

                Canvas canvas = new Canvas(dst);
                canvas.drawBitmap(bitmap, src, dstRect, null);

                bitmap.recycle();
            }

            return result;
        }
    }

    /**
     * Not static, so its callbacks read and write the activity's draft and views directly. The
     * lookup runs on the background thread, and applyLoadedProject runs on the UI thread
     * afterwards.
     */
    private final class LoadProjectTask extends AsyncTask<Long, Void, ProjectRecord> {
        private ProgressDialog progressDialog;

        public void start(long projectId) {
            execute(projectId);
        }

        @Override
        protected void onPreExecute() {
            ProgressDialog pd = new ProgressDialog(ActivityProjectEditor.this);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.dialog_progress_loading));
            pd.show();

            progressDialog = pd;
        }

        @Override
        protected ProjectRecord doInBackground(Long... params) {
            return loadProject(params);
        }

        @Override
        protected void onPostExecute(ProjectRecord projectRecord) {
            applyLoadedProject(projectRecord);
        }

        protected ProjectRecord loadProject(Long... params) {
            ProjectRecord result;

            long projectId = params[0];
            result = ProjectsManager.getProject(projectId);

            return result;
        }

        /**
         * The dialog is dismissed first so it is gone on both the success and failure paths.
         */
        protected void applyLoadedProject(ProjectRecord projectRecord) {
            final ProjectDraft rDraft = draft;

            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("ActivityProjectEditor", "LoadProject", e);
            }

            if (projectRecord != null) {
                // update record object
                rDraft.copyFrom(projectRecord);

                // update ui
                nameInput.setText(rDraft.name);
                fpsSpinner.setSelection(rDraft.fps - 1);

                // A project whose background is not a preset is shown from its stored background
                // file. The saved pair is set to that file's URI with type "import" before
                // setBackground, so the equal pair leaves CHANGED_BG cleared and loading never
                // counts as an edit.
                if (!StringUtils.isSameString(rDraft.backgroundType, "preset")) {
                    File rFile = FileManager.getBackgroundFile(getBaseContext(), rDraft.projectId);

                    if (rFile != null) {
                        rDraft.savedBgValue = Uri.fromFile(rFile).toString();
                        rDraft.savedBgType = "import";
                        rDraft.setBackground(rDraft.savedBgValue, rDraft.savedBgType);

                        backgroundAdapter.updateCustomSlotOne(rDraft.bgValue, rDraft.bgType);
                    } else {
                        Toast.makeText(getBaseContext(), R.string.toast_warn_external_storage_unavailable,
                                Toast.LENGTH_LONG).show();

                        // Without a background file, the custom slot is emptied and the draft
                        // keeps whatever background it already had.
                        backgroundAdapter.updateCustomSlotOne(null, null);
                    }
                } else {
                    // For a preset, the stored pair becomes both the saved and the current
                    // background, again leaving CHANGED_BG cleared.
                    rDraft.savedBgValue = projectRecord.backgroundData;
                    rDraft.savedBgType = projectRecord.backgroundType;
                    rDraft.setBackground(rDraft.savedBgValue, rDraft.savedBgType);
                }

                backgroundAdapter.updateSelection(rDraft.bgValue, rDraft.bgType);
                backgroundList.scrollToPosition(backgroundAdapter.getSelectedPosition());
            } else {
                Toast.makeText(ActivityProjectEditor.this, R.string.toast_warn_unable_to_open_project,
                        Toast.LENGTH_SHORT).show();

                // A project that cannot be read closes the editor as cancelled instead of leaving
                // an empty form.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
