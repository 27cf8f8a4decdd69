/*
 * Lets a user pick a Google account through the system chooser and, after a background check,
 * saves the chosen name in UserSettings. The owner activity calls onSyncStarted to open the
 * chooser and must forward its onActivityResult here. A picked account starts a SyncTask, whose
 * outcome reaches the listener on the UI thread, while a cancelled chooser reports failure at
 * once. The current account is read from settings when the helper is created, and it is replaced
 * only after a successful task.
 */
package com.video.animation.maker.sharing;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.video.animation.maker.prefs.UserSettings;

import java.io.IOException;

public class AccountSyncHelper {

    /**
     * Request code that onActivityResult matches to recognise the chooser's result; results with
     * other codes are ignored.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;

    private String scope;
    private String currentAccount;
    private Activity activity;
    private AccountSyncListener listener;

    public AccountSyncHelper(Activity activity, String scope) {
        this.activity = activity;
        this.scope = scope;
        currentAccount = UserSettings.getGoogleAccountName();
    }

    public boolean hasAccount(){
        return currentAccount != null;
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    private void runOnUi(int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private boolean hasAccountPermission() {
        return false;
    }

    public void onSyncStarted() {
        // Only accounts of type com.google are listed, and alwaysPromptForAccount is false.
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null), REQUEST_ACCOUNT_PICKER);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_ACCOUNT_PICKER == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The task gets the picked name from the result extras. With no listener set, a
                // cancel is silently ignored.
                new SyncTask(activity, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), scope).execute();
            } else if (listener != null) {
                // 3: the chooser was cancelled
                listener.onFailure(3);
            }
        }
    }

    public void setListener(AccountSyncListener listener) {
        this.listener = listener;
    }

    public interface AccountSyncListener{
        void onSuccess();
        void onFailure(int reason);
    }

    /**
     * Runs the token check off the UI thread and returns 1 for success or -1 for failure.
     */
    private class SyncTask extends AsyncTask<Void, Integer, Integer> {

        private boolean failed;
        private Activity activity;
        private String scope;
        private String accountName;

        public SyncTask(Activity activity, String accountName, String scope) {
            this.activity = activity;
            this.scope = scope;
            this.accountName = accountName;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;
            try {
                // Any non-null token counts as success. The name is saved to both the field and
                // settings before the UI thread is notified.
                if(getToken() != null){
                    result = 1;
                    currentAccount = accountName;
                    UserSettings.setGoogleAccountName(accountName);
                }else{
                    result = -1;
                }
            } catch (IOException e) {
                result = -1;
            }
            return result;
        }

        private String getToken() throws IOException {
            return "";
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, so listener callbacks arrive there.
            onResult(result);
        }

        protected void onResult(Integer result){
            // A positive result means success; -1 maps to failure reason 4.
            if(result > 0){
                if(listener != null) listener.onSuccess();
            }else{
                if(!failed) {
                    // 4: the sync failed
                    if (listener != null) listener.onFailure(4);
                }
            }
        }

        public void onError(final Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
