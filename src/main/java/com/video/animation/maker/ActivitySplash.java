/*
 * Splash screen that plays a startup video picked by screen height and shows the version text. It
 * moves on to the home screen only after three independent events have all happened: content setup
 * done, video completed, and the project upgrade from BaseActivity finished. Each event becomes a
 * message to SplashHandler, which records it in a flag. The last of the three to arrive triggers
 * the transition, whatever order they come in.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.VideoView;

public class ActivitySplash extends BaseActivity {
	private SplashHandler handler;

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			handler.notifyVideoFinished();
		}
	};

	@Override
	public void setupContent() {
		setContentView(R.layout.activity_splash);

		// The handler must exist before the video starts and before BaseActivity runs its upgrade
		// task, since both callbacks post to it.
		handler = new SplashHandler();

		final Uri videoUri;
		// App fills the pixel height at startup. The threshold is strict: a height of 800 picks
		// the hdpi clip, while exactly 480 picks the mdpi one.
		if (480 < App.getScreenHeight()) {
			videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cm_studio_hdpi);
		} else {
			videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cm_studio_mdpi);
		}

		{
			TextView tvVersion = (TextView) findViewById(R.id.tvAppVersion);
			tvVersion.setText("1.5.4.0");
		}

		VideoView videoView = (VideoView) findViewById(R.id.videoSplash);
		videoView.setOnCompletionListener(completionListener);
		videoView.setVideoURI(videoUri);
		videoView.start();
		handler.notifySetupFinished();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onUpgradeComplete() {
		// Called from UpgradeTask.onPostExecute, which BaseActivity starts only after
		// setupContent, so the handler is already set.
		handler.notifyUpgradeFinished();
	}

	@SuppressLint("HandlerLeak")
	final class SplashHandler extends Handler {
		private boolean videoFinished;
		private boolean setupFinished;
		private boolean upgradeFinished;

		public SplashHandler() {
			super();
		}

		public void notifyVideoFinished() {
			sendEmptyMessage(1);
		}

		public void notifySetupFinished() {
			sendEmptyMessage(2);
		}

		public void notifyUpgradeFinished() {
			sendEmptyMessage(3);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are handled on the thread that created the handler, so the three flags need
			// no locking.
			switch (msg.what) {
				case 1:
					videoFinished = true;
					break;

				case 2:
					setupFinished = true;
					break;

				case 3:
					upgradeFinished = true;
					break;
			}

			if (setupFinished && videoFinished && upgradeFinished) {
				// Marking the splash finished makes later BaseActivity.onCreate calls skip
				// straight to openHome.
				App.markSplashFinished();
				openHome();
			}
		}
	}
}
