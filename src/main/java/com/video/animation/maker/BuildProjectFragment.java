/*
 * Shows a coach-mark overlay that puts four hint views next to targets on the screen and then
 * animates them in. onCreateView inflates the layout, wires the dismiss button and gathers the
 * hint views into a holder. After 250 ms, a posted task passes that holder and the map from
 * getTargetRects to layoutBuildViews. That method turns each target rectangle into top-left
 * margins using the views' measured sizes, then reveals the views one after another. The map must
 * contain action, format, watermark and transparent_bg, because none of these is null-checked.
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
import android.widget.FrameLayout;

import java.util.HashMap;

public class BuildProjectFragment extends CoachMarkFragment {
    private class BuildProjectViews {
        public View actionView;
        public View formatView;
        public View watermarkView;
        public View transparentBgView;
    }

    /**
     * Tapping dismiss finishes the whole host activity, not just this fragment.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (R.id.dismiss == id) {
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cm_build_project, container, false);

        v.findViewById(R.id.dismiss).setOnClickListener(dismissListener);

        // The Handler is created on the UI thread inside onCreateView, so the posted task also
        // runs there and may touch views.
        Handler h = new Handler();

        final BuildProjectViews views = new BuildProjectViews();

        views.actionView = v.findViewById(R.id.cm_action);
        views.formatView = v.findViewById(R.id.cm_format);
        views.watermarkView = v.findViewById(R.id.cm_watermark);
        views.transparentBgView = v.findViewById(R.id.cm_transparent_bg);

        // Layout is deferred because layoutBuildViews reads getMeasuredWidth/Height, which stay 0
        // until the returned view has been attached and measured. The isAdded check skips the work
        // if the fragment was removed in the meantime, when getActivity() would return null.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                layoutBuildViews(views, getTargetRects());
            }
        }, 250);

        return v;
    }

    private void layoutBuildViews(BuildProjectViews views, HashMap<String, Rect> rects) {
        Rect r = rects.get("action");

        View image = views.actionView.findViewById(R.id.cm_action_image);

        // offset is half of the container's extra width beyond its image, and w adds the image
        // width. A 200 px container with an 80 px image gives offset 60 and w 140, so leftMargin =
        // r.left - 140.
        int offset = (views.actionView.getMeasuredWidth() - image.getMeasuredWidth()) / 2;
        int w = image.getMeasuredWidth() + offset;
        // top centres the image against the target's height, and the margin lines the view up with
        // the target's bottom. An image of 60, a target 40 tall with bottom 300, and a view 120
        // tall give 10 + 180 = 190. Math.max keeps the margin from going negative.
        int top = (image.getMeasuredHeight() - r.height()) / 2;

        // The cast requires each hint view's parent to be a FrameLayout. LEFT|TOP gravity makes
        // the margins act as x/y offsets from the frame's top-left corner.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)views.actionView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.topMargin = Math.max(0, top + (r.bottom - views.actionView.getMeasuredHeight()));
        params.leftMargin = r.left - w;
        views.actionView.setLayoutParams(params);

        r = rects.get("format");

        params = (FrameLayout.LayoutParams)views.formatView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Places the view's top-left corner at the centre of the target.
        params.topMargin = r.top + r.height()/2;
        params.leftMargin = r.left + r.width()/2;
        views.formatView.setLayoutParams(params);

        r = rects.get("watermark");

        params = (FrameLayout.LayoutParams)views.watermarkView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Places the view's bottom-right corner against the target's left edge, at its vertical
        // middle.
        params.topMargin = r.top + r.height()/2 - views.watermarkView.getMeasuredHeight();
        params.leftMargin = r.left - views.watermarkView.getMeasuredWidth();
        views.watermarkView.setLayoutParams(params);

        image = views.transparentBgView.findViewById(R.id.cm_transparent_bg_image);

        offset = (views.transparentBgView.getMeasuredWidth() - image.getMeasuredWidth()) / 2;
        w = image.getMeasuredWidth() + offset;

        r = rects.get("transparent_bg");

        params = (FrameLayout.LayoutParams)views.transparentBgView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Rounding half up makes an odd height such as 41 give 21, where integer division would
        // give 20.
        params.topMargin = r.top + Math.round(r.height()/2.0f);
        params.leftMargin = r.left - w;
        views.transparentBgView.setLayoutParams(params);

        // Each view loads its own Animation because each needs its own start offset. The views
        // appear at 0, 100, 200 and 300 ms, with the action hint fading in last.
        Animation slideInFromRight = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_right);
        views.formatView.setVisibility(View.VISIBLE);
        views.formatView.startAnimation(slideInFromRight);

        Animation slideInFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
        slideInFromLeft.setStartOffset(100);
        views.watermarkView.setVisibility(View.VISIBLE);
        views.watermarkView.startAnimation(slideInFromLeft);

        Animation slideInFromLeft1 = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
        slideInFromLeft1.setStartOffset(200);
        views.transparentBgView.setVisibility(View.VISIBLE);
        views.transparentBgView.startAnimation(slideInFromLeft1);

        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
        fadeIn.setStartOffset(300);
        views.actionView.setVisibility(View.VISIBLE);
        views.actionView.startAnimation(fadeIn);
    }
}
