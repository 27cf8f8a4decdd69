package com.video.animation.maker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.video.animation.maker.R;

/**
 * Each call builds a new dialog. The caller's listener is passed together with the get-unlocker
 * action string, and the dismiss action gets no listener.
 */
public class DialogHelper
{
    public static AlertDialog createLockedFeatureDialog(Context context, DialogInterface.OnClickListener unlockClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.a(R.string.dialog_title_locked_feature);
        builder.b(R.string.dialog_warn_locked_feature);
        builder.b(R.string.dialog_action_dismiss, null);
        builder.a(R.string.dialog_action_get_unlocker, unlockClickListener);

        return builder.c();
    }

    public static AlertDialog createUnlockerDialog(Context context, DialogInterface.OnClickListener unlockClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.b(R.string.dialog_message_get_unlocker);
        builder.b(R.string.dialog_action_dismiss, null);
        builder.a(R.string.dialog_action_get_unlocker, unlockClickListener);

        return builder.c();
    }
}
