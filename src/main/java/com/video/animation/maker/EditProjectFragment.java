/*
 * Shows the edit-screen coach marks: four hint views are placed against target rectangles from
 * getTargetRects and then animated in one after another. onCreateView inflates the layout, checks
 * the checkbox and posts layoutEditViews to run 250 ms later, once the views have measured sizes.
 * Dismissing saves the checkbox state through AppStatePrefs before finishing the activity, and
 * this is the only shown screen that does so. The keys save, bg_presets, bg_import and bg_colors
 * must all be present, because each rect is used without a null check.
 */
package com.video.animation.maker;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.video.animation.maker.prefs.AppStatePrefs;

import java.util.HashMap;

public class EditProjectFragment extends CoachMarkFragment {
    private class EditProjectViews {
        public View saveView;
        public View presetsView;
        public View importView;
        public View colorView;
    }

    /**
     * Set in onCreateView. dismissListener reads its checked state when dismiss is tapped.
     */
    private CheckBox checkBox;

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Before finishing the activity, the checkbox state is written through
            // setCoachMarksEnabled.
            if (R.id.dismiss == id) {
                // Store current user's preference.
                AppStatePrefs.setCoachMarksEnabled(checkBox.isChecked());
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cm_edit_project, container, false);

        v.findViewById(R.id.dismiss).setOnClickListener(dismissListener);

        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        // The box is checked every time the view is created, so dismissing without touching it
        // stores true.
        checkBox.setChecked(true);

        Handler h = new Handler();

        final EditProjectViews views = new EditProjectViews();

        views.saveView = v.findViewById(R.id.cm_save);
        views.presetsView = v.findViewById(R.id.cm_bg_presets);
        views.importView = v.findViewById(R.id.cm_bg_import);
        views.colorView = v.findViewById(R.id.cm_bg_color);

        // Deferred so that getMeasuredWidth/Height are no longer 0 when layoutEditViews reads
        // them. The isAdded check avoids a null getActivity() after the fragment is removed.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                layoutEditViews(views, getTargetRects());
            }
        }, 250);

        return v;
    }

    private void layoutEditViews(EditProjectViews views, HashMap<String, Rect> rects) {
        Rect r = rects.get("save");
        View image = views.saveView.findViewById(R.id.cm_save_image);

        // This is the same math as the other coach-mark screens. A 200 px container with an 80 px
        // image gives offset 60 and w 140, so the left margin is r.left - 140.
        int offset = (views.saveView.getMeasuredWidth() - image.getMeasuredWidth()) / 2;
        int w = image.getMeasuredWidth() + offset;
        int top = (image.getMeasuredHeight() - r.height()) / 2;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)views.saveView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // This lines the view up with the target's bottom, with the image centred on the target's
        // height. The margin is clamped at 0 so it never goes negative.
        params.topMargin = Math.max(0, top + (r.bottom - views.saveView.getMeasuredHeight()));
        params.leftMargin = r.left - w;
        views.saveView.setLayoutParams(params);

        r = rects.get("bg_presets");
        image = views.presetsView.findViewById(R.id.cm_bg_presets_image);

        // Only offset is used here, giving leftMargin = r.left - width + offset. A 200 px view
        // with an 80 px image and r.left 150 gives 150 - 200 + 60 = 10. With r.left 100 the result
        // is -40, which is clamped to 0. The view's top matches the target's top.
        offset = (views.presetsView.getMeasuredWidth() - image.getMeasuredWidth()) / 2;

        params = (FrameLayout.LayoutParams)views.presetsView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.topMargin = r.top;
        params.leftMargin = Math.max(0, r.left - views.presetsView.getMeasuredWidth() + offset);
        views.presetsView.setLayoutParams(params);

        r = rects.get("bg_import");

        params = (FrameLayout.LayoutParams)views.importView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The view's top sits half a target height above the target's top, rounded half up. A
        // target at top 500 that is 41 px tall gives 500 - 21 = 479. The view's right edge meets
        // the target's left edge.
        params.topMargin = r.top - Math.round(r.height()/2.0f);
        params.leftMargin = r.left - views.importView.getMeasuredWidth();
        views.importView.setLayoutParams(params);

        r = rects.get("bg_colors");

        params = (FrameLayout.LayoutParams)views.colorView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The top sits at the target's vertical middle, using the same rounding. The view ends at
        // the target's left edge.
        params.topMargin = r.top + Math.round(r.height()/2.0f);
        params.leftMargin = r.left - views.colorView.getMeasuredWidth();
        views.colorView.setLayoutParams(params);

        // Each view gets its own Animation because each offset differs. Presets appear at 0 ms,
        // import at 100, colours at 200, and the save hint fades in last at 300.
        Animation slideInFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
        views.presetsView.setVisibility(View.VISIBLE);
        views.presetsView.startAnimation(slideInFromLeft);

        Animation slideInFromLeft2 = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
        slideInFromLeft2.setStartOffset(100);
        views.importView.setVisibility(View.VISIBLE);
        views.importView.startAnimation(slideInFromLeft2);

        Animation slideInFromLeft3 = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
        slideInFromLeft3.setStartOffset(200);
        views.colorView.setVisibility(View.VISIBLE);
        views.colorView.startAnimation(slideInFromLeft3);

        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
        fadeIn.setStartOffset(300);
        views.saveView.setVisibility(View.VISIBLE);
        views.saveView.startAnimation(fadeIn);
    }
}
