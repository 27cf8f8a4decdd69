/*
 * Abstract launcher activity base. On create, it drops a duplicate launcher start when the task
 * already exists and skips to home if the splash is already done. It stops with a warning dialog
 * when external storage is not mounted. Otherwise it calls the subclass's setupContent and then
 * runs UpgradeTask. UpgradeTask opens the database in the background, showing a progress dialog if
 * an upgrade is reported. It imports the demo project once and finally calls the subclass's
 * onUpgradeComplete on the UI thread.
 */
package com.video.animation.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.project.ProjectArchiver;
import com.video.animation.maker.database.ProjectDbHelper;

public abstract class BaseActivity extends Activity {
	public abstract void setupContent();

	protected abstract void onUpgradeComplete();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
    		getWindow().setFlags(-1025, 1024);
		}

		super.onCreate(savedInstanceState);

		// A launcher intent arriving when this activity is not the task root means the app is
		// already running in the task, so this instance finishes instead of starting the flow
		// again.
		if (!isTaskRoot()) {
			/* Check Intent of the task.  If there is already one on the task, we should not launch. */
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
				Log.w("AnimationMaker", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		if (App.isSplashFinished()) {
			openHome();

		} else {
			// When storage is not mounted, setupContent and the upgrade task never run; dismissing
			// the dialog finishes the activity.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				showStorageWarning();
				return;
			}

			setupContent();

			// Started after setupContent so the subclass's state exists when onUpgradeComplete is
			// called back.
			new UpgradeTask(this).execute();
		}
	}

	/**
	 * The empty body swallows the back key, so the user cannot leave while setup or upgrade is
	 * running.
	 */
	@Override
	public void onBackPressed() {
		// Consume back button here...
	}

	public void openHome() {
		final Intent home = new Intent(BaseActivity.this, ActivityHome.class);
		startActivity(home);
		finish();
	}

	private void showStorageWarning() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.dialog_title_warning);
		alert.setMessage(R.string.dialog_warn_external_storage_unavailable);
		alert.setNeutralButton(R.string.dialog_action_close, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alert.show();
	}

	private static final class UpgradeTask extends AsyncTask<Void, Integer, Integer> {
		private final ProgressDialog progressDialog;
		private BaseActivity activity;

		public UpgradeTask(final BaseActivity activity) {
			super();

			this.activity = activity;

			// The dialog is built in the constructor, which runs on the UI thread, and is shown
			// only if an upgrade reports progress.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.dialog_title_upgrading_projects);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		private ProjectDbHelper.UpgradeListener progressListener = new ProjectDbHelper.UpgradeListener() {
			@Override
			public void onUpgradeStart() {
				publishProgress(0);
			}

			@Override
			public void onUpgradeEnd() {
				publishProgress(100);
			}
		};

		@Override
		protected Integer doInBackground(final Void... params) {
			final ProjectDbHelper helper = ProjectDbHelper.getInstance();
			// The listener is attached only around App.getDatabase, so upgrade callbacks fired
			// while the database opens reach publishProgress, and later opens do not.
			helper.setUpgradeListener(progressListener);
			// Open the database while the upgrade listener is set
			App.getDatabase();
			helper.clearUpgradeListener();

			if (!AppStatePrefs.isDemoProjectImported()) {
				int rc = new ProjectArchiver().importProjectAsset(activity, "projects/demo.fc");
				// The demo is marked imported whatever rc is, so an import returning a nonzero
				// code is logged but not attempted on later launches.
				AppStatePrefs.markDemoProjectImported();

				if (0 != rc) {
					Log.e("AnimationMaker", "DbUpgradeManager() -> Unable to import demo project");
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// The progress values are ignored; the first update shows the dialog, and later ones
			// only find it already showing.
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(final Integer integer) {
			progressDialog.dismiss();
			// The dialog is dismissed before control passes to the subclass.
			activity.onUpgradeComplete();
		}
	}
}
