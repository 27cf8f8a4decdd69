/*
 * Shows the home-screen coach marks: hint views are placed over or beside targets from
 * getTargetRects, and are sized from them when needed. onCreateView inflates the layout, hides the
 * video button, wires dismiss and posts layoutHomeViews to run 250 ms later, once the views are
 * measured. The sample_project target may be missing. In that case its hint is left out of both
 * placement and animation. The remaining hints reveal one after another from 0 to 400 ms, and the
 * swipe hint keeps its layout position.
 */
package com.video.animation.maker;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.HashMap;

public class HomeFragment extends CoachMarkFragment {
   private class HomeViews {
        public View moviesTabView;
        public View settingsView;
        public View addProjectView;
        public View sampleProjectView;
        public View swipeView;
    }

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Only the dismiss button is given this listener in onCreateView. Tapping it finishes
            // the host activity.
            if (R.id.dismiss == id) {
                getActivity().finish();
            }
            else if(R.id.watchVideo == id) {
                Uri tutorialVideo;
                if(480 < App.getScreenHeight()){
                    tutorialVideo = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.cm_studio_hdpi);
                }else{
                    tutorialVideo = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.cm_studio_mdpi);
                }
                ((ActivityCoachMarks)getActivity()).playVideo(tutorialVideo);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cm_home, container, false);

        v.findViewById(R.id.dismiss).setOnClickListener(dismissListener);
        
        // The watchVideo button is hidden and gets no listener, so dismiss is the only action on
        // this screen.
        v.findViewById(R.id.watchVideo).setVisibility(View.GONE);
        
        Handler h = new Handler();

        final HomeViews views = new HomeViews();

        views.moviesTabView = v.findViewById(R.id.cm_home_movies_tab);
        views.settingsView = v.findViewById(R.id.cm_home_settings);
        views.addProjectView = v.findViewById(R.id.cm_home_add_project);
        views.sampleProjectView = v.findViewById(R.id.cm_sample_project);
        views.swipeView = v.findViewById(R.id.cm_home_swipe);

        // Deferred so the layout math runs after measuring. The isAdded check skips it if the
        // fragment was removed, when getActivity() would be null.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                layoutHomeViews(views, getTargetRects());
            }
        }, 250);

        return v;
    }

    private void layoutHomeViews(HomeViews views, HashMap<String, Rect> rects) {
        // These are 30 dp and 5 dp converted to pixels and truncated. Density 2.0 gives 60 and 10
        // px, and density 1.5 gives 45 and 7 (7.5 truncated).
        final int horThumbOffset = (int) (30 * getResources().getDisplayMetrics().density);
        final int verThumbOffset = (int) (5 * getResources().getDisplayMetrics().density);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)views.moviesTabView.getLayoutParams();
        Rect r = rects.get("movies_tab");

        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The view takes the target's top and height. Its left edge starts horThumbOffset px
        // before the target's right edge, so it overlaps that end.
        params.topMargin = r.top;
        params.leftMargin = r.right - horThumbOffset;
        params.height = r.height();
        views.moviesTabView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams)views.settingsView.getLayoutParams();
        r = rects.get("settings_button");

        // With RIGHT|TOP gravity, rightMargin counts from the frame's right edge, and it is
        // derived only from the target's width, not its position. A 96 px target at density 2
        // gives 48 - 10 = 38. The top sits verThumbOffset above the target's bottom.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.topMargin = r.bottom - verThumbOffset;;
        params.rightMargin = r.width() / 2 - verThumbOffset;
        views.settingsView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams)views.addProjectView.getLayoutParams();
        r = rects.get("add_project");

        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Copies the target's size and position, so this hint covers the target exactly.
        params.width = r.width();
        params.height = r.height();
        params.topMargin = r.top;
        params.leftMargin = r.left;
        views.addProjectView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams)views.sampleProjectView.getLayoutParams();
        r = rects.get("sample_project");

        // sample_project is the only key allowed to be absent. When it is missing, the holder's
        // reference is cleared, so the animation step below skips this view and it is neither
        // positioned nor made visible here.
        if (r != null) {
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.topMargin = r.top + r.height() / 2;
            params.leftMargin = r.right - horThumbOffset;
            views.sampleProjectView.setLayoutParams(params);
        }
        else {
            views.sampleProjectView = null;
        }

        // Each view gets its own Animation because the offsets differ. Settings appear first, the
        // movies tab at 100 ms, add project fades in at 200, the sample project at 300 if present,
        // and the swipe hint at 400. Without the sample project, a gap remains between 200 and
        // 400.
        Animation slideInFromBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_bottom);
        views.settingsView.setVisibility(View.VISIBLE);
        views.settingsView.startAnimation(slideInFromBottom);

        Animation slideInFromRight = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_right);
        slideInFromRight.setStartOffset(100);
        views.moviesTabView.setVisibility(View.VISIBLE);
        views.moviesTabView.startAnimation(slideInFromRight);

        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
        fadeIn.setStartOffset(200);
        views.addProjectView.setVisibility(View.VISIBLE);
        views.addProjectView.startAnimation(fadeIn);

        if (views.sampleProjectView != null) {
            Animation slideInFromRight2 = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_right);
            slideInFromRight2.setStartOffset(300);
            views.sampleProjectView.setVisibility(View.VISIBLE);
            views.sampleProjectView.startAnimation(slideInFromRight2);
        }

        // The swipe hint gets no new layout params, so it appears wherever the inflated layout
        // puts it.
        Animation slideInFromBottom2 = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_bottom);
        slideInFromBottom2.setStartOffset(400);
        views.swipeView.setVisibility(View.VISIBLE);
        views.swipeView.startAnimation(slideInFromBottom2);
    }
}
