package com.video.animation.maker;

import android.content.DialogInterface;

/**
 * Dialog button listener that finishes the ActivityStage it was given.
 */
class ActivityStage$12 implements DialogInterface.OnClickListener {
    final ActivityStage activity;

    ActivityStage$12(ActivityStage stage) {
        activity = stage;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
