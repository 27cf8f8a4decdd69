/*
 * Reads a share request from the intent's extras and hands the upload to MediaPoster on the worker
 * thread. It then posts one notification: the title depends on the account type, and the text
 * reports success or failure along with the media title.
 */
package com.video.animation.maker.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.video.animation.maker.R;
import com.video.animation.maker.sharing.MediaPoster;

/**
 * Posts a built movie to Facebook (account_type 1) or YouTube (account_type 2) on the service's
 * worker thread and shows the result as a notification.
 */
public class ShareMediaService extends IntentService {
    public ShareMediaService() {
        super("ShareMediaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there are no extras to read, so nothing is posted and no notification
        // appears.
        if (intent == null) {
            return;
        }
        // A missing account_type reads as 0.
        int accountType = intent.getIntExtra("account_type", 0);
        Uri mediaUri = intent.getParcelableExtra("media_uri");
        String mediaMime = intent.getStringExtra("media_mime");
        String mediaTitle = intent.getStringExtra("media_title");
        String postMessage = intent.getStringExtra("post_message");
        String accountName = intent.getStringExtra("account_name");

        // The result is returned once the post is done, and this boolean alone picks the
        // notification text.
        boolean posted = MediaPoster.post(accountType, mediaUri, mediaMime, mediaTitle, postMessage, accountName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat);
        // Only account type 2 gets its own title; every other value, 0 included, falls to the
        // other title.
        builder.setContentTitle(getString(2 == accountType
                ? R.string.dialog_title_post_youtube : R.string.dialog_title_post_facebook));
        builder.setContentText(getString(posted
                ? R.string.notif_share_media_posted : R.string.notif_share_media_failed, mediaTitle));
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed notification id means each new result replaces the last one instead of
        // stacking.
        notificationManager.notify(R.id.notification_share_media_service, builder.build());
    }
}
