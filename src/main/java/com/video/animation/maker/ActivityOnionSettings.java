/*
 * Edits onion-skin settings: how many frames to show before and after the current one, the step
 * between them, and a start and end alpha for each side. onCreate loads the values from
 * UserSettings into fields, and selectSide copies one side's fields onto the shared seek bars.
 * seekBarListener writes user drags back into that side's fields and redraws OnionPreviewView.
 * Values reach UserSettings only through finishEditing, on back or navigation, and only if an
 * unlocked user finished a drag. SeekBarWrapper adapts each SeekBar to SeekBarControl so that one
 * listener can tell the bars apart by id.
 */
package com.video.animation.maker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.video.animation.maker.dialog.DialogHelper;
import com.video.animation.maker.drawable.TextureDrawable;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.widget.DialogActionBar;
import com.video.animation.maker.widget.OnionPreviewView;

public class ActivityOnionSettings extends TrackedFragmentActivity {

    //region Members

    final private int SIDE_BEFORE = 0;
    /**
     * Side codes are only passed to selectSide. The current side is not stored here; it is read
     * back from the two buttons' selected state.
     */
    final private int SIDE_AFTER = 1;

    private Button beforeButton;
    private Button afterButton;
    private SeekBarWrapper framesSeekBar;
    private SeekBarWrapper frameStepsSeekBar;
    private SeekBarWrapper alphaStartSeekBar;
    private SeekBarWrapper alphaEndSeekBar;

    private TextView framesText;
    private TextView alphaStartText;
    private TextView alphaEndText;
    private TextView frameStepsText;

    private OnionPreviewView onionPreview;

    /**
     * Working copies of the settings for both sides. They are edited live and written to
     * UserSettings only by saveSettings.
     */
    private int beforeFrames;
    private int afterFrames;
    private int frameSteps;
    private float alphaStartBefore;
    private float alphaEndBefore;
    private float alphaStartAfter;
    private float alphaEndAfter;

    /**
     * Set only by onTrackingStopped when unlocked, and cleared once finishEditing has saved, so a
     * later finish reports RESULT_CANCELED unless another drag follows.
     */
    private boolean settingsChanged;

    //endregion
    // Activity
    //region

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onion_settings);
        beforeButton = (Button) findViewById(R.id.btnBefore);
        afterButton = (Button) findViewById(R.id.btnAfter);
        framesText = (TextView) findViewById(R.id.framesText);
        alphaStartText = (TextView) findViewById(R.id.alphaStartText);
        alphaEndText = (TextView) findViewById(R.id.alphaEndText);
        frameStepsText = (TextView) findViewById(R.id.frameStepsText);
        onionPreview = (OnionPreviewView) findViewById(R.id.onionPreview);
        beforeButton.setOnClickListener(sideClickListener);
        afterButton.setOnClickListener(sideClickListener);
        findViewById(R.id.main).setBackgroundDrawable(new TextureDrawable(getResources(), R.drawable.popup_texture_bg, 0));
        DialogActionBar actionBar = (DialogActionBar) findViewById(R.id.dialogActionBar);
        actionBar.setTitle(R.string.dialog_onion_settings_title);
        actionBar.setOnActionClick(actionBarListener);
        framesSeekBar = new SeekBarWrapper((SeekBar) findViewById(R.id.seekBarFrames), seekBarListener);
        frameStepsSeekBar = new SeekBarWrapper((SeekBar) findViewById(R.id.seekBarFrameSteps), seekBarListener);
        alphaStartSeekBar = new SeekBarWrapper((SeekBar) findViewById(R.id.seekBarAlphaStart), seekBarListener);
        alphaEndSeekBar = new SeekBarWrapper((SeekBar) findViewById(R.id.seekBarAlphaEnd), seekBarListener);
        // Frame count ranges 0..5. The step bar's 0..9 becomes steps 1..10 through progress + 1,
        // and the alpha bars use 0..100 on a square-root scale.
        framesSeekBar.setMax(5);
        frameStepsSeekBar.setMax(9);
        alphaStartSeekBar.setMax(100);
        alphaEndSeekBar.setMax(100);

        // Locked users always get the default onion settings
        if (!UnlockerPrefs.isUnlocked()) {
            // Defaults are written before the fields are read back, so a locked user starts with
            // step 1, one frame before, none after, and alphas 0.2 to 0.6.
            UserSettings.setOnionStep(1);
            UserSettings.setOnionCounts(1, 0);
            UserSettings.setOnionAlphaBefore(.2f, .6f);
            UserSettings.setOnionAlphaAfter(.2f, .6f);
        }
        
        beforeFrames = UserSettings.getOnionCountBefore();
        afterFrames = UserSettings.getOnionCountAfter();
        frameSteps = UserSettings.getOnionStep();
        float[] alphaBefore = UserSettings.getOnionAlphaBefore();
        float[] alphaAfter = UserSettings.getOnionAlphaAfter();
        alphaStartBefore = alphaBefore[0];
        alphaEndBefore = alphaBefore[1];
        alphaStartAfter = alphaAfter[0];
        alphaEndAfter = alphaAfter[1];
        // Starting on the before side and refreshing makes the bars and preview match the loaded
        // fields before any touch.
        selectSide(SIDE_BEFORE);
        refreshPreview();
    }

    @Override
    public void onBackPressed() {
        // finishEditing runs before super so that the result code is set before the activity
        // finishes.
        finishEditing();
        super.onBackPressed();
    }

    //endregion
    // Methods
    //region

    private void selectSide(int side) {
        // The step bar is shared by both sides, so it is reset whichever side is chosen;
        // frameSteps 3 shows as progress 2.
        frameStepsSeekBar.setProgress(frameSteps - 1);
        frameStepsText.setText(frameSteps + "");
        // Choosing the before side marks afterButton selected, and the listener routes edits to
        // the before fields whenever afterButton.isSelected() is true. The two places must stay in
        // step.
        if (side == SIDE_BEFORE) {
            afterButton.setSelected(true);
            beforeButton.setSelected(false);
            framesSeekBar.setProgress(beforeFrames);
            // Inverse of the listener's squaring: alpha 0.2 gives sqrt 0.447, so progress 44, and
            // 0.6 gives 77.
            alphaStartSeekBar.setProgress((int) (100 * Math.sqrt(alphaStartBefore)));
            alphaEndSeekBar.setProgress((int) (100 * Math.sqrt(alphaEndBefore)));
            // With zero frames on this side there is nothing to fade, so the alpha bars are
            // disabled.
            alphaStartSeekBar.setEnabled(beforeFrames > 0);
            alphaEndSeekBar.setEnabled(beforeFrames > 0);
            framesText.setText(beforeFrames + "");
            alphaStartText.setText(String.format("%.2f", alphaStartBefore));
            alphaEndText.setText(String.format("%.2f", alphaEndBefore));
        } else if (SIDE_AFTER == side) {
            afterButton.setSelected(false);
            beforeButton.setSelected(true);
            framesSeekBar.setProgress(afterFrames);
            alphaStartSeekBar.setProgress((int) (100 * Math.sqrt(alphaStartAfter)));
            alphaEndSeekBar.setProgress((int) (100 * Math.sqrt(alphaEndAfter)));
            alphaStartSeekBar.setEnabled(afterFrames > 0);
            alphaEndSeekBar.setEnabled(afterFrames > 0);
            framesText.setText(afterFrames + "");
            alphaStartText.setText(String.format("%.2f", alphaStartAfter));
            alphaEndText.setText(String.format("%.2f", alphaEndAfter));
        }
    }

    private void saveSettings() {
        UserSettings.setOnionStep(frameSteps);
        UserSettings.setOnionCounts(beforeFrames, afterFrames);
        UserSettings.setOnionAlphaBefore(alphaStartBefore, alphaEndBefore);
        UserSettings.setOnionAlphaAfter(alphaStartAfter, alphaEndAfter);
    }

    private void refreshPreview() {
        float[] before = {alphaStartBefore, alphaEndBefore};
        float[] after = {alphaStartAfter, alphaEndAfter};
        onionPreview.setData(frameSteps, before, after, beforeFrames, afterFrames);
    }

    public void confirmDiscard() {
        // The dialog's click only calls openHelp. The fields edited by the drag are not reverted
        // here; they are simply never saved, because settingsChanged stays false.
        DialogHelper.createLockedFeatureDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openHelp();
            }
        }).show();
    }

    private void finishEditing() {
        // Without a completed unlocked drag, nothing is saved and the caller gets RESULT_CANCELED.
        if (settingsChanged) {
            saveSettings();
            setResult(RESULT_OK);
            settingsChanged = false;
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    //endregion
    // Listeners
    //region

    private DialogActionBar.ActionBarListener actionBarListener = new DialogActionBar.ActionBarListener() {
        @Override
        public void onNavigationClick() {
            finishEditing();
            finish();
        }

        @Override
        public void onActionClick() {

        }
    };

    private View.OnClickListener sideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both side buttons share this listener, and the view id decides the side.
            if (id == R.id.btnAfter) {
                selectSide(SIDE_AFTER);
            } else if (id == R.id.btnBefore) {
                selectSide(SIDE_BEFORE);
            }
        }
    };

    private SeekBarListener seekBarListener = new SeekBarListener() {
        @Override
        public void onTrackingStarted(SeekBarControl seekBarControl) {

        }

        @Override
        public void onTrackingStopped(SeekBarControl seekBarControl) {
            // A locked user's drag has already changed the fields and the preview through
            // onProgressChanged. Leaving settingsChanged false keeps those values out of
            // UserSettings.
            if (UnlockerPrefs.isUnlocked()) {
                settingsChanged = true;
            } else {
                confirmDiscard();
            }
        }

        @Override
        public void onProgressChanged(SeekBarControl seekBarControl, int progress, boolean fromUser) {
            int seekBarId = seekBarControl.getId();
            // setProgress calls from selectSide also arrive here, with fromUser false. Ignoring
            // them keeps rounded bar positions from overwriting stored alphas; 0.2 would otherwise
            // come back as 0.44² ≈ 0.19.
            if (fromUser) {
                if (R.id.seekBarFrames == seekBarId) {
                    // afterButton selected means the before side is being edited (see selectSide).
                    if (afterButton.isSelected()) {
                        beforeFrames = progress;
                    } else {
                        afterFrames = progress;
                    }
                    // Enabling follows the new count at once, as selectSide does.
                    alphaStartSeekBar.setEnabled(progress > 0);
                    alphaEndSeekBar.setEnabled(progress > 0);
                    framesText.setText(progress + "");
                } else if (R.id.seekBarAlphaStart == seekBarId) {
                    // Alpha is the square of the seek bar fraction
                    float alpha = (float) Math.max(Math.pow(progress / 100f, 2), 0.0);
                    if (afterButton.isSelected()) {
                        alphaStartBefore = alpha;
                    } else {
                        alphaStartAfter = alpha;
                    }
                    alphaStartText.setText(String.format("%.2f", alpha));
                } else if (R.id.seekBarAlphaEnd == seekBarId) {
                    float alpha = (float) Math.max(Math.pow(progress / 100f, 2), 0.0);
                    if (afterButton.isSelected()) {
                        alphaEndBefore = alpha;
                    } else {
                        alphaEndAfter = alpha;
                    }
                    alphaEndText.setText(String.format("%.2f", alpha));
                } else if (R.id.seekBarFrameSteps == seekBarId) {
                    // Progress 0 maps to step 1, so the step can never be zero.
                    frameSteps = progress + 1;
                    frameStepsText.setText(frameSteps + "");
                }
                // Every user change on any bar redraws the preview from all current fields, not
                // just the changed one.
                refreshPreview();
            }
        }
    };

    //endregion
    // Inner classes
    //region

    private interface SeekBarControl {
        /**
         * Reports the underlying SeekBar's view id, which the listener compares against R.id
         * values.
         */
        int getId();

        void setProgress(int progress);

        void setMax(int progress);

        void setEnabled(boolean enabled);
    }

    /**
     * Callbacks carry the SeekBarControl rather than the raw SeekBar, so the shared listener works
     * through getId and the other interface methods.
     */
    interface SeekBarListener {
        void onTrackingStarted(SeekBarControl seekBarControl);

        void onTrackingStopped(SeekBarControl seekBarControl);

        void onProgressChanged(SeekBarControl seekBarControl, int progress, boolean fromUser);
    }

    /**
     * Each wrapper forwards one SeekBar's events to a shared SeekBarListener and passes setMax,
     * setProgress and setEnabled through to the bar.
     */
    final static class SeekBarWrapper implements SeekBarControl {
        private SeekBarListener listener;
        private SeekBar seekBar;
        /**
         * Each callback passes SeekBarWrapper.this instead of the raw SeekBar, so the listener
         * sees the same object the activity holds.
         */
        private SeekBar.OnSeekBarChangeListener trackingListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onTrackingStopped(SeekBarWrapper.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onTrackingStarted(SeekBarWrapper.this);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(SeekBarWrapper.this, progress, fromUser);
            }
        };
        
        public SeekBarWrapper(SeekBar seekBar, SeekBarListener listener) {
            this.seekBar = seekBar;
            this.listener = listener;
            // The wrapper registers itself in the constructor, so events flow as soon as it
            // exists. A SeekBar keeps only one change listener, so wrapping the same bar again
            // replaces this one.
            seekBar.setOnSeekBarChangeListener(trackingListener);
        }

        @Override
        public int getId() {
            return seekBar.getId();
        }

        @Override
        public void setMax(int max) {
            seekBar.setMax(max);
        }

        @Override
        public void setProgress(int progress) {
            seekBar.setProgress(progress);
        }

        @Override
        public void setEnabled(boolean enabled) {
            seekBar.setEnabled(enabled);
        }
    }

    //endregion
}
