/*
 * Hosts the app's settings screen: the activity sets up a toolbar layout with a back arrow and
 * places a SettingsFragment in it. The fragment loads the preference XML, strips the backup and
 * restore entries, and routes each preference click by key. Depending on the key, a click opens a
 * sign-out dialog, a browser, the market page or the bug-report service, resets coach marks, or
 * runs a BackupRestoreTask. The bug-report flow is asynchronous: a ResultReceiver passed to
 * BugReportService gets the outcome back on the UI thread and either shares the produced file or
 * shows an error toast.
 */
package com.video.animation.maker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.video.animation.maker.billing.entitlement.EntitlementManager;
import com.video.animation.maker.market.MarketLauncher;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.database.FolderHelper;
import com.video.animation.maker.service.BugReportService;
import com.video.animation.maker.sharing.ShareIntents;

import java.io.File;
import java.io.IOException;

public class ActivitySettings extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window changes are made before super.onCreate and setContentView, because a window
		// feature request after content has been added throws; they apply only on devices matched
		// by the manufacturer check.
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
    		requestWindowFeature(-2);
    		getWindow().setFlags(-1025, 1024);
		}
		
		super.onCreate(savedInstanceState);
		
		{
			setContentView(R.layout.activity_settings);
			
			final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(tb);
			// setSupportActionBar has just installed the toolbar, so getSupportActionBar is not
			// null here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			
		}
		
		// replace rather than add means that when the activity is recreated, any fragment restored
		// into the container is swapped out instead of a second copy being stacked on it.
		getFragmentManager().beginTransaction()
			.replace(R.id.fragment_content, new SettingsFragment())
			.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean used = true;
		
		switch (item.getItemId()) {
			// The toolbar's up arrow closes the screen; used stays true so the event counts as
			// handled.
			case android.R.id.home:
				finish();
				break;
				
			default:
				used = super.onOptionsItemSelected(item);
				break;
		}
		
		return used;
	}
	
	@Override
	public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
		// The AppCompat widgets below are used only as a fallback, when the superclass produced no
		// view for this tag.
		View v = super.onCreateView(name, context, attrs);
		
		if (v != null) {
			return v;
		}
		
		// The fallback applies only below API 21. Tags not in the switch leave v null, so the
		// normal inflater handles them.
		if (21 > Build.VERSION.SDK_INT) {
			switch(name) {
				case "EditText":
					v = new AppCompatEditText(this, attrs);
					break;
					
				case "Spinner":
					v = new AppCompatSpinner(this, attrs);
					break;
					
				case "CheckBox":
					v = new AppCompatCheckBox(this, attrs);
					break;
					
				case "RadioButton":
					v = new AppCompatRadioButton(this, attrs);
					break;
					
				case "CheckedTextView":
					v = new AppCompatCheckedTextView(this, attrs);
					break;
			}
		}
		
		return v;
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * Each lifecycle hook below touches the tracker only when this field is non-null.
		 */
		private EntitlementManager lifecycleTracker;
		private EntitlementManager.Listener entitlementListener = new EntitlementManager.Listener() {};
		
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// With readAgain false, the XML defaults are written into shared preferences only the
			// first time, so later launches do not overwrite values the user has changed.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
			addPreferencesFromResource(R.xml.preferences);
			
			// Runs after addPreferencesFromResource, because findPreference can only see entries
			// once the XML is inflated.
			removeDebugPrefs();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			if (lifecycleTracker != null) {
				lifecycleTracker.loadEntitlements();
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			if (lifecycleTracker != null) {
				lifecycleTracker.reset();
			}
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			if (lifecycleTracker != null) {
				lifecycleTracker.release();
			}
		}
		
		@Override
		public boolean onPreferenceTreeClick(
				PreferenceScreen preferenceScreen,
				Preference preference) {
			boolean treeClick = true;
			
			// Keys handled here return true to mark the click as consumed; any other key gets the
			// superclass's answer.
			if (TextUtils.equals(preference.getKey(), "debug_key")) {
				sendBugReport();
				
			} else if (TextUtils.equals(preference.getKey(), "purchase_unlocker_key")) {
				openPurchaseUnlocker();
				
			} else if (TextUtils.equals(preference.getKey(), "accounts_facebook_key")) {
				showFacebookSignOut();
				
			} else if (TextUtils.equals(preference.getKey(), "accounts_youtube_key")) {
				showYouTubeSignOut();
				
			} else if (TextUtils.equals(preference.getKey(), "help_feedback_key")) {
				openWebpage("http://help.example");
				
			} else if (TextUtils.equals(preference.getKey(), "reset_help_tips_key")) {
				Toast.makeText(
						getActivity(),
						"Help tips have been reset!",
						Toast.LENGTH_SHORT).show();
				
				// The confirmation toast is shown first; then AppStatePrefs clears the stored
				// coach-mark state.
				AppStatePrefs.resetCoachMarks();
				
			} else if (TextUtils.equals(preference.getKey(), "debug_backup_db_key")) {
				// Each click builds a new task, because an AsyncTask instance can be executed only
				// once.
				BackupRestoreTask task = new BackupRestoreTask(getActivity());
				task.startBackup();
				
			} else if (TextUtils.equals(preference.getKey(), "debug_restore_db_key")) {
				BackupRestoreTask task = new BackupRestoreTask(getActivity());
				task.startRestore();
				
			} else {
				treeClick = super.onPreferenceTreeClick(preferenceScreen, preference);
			}
			
			
			return treeClick;
		}
		
		private void openWebpage(final String url) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			
			// Any exception from startActivity is turned into a toast, for example when no app can
			// handle the view intent.
			try {
				startActivity(browserIntent);
			} catch (Exception ex) {
				Toast.makeText(getActivity(), "Unable to open webpage!", Toast.LENGTH_LONG).show();
			}
		}
		
		private void showFacebookSignOut() {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			
			alert.setMessage(R.string.dialog_message_sign_out_facebook);
			alert.setPositiveButton(R.string.dialog_action_sign_out, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	
			alert.create().show();
		}
	
		private void showYouTubeSignOut() {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
			alert.setMessage(R.string.dialog_message_sign_out_youtube);
			alert.setPositiveButton(R.string.dialog_action_sign_out, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming clears the stored account name by passing null and disables the
					// entry, so it cannot be clicked again on this screen.
					UserSettings.setGoogleAccountName(null);
					findPreference("accounts_youtube_key").setEnabled(false);
				}
			});
	
			alert.create().show();
		}
	
		private void openPurchaseUnlocker() {
			MarketLauncher.openMarketPage(getActivity());
		}
	
		private void sendBugReport() {
			// The toast is kept in a final local so the receiver can cancel it as soon as a result
			// arrives, even before its long duration is over.
			final Toast toast = Toast.makeText(getActivity(), R.string.toast_warn_creating_bug_report, Toast.LENGTH_LONG);
			toast.show();
			
			// The Handler is created on the UI thread, so onReceiveResult and the toasts it shows
			// run there.
			ResultReceiver receiver = new ResultReceiver(new Handler()) {
				
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					toast.cancel();
					
					// A negative result code means failure and is formatted into the error
					// message. Any other code means the service should have put a file path under
					// "output_file".
					if (resultCode < 0) {
						Toast.makeText(
								getActivity(),
								getString(R.string.toast_error_failed_to_collect_logs, resultCode),
								Toast.LENGTH_LONG).show();
					} else {
						String outputFilePath = resultData.getString("output_file");
						
						// A null or empty path is treated as a missing output file rather than
						// shared.
						if (!TextUtils.isEmpty(outputFilePath)) {
							ShareIntents.sendBugReport(getActivity(), Uri.fromFile(new File(outputFilePath)));
						} else {
							Toast.makeText(
									getActivity(),
									R.string.toast_error_log_ouput_file_missing,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			};
			
			Intent intent = new Intent(getActivity(), BugReportService.class);
			// The receiver goes into the intent through BugReportService.copyReceiver, under the
			// "receiver" extra that the service reads.
			intent.putExtra("receiver", BugReportService.copyReceiver(receiver));
	
			getActivity().startService(intent);
		}
	
		private void removeDebugPrefs() {
			// Each entry is removed only when findPreference finds it, so running this again on a
			// screen already cleaned up does nothing.
			PreferenceCategory category = (PreferenceCategory) findPreference("category_debug");
			
			Preference p = findPreference("debug_backup_db_key");
	
			if (p != null) {
				category.removePreference(p);
			}
			
			p = findPreference("debug_restore_db_key");
			
			if (p != null) {
				category.removePreference(p);
			}
		}
	
		/**
		 * Updates the purchase entry's title, summary and enabled state when that entry exists. A
		 * summaryResId of 0 means no summary: for example, (title, 0, false) gives a disabled
		 * entry with a blank summary line.
		 */
		private void updatePurchasePreference(
				final int titleResId,
				final int summaryResId,
				final boolean enabled) {
			Preference purchase = findPreference("purchase_unlocker_key");
	
			if (purchase != null) {
				purchase.setTitle(titleResId);
	
				if (summaryResId == 0) {
					purchase.setSummary("");
	
				} else {
					purchase.setSummary(summaryResId);
				}
	
				purchase.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Runs one database-file operation off the UI thread, with start and result toasts. mode 0 is
	 * backup and mode 1 is restore; the mode is fixed by startBackup or startRestore just before
	 * execute.
	 */
	static final class BackupRestoreTask extends AsyncTask<Integer, Void, Boolean>  {
		private int mode;
		private Context context;
		
		public BackupRestoreTask(final Context context) {
			this.context = context;
		}
		
		public void startBackup() {
			mode = 0;
			// mode must be set before execute, because execute calls onPreExecute synchronously
			// and it already branches on mode.
			execute();
		}
		
		public void startRestore() {
			mode = 1;
			execute();
		}
		
		@Override
		protected void onPreExecute() {
			if (mode == 0) {
				Toast.makeText(context, "Backup started...", Toast.LENGTH_SHORT).show();
				
			} else if (1 == mode) {
				Toast.makeText(context, "Restore started...", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean success = false;
			
			if (mode == 0) {
				try {
					// success becomes true only if the FolderHelper call returns without an
					// IOException. An IOException is logged and reported as false; other
					// exceptions are not caught here.
					FolderHelper.ensureFolder(context, "Flipbook.db");
					success = true;
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			} else if (1 == mode) {
				try {
					FolderHelper.removeFolder(context, "Flipbook.db");
					success = true;
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			return Boolean.valueOf(success);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mode == 0) {
				// The toast reports the raw Boolean, for example "Backup success=false" after an
				// IOException.
				Toast.makeText(context, "Backup success=" + result, Toast.LENGTH_SHORT).show();
				
			} else if (1 == mode) {
				Toast.makeText(context, "Restore success=" + result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
