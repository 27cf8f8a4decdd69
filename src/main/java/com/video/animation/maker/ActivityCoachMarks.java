/*
 * Shows one coach mark over the calling screen. Callers measure their target views with
 * getScreenRect and pack the rects into an intent with createIntent. onCreate then picks the
 * fragment for the id, hands it the id and the rects, and records the mark as shown. A fragment
 * can call playVideo, whose view hides itself again once playback completes. An id other than 100
 * to 103 finishes the activity at once and records nothing.
 */
package com.video.animation.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.VideoView;

import com.video.animation.maker.prefs.AppStatePrefs;

import java.util.HashMap;

/**
 * Full-screen translucent screen over the caller that shows one coach mark: 100 home, 101 project
 * editor, 102 studio, 103 build movie. The target rects are screen coordinates.
 */
public class ActivityCoachMarks extends FragmentActivity {

    private VideoView videoView;

    /**
     * Returns the view's bounds in screen pixels, or an empty rect for a null view. A view drawn
     * at (40, 100) that is 200 wide and 50 high gives (40, 100, 240, 150).
     */
    public static Rect getScreenRect(View view) {
        Rect r = new Rect();
        if (null != view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            r.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }
        return r;
    }

    public static Intent createIntent(Context context, int id, HashMap<String, Rect> rects) {
        Intent intent = new Intent(context, ActivityCoachMarks.class);
        intent.putExtra("coach_mark_id", id);
        // The HashMap goes in as a Serializable extra, which onCreate reads back with
        // getSerializableExtra under the same key.
        intent.putExtra("target_rects", rects);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_marks);

        videoView = (VideoView) findViewById(R.id.coachMarksVideo);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
            }
        });

        // A missing id reads as 0, which falls to the default case and finishes.
        int id = getIntent().getIntExtra("coach_mark_id", 0);
        HashMap<String, Rect> rects = (HashMap<String, Rect>) getIntent().getSerializableExtra("target_rects");

        CoachMarkFragment fragment;
        switch (id) {
            case 100:
                fragment = new HomeFragment();
                break;
            case 101:
                fragment = new EditProjectFragment();
                break;
            case 102:
                fragment = new CoachMarksStudioFragment();
                break;
            case 103:
                fragment = new BuildProjectFragment();
                break;
            default:
                finish();
                return;
        }
        // Both setters run before the transaction, so the fragment has its id and rects when it is
        // attached.
        fragment.setCoachMarkId(id);
        fragment.setTargetRects(rects);

        // replace rather than add: a recreated activity drops the restored fragment, which has
        // lost its rects.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, fragment)
                .commit();

        // Runs on every creation that gets past the switch, recreations included.
        AppStatePrefs.markCoachMarkShown(id);
    }

    public void playVideo(Uri uri) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
