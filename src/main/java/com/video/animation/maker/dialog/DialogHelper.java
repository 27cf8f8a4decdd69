/*
 * Builds and at once shows alert dialogs that offer to get the unlocker. One is for a locked
 * feature and has a title and a warning; the other has only a message. Both have a dismiss button
 * with no listener and a positive button handled by the caller's listener. Each returns the dialog
 * already showing.
 */
package com.video.animation.maker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.video.animation.maker.R;

public class DialogHelper
{
    public static AlertDialog createLockedFeatureDialog(Context context, DialogInterface.OnClickListener unlockClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_locked_feature);
        builder.setMessage(R.string.dialog_warn_locked_feature);
        builder.setNegativeButton(R.string.dialog_action_dismiss, null);
        builder.setPositiveButton(R.string.dialog_action_get_unlocker, unlockClickListener);

        return builder.show();
    }

    public static AlertDialog createUnlockerDialog(Context context, DialogInterface.OnClickListener unlockClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_message_get_unlocker);
        builder.setNegativeButton(R.string.dialog_action_dismiss, null);
        builder.setPositiveButton(R.string.dialog_action_get_unlocker, unlockClickListener);

        return builder.show();
    }
}
