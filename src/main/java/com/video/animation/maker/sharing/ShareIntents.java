/*
 * Builds ACTION_SEND intents and starts them through a chooser. One method shares a stream with an
 * optional subject and text, and the other prepares a bug-report email with an attached backup.
 */
package com.video.animation.maker.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds share and e-mail intents.
 */
public class ShareIntents {

    public static void shareStream(Context context, String title, Uri uri, String type) {
        // Passing null for subject and text leaves those extras out.
        sendShareIntent(context, null, null, title, uri, type);
    }

    public static void sendShareIntent(Context context, String subject, String text, String title, Uri uri, String type) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        if (subject != null) share.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_TITLE, title);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        Intent choose = Intent.createChooser(share, "Share with");
        // NEW_TASK lets callers pass an application or service context, not just an activity.
        choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(choose);
    }

    public static void sendBugReport(Activity activity, Uri backup) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        share.putExtra(Intent.EXTRA_SUBJECT, "FlipaClip - Bug Report");
        share.putExtra(Intent.EXTRA_TEXT, "Explain issue:\n");
        share.putExtra(Intent.EXTRA_STREAM, backup);
        share.setType("text/plain");
        // No NEW_TASK flag is added here, so this relies on being given an Activity.
        activity.startActivity(Intent.createChooser(share, "Send email with"));
    }
}
