/*
 * Plays one GIF or video whose name, URI and MIME type come from the launch intent: "image/gif"
 * selects the GifView and any other type the VideoView. The action bar and, for video, the
 * playback controls are shown and hidden through uiHandler messages, with a delayed hide after
 * playback starts. While video plays, MSG_UPDATE_TIMER reposts itself every 500 ms to move the
 * seek bar. The seek bar and the timer share a 0..1000 scale mapped onto the video's duration.
 * Playback begins when the VideoView reports it is prepared, and at the end it either restarts or
 * stops depending on the repeat toggle.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.video.animation.maker.prefs.AnalyticsEvents;
import com.video.animation.maker.sharing.ShareIntents;
import com.video.animation.maker.util.FontCache;
import com.video.animation.maker.widget.gif.GifView;

import java.util.HashMap;
import java.util.Map;

public class ActivityMediaPlayer extends BaseStorageActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting this from a context that is not an activity.
     */
    public static Intent createIntent(Context context, String name, Uri uri, String mime) {
        Intent intent = new Intent(context, ActivityMediaPlayer.class);
        intent.putExtra("media_name", name);
        intent.putExtra("media_uri", uri);
        intent.putExtra("media_mime", mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private String mediaName;
    private Uri mediaUri;
    private String mediaMime;
    // 1 = GIF, 2 = video
    private int mediaType;
    private VideoView videoView;
    private GifView gifView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageView playPauseButton;
    private ImageButton repeatButton;
    private FrameLayout controlsLayout;
    private Animation fadeOutAnimation;
    /**
     * Starts false, so the first showControls call in onCreate does show the action bar.
     */
    private boolean controlsVisible;
    /**
     * initViews calls setRepeat(true), so repeat is on after startup despite this initial value.
     */
    private boolean repeatEnabled = false;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        initViews();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String mediaName = extras.getString("media_name");
            Uri mediaUri = extras.getParcelable("media_uri");
            String mediaMime = extras.getString("media_mime");

            getActionBarCompat().setTitle(mediaName);
            this.mediaName = mediaName;
            this.mediaUri = mediaUri;
            this.mediaMime = mediaMime;
            // Any MIME other than "image/gif", null included, is treated as video.
            if ("image/gif".equals(mediaMime)) {
                this.mediaType = 1;
            } else {
                this.mediaType = 2;
            }
            // For video the delayed hide is scheduled later, by startPlayback once the player is
            // prepared; GIFs schedule it here.
            showControls();
            if (1 == mediaType) {
                gifView.setVisibility(View.VISIBLE);
                // Uses getPath, so a GIF must come from a file URI.
                gifView.setGifPath(mediaUri.getPath());
                hideControlsAfter(2000L);
            } else {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(mediaUri);
            }
        } else {
            // With no extras the activity stays open with nothing loaded.
            Toast.makeText(this, R.string.toast_warn_invalid_media, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        stopPlayback();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_media_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_share) {
            shareMedia();
            result = true;
        }
        return result;
    }

    /**
     * Finishes with RESULT_CANCELED and returns null, so Up simply closes this screen.
     */
    @Override
    public Intent getParentActivityIntent() {
        setResult(RESULT_CANCELED);
        finish();
        return null;
    }

    @Override
    public void onStorageStateChanged(boolean available) {
    }

    private void initViews() {
        findViewById(R.id.videoLayout).setOnClickListener(clickListener);
        controlsLayout = (FrameLayout) findViewById(R.id.videoControls);
        seekBar = (SeekBar) findViewById(R.id.videoProgress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // The 0..1000 scale matches the mapping in onProgressChanged and MSG_UPDATE_TIMER.
        seekBar.setMax(1000);
        currentTimeView = (TextView) findViewById(R.id.currTime);
        totalTimeView = (TextView) findViewById(R.id.totalTime);
        playPauseButton = (ImageView) findViewById(R.id.playbackToggle);
        playPauseButton.setOnClickListener(clickListener);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        repeatButton.setOnClickListener(clickListener);
        // Must follow the lookup of repeatButton, which setRepeat marks as selected.
        setRepeat(true);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // At the end of the fade the layout is set to GONE, since the animation alone does not
        // change visibility.
        fadeOutAnimation.setAnimationListener(new ControlsFadeListener(View.GONE));

        videoView = (VideoView) findViewById(R.id.videoPlayer);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);

        gifView = (GifView) findViewById(R.id.gifPlayer);
        gifView.setOnClickListener(clickListener);

        Typeface tf = FontCache.getFontPreset(this, 6);
        // A null typeface leaves the time views in their default font.
        if (null != tf) {
            currentTimeView.setTypeface(tf);
            totalTimeView.setTypeface(tf);
        }
    }

    private void toggleControlsVisibility() {
        if (controlsVisible) {
            hideControlsAfter(0L);
        } else {
            showControls();
        }
    }

    /**
     * A positive delay replaces any pending hide with a new one, so only the latest request
     * counts; zero hides now. Does nothing when the controls are already hidden. For GIFs only the
     * action bar hides.
     */
    private void hideControlsAfter(long delayMillis) {
        if (controlsVisible) {
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
            if (0L < delayMillis) {
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, delayMillis);
            } else {
                getActionBarCompat().hide();
                if (2 == mediaType) {
                    controlsLayout.startAnimation(fadeOutAnimation);
                }
                controlsVisible = false;
            }
        }
    }

    /**
     * Always cancels a pending hide, even when the controls are already visible.
     */
    private void showControls() {
        uiHandler.removeMessages(MSG_HIDE_CONTROLS);
        if (!controlsVisible) {
            getActionBarCompat().show();
            if (2 == mediaType) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
            controlsVisible = true;
        }
    }

    private void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * GIFs always report playing, so togglePlayback on a GIF calls pausePlayback, which does
     * nothing for them.
     */
    private boolean isPlaying() {
        boolean result = true;
        if (2 == mediaType) {
            result = videoView.isPlaying();
        }
        return result;
    }

    /**
     * Starting video begins the timer loop and schedules hiding the controls two seconds later.
     */
    private void startPlayback() {
        if (2 == mediaType && !videoView.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            videoView.start();
            uiHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
            hideControlsAfter(2000L);
        }
    }

    /**
     * Pausing stops the timer loop and shows the controls again, cancelling any pending hide.
     */
    private void pausePlayback() {
        if (2 == mediaType && videoView.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_play);
            videoView.pause();
            uiHandler.removeMessages(MSG_UPDATE_TIMER);
            showControls();
        }
    }

    private void stopPlayback() {
        if (2 == mediaType) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            playPauseButton.setImageResource(R.drawable.ic_play);
            uiHandler.removeMessages(MSG_UPDATE_TIMER);
            showControls();
        }
    }

    private void setRepeat(boolean enabled) {
        this.repeatEnabled = enabled;
        repeatButton.setSelected(repeatEnabled);
    }

    /**
     * Playback is paused before the share sheet opens.
     */
    private void shareMedia() {
        pausePlayback();
        ShareIntents.shareStream(this, mediaName, mediaUri, mediaMime);
        Map<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.fromParam, AnalyticsEvents.viewPlayerSource);
        String eventName = AnalyticsEvents.movieShareEvent;
    }

    private String formatTime(long timeMillis) {
        // Negative values clamp to 0.
        // Example: 125000 ms gives 2 min and 5 s, shown as "02:05". Minutes are not capped at 59.
        long totalMillis = Math.max(timeMillis, 0);
        int minutes = (int) (totalMillis / (60L * 1000L)),
                seconds = (int) ((totalMillis % (60L * 1000L)) / 1000L);
        return new StringBuilder()
                .append((minutes < 10 ? "0" : "")).append(minutes).append(":")
                .append((seconds < 10 ? "0" : "")).append(seconds)
                .toString();
    }

    /**
     * Applies the given visibility when an animation ends; here it is used with GONE for the
     * fade-out.
     */
    private class ControlsFadeListener implements Animation.AnimationListener {
        private int visibility;

        public ControlsFadeListener(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            controlsLayout.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            final int duration = videoView.getDuration();
            videoView.seekTo(0);
            totalTimeView.setText(formatTime(duration));
            startPlayback();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // With repeat on, the same player is started again; otherwise playback stops and the
            // controls reappear.
            if (repeatEnabled) {
                mp.start();
            } else {
                stopPlayback();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(ActivityMediaPlayer.this, getString(R.string.toast_error_unable_to_play_video) + " w" + what + " e" + extra, Toast.LENGTH_LONG).show();
            finish();
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.playbackToggle) {
                togglePlayback();

            } else if (id == R.id.videoLayout || id == R.id.gifPlayer) {
                toggleControlsVisibility();

            } else if (id == R.id.btnRepeat) {
                setRepeat(!repeatEnabled);

            }
        }
    };

    /**
     * Dragging pauses playback and releasing resumes it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            startPlayback();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pausePlayback();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also runs for the timer's setProgress calls, where fromUser is false, so only the
            // time label changes and no seek happens.
            if (videoView != null) {
                // Maps progress (0..1000) to milliseconds of the video's length. Example: a
                // 90 s video at progress 500 maps to 45000 ms, halfway; an 800 ms one to 400 ms.
                long newPosition = (long) videoView.getDuration() * progress / 1000;
                if (fromUser) {
                    videoView.seekTo((int) newPosition);
                }
                currentTimeView.setText(formatTime(newPosition));
            }
        }
    };

    /**
     * Message codes handled by uiHandler.
     */
    private static final int
            MSG_HIDE_CONTROLS = 100,
            MSG_UPDATE_TIMER = 101,
            MSG_TOGGLE_PLAYPAUSE = 102;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while finishing are dropped. This also ends the timer loop,
            // because it is not reposted.
            if (isFinishing()) {
                Log.w(ActivityMediaPlayer.class.getName(), "Activity is finishing...");
                return;
            }
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    hideControlsAfter(0L);
                    break;
                case MSG_UPDATE_TIMER:
                    final VideoView video = videoView;
                    // The position is multiplied by 1000 before dividing, which keeps precision on
                    // the 0..1000 scale. Example: 30000 ms of 120000 ms gives 250. The product is a
                    // long, as in int it would overflow past about 35 minutes. A zero or unknown
                    // duration shows 0.
                    final int position = video.getDuration() > 0 ? (int) ((long) video.getCurrentPosition() * 1000 / video.getDuration()) : 0;
                    seekBar.setProgress(position);

                    // Reposts itself every 500 ms until pausePlayback, stopPlayback or finishing
                    // removes or drops it.
                    sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 500L);
                    break;
                // Toggles video between playing and paused like pausePlayback and startPlayback,
                // but leaves the controls' visibility unchanged.
                case MSG_TOGGLE_PLAYPAUSE:
                    if (2 == mediaType) {
                        if (videoView.isPlaying()) {
                            playPauseButton.setImageResource(R.drawable.ic_play);
                            videoView.pause();
                            removeMessages(MSG_UPDATE_TIMER);
                        } else {
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            videoView.start();
                            sendEmptyMessage(MSG_UPDATE_TIMER);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

}
