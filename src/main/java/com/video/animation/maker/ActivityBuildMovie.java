/*
 * Runs the movie export flow: one activity swaps four fragments in a single frame, namely build
 * options, rendering progress, sharing and error. The screen is chosen from the intent action and
 * from the build state that BuildMovieService exposes through static getters. The activity starts
 * and binds the service in onStart and unbinds it in onStop; each time it connects, it re-reads
 * that state, redraws the matching screen and attaches a progress listener. MainFragment loads
 * project details on a background task and turns the user's choices into RenderOptions, which
 * startRender copies into a service RenderRequest. The share screen previews the output by MIME
 * type and hands posts to a separate service through a confirmation dialog.
 */
package com.video.animation.maker;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bravetro.fclib.io.ProjectExport;
import com.video.animation.maker.dialog.DialogHelper;
import com.video.animation.maker.drawable.TextureDrawable;
import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.database.FramesTable;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.service.BuildMovieService;
import com.video.animation.maker.sharing.AccountSyncHelper;
import com.video.animation.maker.sharing.ShareIntents;
import com.video.animation.maker.util.ErrorMessages;
import com.video.animation.maker.util.FontCache;
import com.video.animation.maker.util.StringUtils;
import com.video.animation.maker.widget.DialogActionBar;
import com.video.animation.maker.widget.adapter.FormatSpinnerAdapter;
import com.video.animation.maker.widget.gif.GifView;

import java.util.HashMap;
import java.util.Map;

import wid.pub.Val;

/**
 * currentFragment remembers which of the four screens was last committed; the show methods compare
 * its type so that a screen is never replaced by another copy of itself.
 */
public class ActivityBuildMovie extends TrackedFragmentActivity {

    private DialogActionBar actionBar;
    private TextView statusText;
    private Fragment currentFragment;
    /**
     * True from onServiceConnected until unbinding or a lost connection; buildService is called
     * only while this is true.
     */
    private boolean serviceBound;
    private BuildMovieService buildService;
    private AccountSyncHelper socialManager;
    /**
     * A render requested before the service connected; onServiceConnected starts it and then
     * clears the field.
     */
    private RenderOptions pendingRender;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.close == v.getId()) {
                onCloseRequested();
            }
        }
    };

    /**
     * The navigation button goes through the same close logic as back, and the action button
     * starts a build from the options screen.
     */
    private DialogActionBar.ActionBarListener actionBarListener =new DialogActionBar.ActionBarListener() {

        @Override
        public void onNavigationClick() {
            onCloseRequested();
        }

        @Override
        public void onActionClick() {
            onBuildRequested();
        }
    };

    /**
     * Registered with the service in onServiceConnected; start events are ignored, and percentages
     * go straight to the progress screen through updateProgress.
     */
    private BuildMovieService.ProgressListener buildCallback = new BuildMovieService.ProgressListener() {

        @Override
        public void onBuildStart() {
        }

        @Override
        public void onProgress(int percent) {
            updateProgress(percent);
        }

        @Override
        public void onBuildEnd(int error) {
            // The result screen is shown only while the activity is alive; isDestroyed exists only
            // from API 17, so older devices check isFinishing alone. Error 0 means success and
            // opens the share screen with the output the service recorded.
            int ready = ((!isFinishing()) ? 1 : 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ready &= ((!isDestroyed()) ? 1 : 0);
            }
            if (0 != ready) {
                if (0 == error) {
                    showShareFragment(BuildMovieService.getProjectTitle(),
                            BuildMovieService.getOutputUri(), BuildMovieService.getOutputMimeType());
                } else {
                    showErrorFragment(error);
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The build may have advanced or finished while the activity was unbound, so the screen is
        // first brought up to date from the service's static state; an IDLE state leaves the
        // current screen unchanged.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Log.i("TEST", "onServiceConnected()");
            buildService = ((BuildMovieService.ServiceBinder) binder).getService();
            BuildMovieService.BuildState state = BuildMovieService.getBuildState();
            if (BuildMovieService.BuildState.RENDERING == state) {
                showProgressFragment();
                updateProgress(BuildMovieService.getProgress());
            } else if (BuildMovieService.BuildState.COMPLETE == state) {
                int error = BuildMovieService.getResultCode();
                if (0 == error) {
                    showShareFragment(BuildMovieService.getProjectTitle(),
                            BuildMovieService.getOutputUri(), BuildMovieService.getOutputMimeType());
                } else {
                    showErrorFragment(error);
                }
            }
            buildService.setProgressListener(buildCallback);
            // serviceBound gates startRender, cancelBuild and unbinding, so it is set only once
            // buildService is assigned.
            serviceBound = true;
            if (null != pendingRender) {
                startRender(pendingRender);
                pendingRender = null;
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the connection is lost, not on unbindService, which is
            // why unbindBuildService clears the flag itself.
            Log.i("TEST", "onServiceDisconnected()");
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This single helper is shared with ShareMovieFragment through getSocialManager, and
        // onActivityResult forwards every result to it.
        socialManager = new AccountSyncHelper(this, "https://www.googledfsdfsdfsdapis.com/auth/youtube.upload");

        setContentView(R.layout.activity_build_movie);

        Val.init(this);
        Val.loadAndShow("load_and_show_activity_build", this);
        Val.showBanner(this,4);

        initViews(savedInstanceState);

        currentFragment = null;
        Intent operation = getIntent();
        String action = operation.getAction();
        // With a positive projectId, the service state decides the screen, so reopening during or
        // after a render shows progress or the result instead of a fresh options form. A missing
        // or non-positive id shows a toast and closes the activity.
        if ("com.video.animation.maker.action.BUILD".equals(action)) {
            long projectId = operation.getLongExtra("projectId", 0);
            if (0 < projectId) {
                BuildMovieService.BuildState state = BuildMovieService.getBuildState();
                if (BuildMovieService.BuildState.IDLE == state) {
                    showMainFragment(projectId, null);
                } else if (BuildMovieService.BuildState.RENDERING == state) {
                    showProgressFragment();
                    updateProgress(BuildMovieService.getProgress());
                } else if (BuildMovieService.BuildState.COMPLETE == state) {
                    int error = BuildMovieService.getResultCode();
                    if (0 == error) {
                        showShareFragment(BuildMovieService.getProjectTitle(),
                                BuildMovieService.getOutputUri(), BuildMovieService.getOutputMimeType());
                    } else {
                        showErrorFragment(error);
                    }
                }
            } else {
                Toast.makeText(this, R.string.toast_error_invalid_project_id, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if ("com.video.animation.maker.action.SHARE".equals(action)) {
            // SHARE shows existing media from the intent extras on the share screen without
            // starting a build.
            String title = operation.getStringExtra("mediaTile");
            Uri data = operation.getParcelableExtra("mediaData");
            String mime = operation.getStringExtra("mediaMime");
            showShareFragment(title, data, mime);
        } else {
            // Any other action, including a null one, closes the activity after a warning.
            Toast.makeText(this, R.string.toast_warn_unsupported_action, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBuildService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindBuildService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShareMovieFragment registers loginCallback on this same helper, so sign-in results
        // handled here can reach that fragment.
        socialManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While a render runs, back asks for confirmation instead of closing at once.
        if (BuildMovieService.BuildState.RENDERING == BuildMovieService.getBuildState()) {
            confirmAbort();
        } else {
            super.onBackPressed();
        }
    }

    public AccountSyncHelper getSocialManager() {
        return socialManager;
    }

    private void initViews(Bundle savedInstanceState) {
        findViewById(R.id.main).setBackgroundDrawable(new TextureDrawable(getResources(),R.drawable.popup_texture_bg, 0));
        actionBar = (DialogActionBar) findViewById(R.id.dialogActionBar);
        actionBar.setOnActionClick(actionBarListener);
    }

    /**
     * Sends the screen rectangles of four MainFragment views under fixed keys with screen id 103,
     * the same id MainFragment checks with AppStatePrefs before posting this call 150 ms after
     * creating its view.
     */
    public void showCoachMarks(){
        HashMap<String, Rect> marksMap = new HashMap<String, Rect>();
        Rect actionRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.action));
        Rect formatRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.formatSpinner));
        Rect watermarkRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.watermarkOption));
        Rect backgrondRect = ActivityCoachMarks.getScreenRect(findViewById(R.id.backgroundOption));
        marksMap.put("action",actionRect);
        marksMap.put("format",formatRect);
        marksMap.put("watermark",watermarkRect);
        marksMap.put("transparent_bg",backgrondRect);
        startActivity(ActivityCoachMarks.createIntent(this, 103, marksMap));
    }

    /**
     * Each show method follows the same pattern: when the current screen is not already of the
     * target type, set the action bar texts, replace the frame's content and remember the new
     * fragment. Example: in state COMPLETE, onCreate shows the share screen, and the later
     * showShareFragment call from onServiceConnected does nothing.
     */
    private void showMainFragment(long projectId, String projectName) {
        if ((null == currentFragment)
                || !(currentFragment instanceof ActivityBuildMovie.MainFragment)) {
            updateActionBar(R.string.dialog_export_title_build, R.string.dialog_action_create);
            android.support.v4.app.Fragment uiFragment = MainFragment.newInstance(projectId, projectName);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentFrame, uiFragment);
            transaction.commit();
            currentFragment = uiFragment;
        }
    }

    private void showProgressFragment() {
        if ((null == currentFragment)
                || !(currentFragment instanceof ActivityBuildMovie.ProgressFragment)) {
            updateActionBar(R.string.dialog_export_title_building, 0);
            android.support.v4.app.Fragment uiFragment = ProgressFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentFrame, uiFragment);
            transaction.commit();
            currentFragment = uiFragment;
        }
    }

    private void showShareFragment(String mediaTitle, Uri mediaUri, String mediaMime) {
        if ((null == currentFragment)
                || !(currentFragment instanceof ActivityBuildMovie.ShareMovieFragment)) {
            updateActionBar(R.string.dialog_export_title_share, 0);
            android.support.v4.app.Fragment uiFragment = ShareMovieFragment
                    .newInstance(mediaTitle, mediaUri, mediaMime);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentFrame, uiFragment);
            transaction.commit();
            currentFragment = uiFragment;
        }
    }

    public void showErrorFragment(int error) {
        if ((null == currentFragment)
                || !(currentFragment instanceof ActivityBuildMovie.ErrorFragment)) {
            updateActionBar(R.string.dialog_export_title_error, 0);
            android.support.v4.app.Fragment uiFragment = ErrorFragment.newInstance(error);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentFrame, uiFragment);
            transaction.commit();
            currentFragment = uiFragment;
        }
    }

    /**
     * Progress is dropped unless the progress screen is current. Because commit applies the
     * transaction later, the fragment itself buffers values that arrive before it is added.
     */
    private void updateProgress(int progress) {
        if ((null != currentFragment) && (currentFragment instanceof ActivityBuildMovie.ProgressFragment)) {
            ((ActivityBuildMovie.ProgressFragment) currentFragment).setProgress(progress);
        }
    }

    private void startRender(RenderOptions options) {
        // If the service is not yet bound the request is kept and started once it connects, as the
        // caller has already switched to the progress screen.
        if (!serviceBound) {
            pendingRender = options;
        } else {
            // The UI options are copied field by field into the service request; only width and
            // height can differ from them.
            BuildMovieService.RenderRequest request = new BuildMovieService.RenderRequest();
            request.projectId = options.projectId;
            request.projectName = options.projectName;
            request.format = options.format;
            request.fps = options.fps;
            request.watermark = options.watermark;
            request.transparentBackground = options.transparentBackground;
            // GIF output is scaled so its width is at most 500 px, keeping the aspect ratio.
            // Example: 1280x720 gives scale 0.390625, width 500, height 281, rounded down to 280.
            if (ProjectExport.OUTPUT_FORMAT_GIF == options.format) {
                int targetWidth = options.width;
                int targetHeight = options.height;
                int maxWidth = 500;
                // Widths of 500 or less pass through unchanged, and in that case the height is
                // passed through as well, without being made even.
                if (maxWidth < targetWidth) {
                    float scale = (float) maxWidth / targetWidth;
                    // The compound assignment truncates the float product back to int.
                    targetWidth *= scale;
                    targetHeight = (int) (targetHeight * scale);
                    targetHeight = (targetHeight / 2) * 2; // Is even number
                }
                request.width = targetWidth;
                request.height = targetHeight;
            } else {
                request.width = options.width;
                request.height = options.height;
            }
            buildService.startBuild(request);
        }
    }

    /**
     * Abort cancels the build only when connected and then closes the activity either way; Dismiss
     * leaves the render running.
     */
    private void confirmAbort() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_message_abort_build);
        dialog.setPositiveButton(R.string.dialog_action_abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serviceBound) {
                    buildService.cancelBuild();
                }
                finish();
            }
        });
        dialog.setNegativeButton(R.string.dialog_action_dismiss, null);
        dialog.show();
    }

    /**
     * The player replaces this activity, which is finished right after the launch.
     */
    private void openPlayer(String mediaTitle, Uri mediaUri, String mediaMime) {
        Intent operation = ActivityMediaPlayer.createIntent(this, mediaTitle, mediaUri, mediaMime);
        startActivity(operation);
        finish();
    }

    private void updateActionBar(int titleRes, int actionRes) {
        if (null != actionBar) {
            actionBar.setTitle(titleRes);
            actionBar.setActionText(actionRes);
        } else {
            statusText.setText(titleRes);
        }
    }

    /**
     * Without a bound service the activity closes without looking at the build state; with one, a
     * running render needs confirmation first.
     */
    private void onCloseRequested() {
        if (serviceBound) {
            if (BuildMovieService.BuildState.RENDERING == BuildMovieService.getBuildState()) {
                confirmAbort();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The action button works only on the options screen. Invalid input leaves that screen in
     * place, and the fragment's toast says why.
     */
    private void onBuildRequested() {
        if (currentFragment instanceof ActivityBuildMovie.MainFragment) {
            ActivityBuildMovie.MainFragment buildUi = (ActivityBuildMovie.MainFragment) currentFragment;
            if (buildUi.isInputValid()) {
                showProgressFragment();
                startRender(buildUi.buildRenderOptions());
            }
        }
    }

    /**
     * BIND_AUTO_CREATE alone would tie the service's life to the binding; the preceding
     * startService makes it a started service, so it keeps running after onStop unbinds it.
     */
    private void bindBuildService() {
        Log.i("ActivityBuildMovie", "doBindService()");
        Intent serviceIntent = new Intent(this, BuildMovieService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBuildService() {
        Log.i("ActivityBuildMovie", "doUnbindService()");
        // Only a connection that reached onServiceConnected is unbound here.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * MainFragment calls this when the user picks a locked option; the dialog's button handler
     * calls openHelp.
     */
    public void showPurchaseDialog() {
        DialogHelper.createUnlockerDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openHelp();
            }
        });
    }

    /**
     * Options screen: project details load in the background into project, and both isInputValid
     * and buildRenderOptions depend on that load having finished.
     */
    public static final class MainFragment extends android.support.v4.app.Fragment {
        private ProjectInfo project;

        private EditText nameEdit;
        private ImageButton clearButton;
        private Spinner formatSpinner;
        private TextView fpsView;
        private TextView totalFramesView;
        private TextView durationView;
        private CheckBox watermarkCheck;
        private CheckBox backgroundCheck;

        private LoadProjectTask loadTask;

        private AdapterView.OnItemSelectedListener formatSelectedListener = new AdapterView
                .OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Item id 2, when unlocked, clears and disables the watermark box and enables the
                // background box with its saved value. When locked, it restores the watermark box,
                // moves the spinner back to position 0 and opens the purchase dialog.
                if (2L == id) {
                    if (UnlockerPrefs.isUnlocked()) {
                        watermarkCheck.setEnabled(false);
                        watermarkCheck.setChecked(false);
                        backgroundCheck.setEnabled(true);
                        backgroundCheck.setChecked(UserSettings.isBuildTransparentBg(true));
                    } else {
                        watermarkCheck.setEnabled(true);
                        if (UnlockerPrefs.isUnlocked()) {
                            watermarkCheck.setChecked(UserSettings.isWatermarkEnabled());
                        } else {
                            watermarkCheck.setChecked(true);
                        }
                        // The listener is detached while the selection is reset to position 0 and
                        // reattached right after.
                        formatSpinner.setOnItemSelectedListener(null);
                        formatSpinner.setSelection(0);
                        formatSpinner.setOnItemSelectedListener(formatSelectedListener);
                        ((ActivityBuildMovie) getActivity()).showPurchaseDialog();
                    }
                } else {
                    // Ids other than 2 re-enable the watermark box, checked when locked or set
                    // from the saved preference when unlocked, and clear and disable the
                    // background box.
                    watermarkCheck.setEnabled(true);
                    if (UnlockerPrefs.isUnlocked()) {
                        watermarkCheck.setChecked(UserSettings.isWatermarkEnabled());
                    } else {
                        watermarkCheck.setChecked(true);
                    }
                    backgroundCheck.setChecked(false);
                    backgroundCheck.setEnabled(false);
                }
                // The chosen id is saved so that onCreateView can restore the format and its
                // checkbox states next time.
                UserSettings.setLastUsedBuildFormatId((int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        /**
         * The arguments keep the id and name across fragment re-creation; onCreateView reads both.
         */
        public static MainFragment newInstance(long projectId, String projectName) {
            Bundle params = new Bundle();
            params.putLong("projectId", projectId);
            params.putString("projectName", projectName);
            MainFragment fragment = new MainFragment();
            fragment.setArguments(params);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater
                    .inflate(R.layout.fragment_movie_build_main, container, false);

            nameEdit = (EditText) view.findViewById(R.id.movieName);
            clearButton = (ImageButton) view.findViewById(R.id.btnClearText);
            fpsView = (TextView) view.findViewById(R.id.fps);
            totalFramesView = (TextView) view.findViewById(R.id.totalFrames);
            durationView = (TextView) view.findViewById(R.id.movieDuration);

            // The activity passes a null name. Whatever is shown here is replaced by the stored
            // project name once the load succeeds.
            nameEdit.setText(getArguments().getString("projectName"));
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // The clear button is enabled only while the field holds at least one
                    // character.
                    clearButton.setEnabled((0 < s.length()));
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the name and keeps the keyboard on the same field for retyping.
                    nameEdit.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameEdit, 0);
                }
            });
            formatSpinner = (Spinner) view.findViewById(R.id.formatSpinner);
            watermarkCheck = (CheckBox) view.findViewById(R.id.watermarkOption);
            backgroundCheck = (CheckBox) view.findViewById(R.id.backgroundOption);

            // Either preset lookup may return null, in which case the views keep their default
            // typeface.
            Typeface fontPreset = FontCache.getFontPreset(getActivity(), 3);
            if (null != fontPreset) {
                watermarkCheck.setTypeface(fontPreset);
                backgroundCheck.setTypeface(fontPreset);
            }

            fontPreset = FontCache.getFontPreset(getActivity(), 6);
            if (null != fontPreset) {
                nameEdit.setTypeface(fontPreset);
            }

            // Restores, for the saved format id (0 when none was saved), the checkbox states that
            // the format listener sets.
            int lastUsedFormat = UserSettings.getLastUsedBuildFormatId(0);
            if (2 == lastUsedFormat) {
                watermarkCheck.setEnabled(false);
                watermarkCheck.setChecked(false);
                backgroundCheck.setEnabled(true);
                backgroundCheck.setChecked(UserSettings.isBuildTransparentBg(true));
            } else {
                watermarkCheck.setEnabled(true);
                if (UnlockerPrefs.isUnlocked()) {
                    watermarkCheck.setChecked(UserSettings.isWatermarkEnabled());
                } else {
                    watermarkCheck.setChecked(true);
                }
                backgroundCheck.setEnabled(false);
                backgroundCheck.setChecked(false);
            }
            watermarkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed holds only while the user is touching the box, so the programmatic
                    // setChecked calls in this fragment neither save the preference nor open the
                    // purchase dialog. When locked, a tap opens that dialog and forces the box
                    // back to checked.
                    if (buttonView.isPressed()) {
                        if (UnlockerPrefs.isUnlocked()) {
                            UserSettings.setWatermarkEnabled(isChecked);
                        } else {
                            ((ActivityBuildMovie) getActivity()).showPurchaseDialog();
                            buttonView.setChecked(true);
                        }
                    }
                }
            });
            backgroundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        // The background choice is saved the same way, for user taps only.
                        UserSettings.setBuildTransparentBg(isChecked);
                    }
                }
            });

            FormatSpinnerAdapter formatAdapter = new FormatSpinnerAdapter(getActivity());
            formatSpinner.setAdapter(formatAdapter);
            // indexOfValue converts the saved format id into a spinner position.
            formatSpinner.setSelection(formatAdapter.indexOfValue(lastUsedFormat));
            formatSpinner.setOnItemSelectedListener(formatSelectedListener);

            loadTask = new LoadProjectTask();
            loadTask.startLoad(getArguments().getLong("projectId"));

            Handler handler = new Handler();
            // The coach-mark call is delayed 150 ms and skipped if the fragment has been removed
            // by then.
            if (AppStatePrefs.shouldShowCoachMark(103)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            ((ActivityBuildMovie)getActivity()).showCoachMarks();
                        }
                    }
                },150);
            }

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A cancelled AsyncTask does not call onPostExecute, so showLoaded never runs for a
            // destroyed fragment; false lets a running load finish without being interrupted.
            if (null != loadTask) {
                loadTask.cancel(false);
                loadTask = null;
            }
        }

        /**
         * Shows a toast for each failure: the project is not loaded yet, or the name is empty
         * after trimming. buildRenderOptions stores the untrimmed text.
         */
        public boolean isInputValid() {
            boolean valid = false;
            if (null == project) {
                Toast.makeText(getActivity(), R.string.toast_warn_loading_movie_details, Toast.LENGTH_SHORT).show();
            } else {
                String projectName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(projectName)) {
                    Toast.makeText(getActivity(), R.string.toast_warn_invalid_movie_name, Toast.LENGTH_SHORT).show();
                } else {
                    valid = true;
                }
            }
            return valid;
        }

        /**
         * Returns null while the project is not yet loaded; onBuildRequested checks isInputValid first.
         * Spinner ids outside 0 to 2 leave format 0 and both flags false.
         */
        public RenderOptions buildRenderOptions() {
            RenderOptions buildOptions = null;
            if (null != project) {
                buildOptions = new RenderOptions();
                buildOptions.projectId = project.projectId;
                buildOptions.projectName = nameEdit.getText().toString();
                buildOptions.width = project.canvasWidth;
                buildOptions.height = project.canvasHeight;
                buildOptions.fps = project.fps;
                // The spinner's item id, not its position, chooses the format number sent to the
                // service.
                switch ((int)formatSpinner.getSelectedItemId()) {
                    case 0:
                        buildOptions.format = 0;
                        buildOptions.transparentBackground = false;
                        // For ids 0 and 1, watermark is the inverse of the checkbox. Id 2 sets it
                        // true and takes the transparent background from the background box.
                        buildOptions.watermark = !watermarkCheck.isChecked();
                        break;
                    case 1:
                        buildOptions.format = 1;
                        buildOptions.transparentBackground = false;
                        buildOptions.watermark = !watermarkCheck.isChecked();
                        break;
                    case 2:
                        buildOptions.format = 2;
                        buildOptions.transparentBackground = backgroundCheck.isChecked();
                        buildOptions.watermark = true;
                        break;
                }
            }
            return buildOptions;
        }

        /**
         * project is written on the background thread and read in onPostExecute on the main
         * thread, which is the only way the loaded details reach the views.
         */
        final class LoadProjectTask extends AsyncTask<Long, Void, Integer> {

            public void startLoad(long projectId) {
                // From API 11, execute() runs tasks one at a time on a shared serial executor, so
                // the thread pool lets this load run alongside other tasks.
                if (11 > Build.VERSION.SDK_INT) {
                    execute(projectId);
                } else {
                    executeOnExecutor(THREAD_POOL_EXECUTOR, projectId);
                }
            }

            @Override
            protected Integer doInBackground(Long...params) {
                return loadProject(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showLoaded(result.intValue());
            }

            /**
             * Returns 0 on success or a negative code: -200 for a non-positive id, -202 when the
             * database is missing or closed, and -201 when no project has that id. project is set
             * only on success.
             */
            protected Integer loadProject(Long...params) {
                int error;
                long projectId = params[0];
                if (0 < projectId) {
                    SQLiteDatabase dbHandle = App.getDatabase();
                    if ((null != dbHandle) && dbHandle.isOpen()) {
                        ProjectRecord entry = ProjectsManager.getProject(projectId);
                        if (null != entry) {
                            ProjectInfo info = new ProjectInfo();
                            info.projectId = projectId;
                            info.name = entry.name;
                            info.fps = entry.fps;
                            info.canvasWidth = entry.canvasWidth;
                            info.canvasHeight = entry.canvasHeight;
                            info.frameCount = FramesTable.getFrameCount(dbHandle, projectId);
                            // Example: 120 frames at 12 fps gives 120000 / 12 = 10000 ms. The
                            // product is a long before the float division, so large frame counts
                            // cannot overflow int.
                            info.durationMillis = (long) ((float) (info.frameCount * 1000L) / info.fps);
                            project = info;
                            error = 0;
                        } else {
                            error = -201;
                        }
                    } else {
                        error = -202;
                    }
                } else {
                    error = -200;
                }
                return error;
            }

            /**
             * Example: 125 frames at 12 fps shows 12fps, 125, and the minutes and seconds of 10416
             * ms followed by :05, the frames left after whole seconds (125 % 12). A nonzero code
             * replaces this screen with the error screen through the activity.
             */
            protected void showLoaded(Integer error) {
                ProjectInfo project = MainFragment.this.project;
                if (error.intValue() == 0) {
                    nameEdit.setText(project.name);
                    fpsView.setText(String.format("%02dfps", project.fps));
                    totalFramesView.setText("" + project.frameCount);
                    durationView.setText(StringUtils
                            .formatMinutesSeconds(project.durationMillis)
                            + ":"
                            + String.format("%02d", project.frameCount % project.fps));
                } else {
                    ((ActivityBuildMovie) getActivity()).showErrorFragment(error);
                }
            }
        }
    }

    /**
     * Build progress runs from 0 to 100 on a bar, over an animation played from a raw resource.
     */
    public static final class ProgressFragment extends android.support.v4.app.Fragment {

        private TextView messageView;
        private ProgressBar progressBar;
        private int pendingProgress;
        private VideoView videoView;

        public static ProgressFragment newInstance() {
            return new ProgressFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_movie_build_progress, container, false);

            messageView = (TextView) view.findViewById(R.id.progressMsg);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            // A secondary progress of 100 fills the secondary track completely behind the primary
            // progress.
            progressBar.setSecondaryProgress(100);
            messageView.setText(R.string.dialog_export_progress_rendering_video);
            // Applies any value that setProgress stored before this view existed.
            progressBar.setProgress(pendingProgress);

            // The android.resource scheme addresses the raw resource by package name and resource
            // id.
            String uri = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.build_progress;
            videoView = (VideoView)view.findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.parse(uri));

            return view;
        }

        /**
         * Playback follows the fragment's state: started on resume, paused on pause and released
         * when the view is destroyed.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (null != videoView){
                videoView.start();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (null != videoView){
                videoView.pause();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (null != videoView){
                videoView.stopPlayback();
            }
        }

        /**
         * Before the fragment is added, which happens some time after the activity commits the
         * transaction, the value is kept for onCreateView.
         */
        public void setProgress(int value) {
            if (isAdded()) {
                progressBar.setProgress(value);
            } else {
                pendingProgress = value;
            }
        }
    }

    /**
     * Share screen: it previews the media by MIME type and offers a Facebook post, a post through
     * the account helper (btnShareYoutube) or a generic share intent. Posting to either account
     * opens a confirmation dialog whose OK button hands the work to PostMediaClickListener.
     */
    public static final class ShareMovieFragment extends android.support.v4.app.Fragment {

        /**
         * Package-private because FacebookLoginCallback writes both of these fields.
         */
        boolean facebookSignedIn;
        TextView facebookButtonText;
        private TextView titleView;
        private TextView youtubeButtonText;
        private VideoView videoView;
        private GifView gifView;
        private View pngSeqView;
        private String mediaTitle;
        private Uri mediaUri;
        private String mediaMime;
        /**
         * Package-private because PostMediaClickListener reads the current account from it.
         */
        AccountSyncHelper socialManager;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account buttons sign in first when needed and post otherwise. Tapping the GIF
                // opens the player, while tapping the PNG-sequence view opens the generic share
                // like the More button.
                int viewId = v.getId();
                if (R.id.btnShareFacebook == viewId) {
                    if (!facebookSignedIn) {
                        startFacebookLogin();
                    } else {
                        shareToFacebook(mediaTitle, mediaUri, mediaMime);
                    }
                } else if (R.id.btnShareYoutube == viewId) {
                    if (!socialManager.hasAccount()) {
                        startYoutubeLogin();
                    } else {
                        shareToYoutube(mediaTitle, mediaUri, mediaMime);
                    }
                } else if (R.id.btnShareMore == viewId) {
                    shareMore(mediaTitle, mediaUri, mediaMime);
                } else if (R.id.gifView == viewId) {
                    ((ActivityBuildMovie) getActivity()).openPlayer(mediaTitle, mediaUri, mediaMime);
                } else if (R.id.pngSeqView == viewId) {
                    shareMore(mediaTitle, mediaUri, mediaMime);
                }
            }
        };
        private AccountSyncHelper.AccountSyncListener loginCallback = new AccountSyncHelper.AccountSyncListener() {
            @Override
            public void onSuccess() {
                // After a successful sign-in, the second account button switches to its share
                // label.
                youtubeButtonText.setText(R.string.com_facebook_share_button_text);
            }
            @Override
            public void onFailure(int error) {
                String errorMessage;
                // Codes 1, 3 and 4 have their own messages; any other code gets the generic one.
                switch (error) {
                    case 1:
                        errorMessage = getString(R.string.toast_error_google_login_play_services_not_available);
                        break;
                    case 4:
                        errorMessage = getString(R.string.toast_error_google_login_auth);
                        break;
                    case 3:
                        errorMessage = getString(R.string.toast_error_google_login_canceled);
                        break;
                    default:
                        errorMessage = getString(R.string.toast_error_google_login_unknown);
                        break;
                }
                if (null != errorMessage) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the video view's own handling never
                // runs. Only the finger lifting calls performClick and then opens the player,
                // which finishes this activity.
                if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                    v.performClick();
                    ((ActivityBuildMovie) getActivity()).openPlayer(mediaTitle, mediaUri, mediaMime);
                }
                return true;
            }
        };

        public static ShareMovieFragment newInstance(String mediaTile, Uri uri, String mime) {
            Bundle params = new Bundle();
            params.putString("media_title", mediaTile);
            params.putParcelable("media_data", uri);
            params.putString("media_mime", mime);
            ShareMovieFragment f = new ShareMovieFragment();
            f.setArguments(params);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater
                    .inflate(R.layout.fragment_movie_build_share, container, false);

            titleView = (TextView) view.findViewById(R.id.movieName);
            videoView = (VideoView) view.findViewById(R.id.videoView);
            videoView.setOnTouchListener(touchListener);

            view.findViewById(R.id.btnShareFacebook).setOnClickListener(clickListener);
            facebookButtonText = (TextView) view.findViewById(R.id.btnShareFacebookText);
            view.findViewById(R.id.btnShareYoutube).setOnClickListener(clickListener);
            youtubeButtonText = (TextView) view.findViewById(R.id.btnShareYoutubeText);
            view.findViewById(R.id.btnShareMore).setOnClickListener(clickListener);

            gifView = (GifView) view.findViewById(R.id.gifView);
            gifView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            gifView.setOnClickListener(clickListener);

            pngSeqView = view.findViewById(R.id.pngSeqView);
            pngSeqView.setOnClickListener(clickListener);

            Typeface fontPreset = FontCache.getFontPreset(getActivity(), 3);
            if (null != fontPreset) {
                ((TextView)view.findViewById(R.id.btnShareMore)).setTypeface(fontPreset);
                facebookButtonText.setTypeface(fontPreset);
                youtubeButtonText.setTypeface(fontPreset);
                titleView.setTypeface(fontPreset);
            }

            facebookSignedIn = true;
            if (facebookSignedIn) {
                facebookButtonText.setText(R.string.com_facebook_share_button_text);
            } else {
                facebookButtonText.setText(R.string.com_facebook_loginview_log_in_button);
            }

            // The helper is the activity's single instance, so results forwarded by its
            // onActivityResult meet the loginCallback registered here. The label shows whether the
            // helper already has an account.
            socialManager = ((ActivityBuildMovie) getActivity()).getSocialManager();
            socialManager.setListener(loginCallback);
            if (socialManager.hasAccount()) {
                youtubeButtonText.setText(R.string.com_facebook_share_button_text);
            } else {
                youtubeButtonText.setText(R.string.com_facebook_loginview_log_in_button);
            }

            // The media details come from the arguments, so they survive fragment re-creation.
            Bundle params = getArguments();
            mediaTitle = params.getString("media_title");
            mediaUri = params.getParcelable("media_data");
            mediaMime = params.getString("media_mime");

            titleView.setText(mediaTitle);
            // One preview is made visible per type: mp4 in the video view, GIF from the URI's path
            // in the GIF view, and application/zip in pngSeqView with both account buttons hidden.
            // Any other MIME only logs an error.
            if ("video/mp4".equals(mediaMime)) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(mediaUri);
            } else if ("image/gif".equals(mediaMime)) {
                if (null != gifView) {
                    gifView.setVisibility(View.VISIBLE);
                    gifView.setGifPath(mediaUri.getPath());
                }
            } else if ("application/zip".equals(mediaMime)) {
                pngSeqView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnShareFacebook).setVisibility(View.GONE);
                view.findViewById(R.id.btnShareYoutube).setVisibility(View.GONE);
            } else {
                Log.e("ActivityBuildMovie", "ShareMovieFragment() -> Media format not supported!");
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only the mp4 case gave the video view a URI, so playback is started and paused only
            // then.
            if ("video/mp4".equals(mediaMime)) {
                videoView.start();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if ("video/mp4".equals(mediaMime)) {
                videoView.pause();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            videoView.stopPlayback();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        private void startFacebookLogin() {
        }

        /**
         * loginCallback is the listener registered on this helper for the outcome.
         */
        private void startYoutubeLogin() {
            socialManager.onSyncStarted();
        }

        private void shareMore(String mediaTitle, Uri mediaUri, String mediaMime) {
            // The subject is a fixed prefix plus the media title, and the message is the shared
            // post template.
            ShareIntents.sendShareIntent(getActivity(), "AnimationMaker - " + mediaTitle,
                    getString(R.string.share_post_message_template), mediaTitle, mediaUri, mediaMime);
            Map<String, String> params = new HashMap<String, String>();
            params.put(AnalyticsEvents.viaParam, AnalyticsEvents.androidTarget);
        }

        private void shareToFacebook(String mediaTitle, Uri mediaUri, String mediaMime) {
            // GIF uploads are refused with a dialog. Other media go to postMedia as account type 1
            // with no preset message, while shareToYoutube uses type 2 with the template.
            if ("image/gif".equals(mediaMime)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.dialog_warn_unsupported_gif_upload);
                dialog.setNeutralButton(R.string.dialog_action_dismiss, null);
                dialog.show();
            } else {
                postMedia(R.drawable.com_facebook_button_icon_blue,
                        getString(R.string.dialog_title_post_facebook),
                        mediaTitle, null, mediaUri, mediaMime, 1);
            }
        }

        private void shareToYoutube(String mediaTitle, Uri mediaUri, String mediaMime) {
            if ("image/gif".equals(mediaMime)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.dialog_warn_unsupported_gif_upload);
                dialog.setNeutralButton(R.string.dialog_action_dismiss, null);
                dialog.show();
            } else {
                postMedia(R.drawable.ic_youtube_social_red,
                        getString(R.string.dialog_title_post_youtube), mediaTitle,
                        getString(R.string.share_post_message_template),
                        mediaUri, mediaMime, 2);
            }
        }

        /**
         * The edit fields themselves, not their current text, go to the OK listener, so whatever
         * the user types before confirming is what gets posted. Cancel just closes the dialog.
         */
        private void postMedia(int iconRes, String serviceName, final String mediaTitle,
                               String postMessage, final Uri mediaUri, final String mediaMime,
                               final int accountType) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_post_media, null);
            AppCompatEditText titleEdit = (AppCompatEditText) view.findViewById(R.id.postTitle);
            AppCompatEditText messageEdit = (AppCompatEditText) view.findViewById(R.id.postMessage);
            titleEdit.setText(mediaTitle);
            messageEdit.setText(postMessage);
            dialog.setIcon(iconRes);
            dialog.setTitle(serviceName);
            dialog.setView(view);
            dialog.setPositiveButton(android.R.string.ok, new PostMediaClickListener(
                    this, accountType, mediaUri, mediaMime, titleEdit, messageEdit));
            dialog.setNegativeButton(R.string.dialog_action_cancel, null);
            dialog.show();
        }
    }

    /**
     * Codes come from the service result or from LoadProjectTask.
     */
    public static final class ErrorFragment extends android.support.v4.app.Fragment {

        public static ErrorFragment newInstance(int error) {
            Bundle params = new Bundle();
            params.putInt("error", error);
            ErrorFragment f = new ErrorFragment();
            f.setArguments(params);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_movie_build_error, container, false);

            TextView messageText = (TextView) view.findViewById(R.id.errorMessage);

            Bundle arguments = getArguments();
            int error = arguments.getInt("error");
            // When ErrorMessages has no text for the code, a formatted fallback containing the raw
            // number is shown instead.
            String message = ErrorMessages.getErrorMessage(getActivity(), error);
            if (null != message) {
                messageText.setText(message);
            } else {
                messageText.setText(getString(R.string.dialog_export_progress_rendering_error, error));
            }
            return view;
        }
    }

    /**
     * Filled by MainFragment.buildRenderOptions; startRender copies these values into the service
     * request and recomputes width and height only for GIF output.
     */
    public static final class RenderOptions {
        public long projectId;
        public String projectName;
        public int width;
        public int height;
        public int fps;
        public boolean watermark;
        public boolean transparentBackground;
        public int format;
    }

    /**
     * Adds to the stored record the frame count read from FramesTable and the duration that
     * loadProject derives from it.
     */
    static final class ProjectInfo extends ProjectRecord {
        long frameCount;
        long durationMillis;
    }
}
