/*
 * Shows a two-page swipeable overlay of tips, each placed over a named screen rectangle taken from
 * getTargetRects(), with a dot indicator and one button that moves to the second page and then
 * finishes the activity. The outer fragment packs the rectangle map into a Bundle, and its pager
 * adapter hands that Bundle to both page fragments. Each page fragment looks up its tip views in
 * onCreateView. When the pager marks that page visible, the fragment waits 200 ms, places each tip
 * from its anchor rectangle and measured size, and starts staggered slide or fade animations. When
 * the page is hidden, its tips go invisible so they can animate in again, and the static
 * anchorView helper holds the placement rules the pages share.
 */
package com.video.animation.maker;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Pages are tied by index: position 0 is StudioPageOneFragment and position 1 is
 * StudioPageTwoFragment. The dots, the button label and the click handling all assume exactly
 * these two pages.
 */
public class CoachMarksStudioFragment extends CoachMarkFragment {

   /**
    * Assigned only at the end of onCreateView, and clickListener reads it, so clicks are expected
    * only after the view exists.
    */
   private ViewPager viewPager;
   private View dot1;
   private View dot2;
   private Button dismissButton;
   private View arrow;

   /**
    * Dispatches on the view id so one listener can serve several buttons; in onCreateView only the
    * dismiss button is given it.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
         int id = view.getId();

         if (R.id.dismiss == id) {
            // The same button scrolls smoothly from the first page to the second and, on the
            // second page, closes the whole activity.
            if (viewPager.getCurrentItem() == 0) {
               viewPager.setCurrentItem(1, true);
            } else {
               getActivity().finish();
            }
         } else if (R.id.watchVideo == id) {
            Uri uri = null;

            // When App.getScreenHeight() exceeds 480 the hdpi clip plays, otherwise the mdpi one.
            if (480 < App.getScreenHeight()) {
               // The resource URI is built from the package name and the raw resource id. The host
               // activity must be an ActivityCoachMarks for the cast that hands the URI to
               // playVideo.
               uri = Uri.parse("android.resource://"+getActivity().getPackageName()+"/" + R.raw.cm_studio_hdpi);
            } else {
               uri = Uri.parse("android.resource://"+getActivity().getPackageName()+"/" + R.raw.cm_studio_mdpi);
            }

            ((ActivityCoachMarks) getActivity()).playVideo(uri);
         }
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_cm_studio, container, false);

      dismissButton = (Button) view.findViewById(R.id.dismiss);
      dismissButton.setOnClickListener(clickListener);

      view.findViewById(R.id.watchVideo).setVisibility(View.GONE);

      dot1 = view.findViewById(R.id.viewpager_dot_1);
      dot2 = view.findViewById(R.id.viewpager_dot_2);
      // ViewPager does not call onPageSelected for the page it starts on, so the page-0 state
      // (first dot selected, Next label) is set here by hand.
      dot1.setSelected(true);
      dot2.setSelected(false);
      updateArrow(0);

      dismissButton.setText(R.string.cm_action_next);

      // The anchor map travels as a serializable argument under the "anchors" key, which both page
      // fragments read back with that same key.
      Bundle bundle = new Bundle();
      bundle.putSerializable("anchors", getTargetRects());

      ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
      // Both pages receive the same Bundle instance.
      pager.setAdapter(new CoachMarksPagerAdapter(getFragmentManager(), bundle));
      pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

         @Override
         public void onPageSelected(int position) {
            // Keeps the dots and button label in step with swipes as well as button taps; the
            // adapter reports two pages, so no other position arrives.
            if (position == 0) {
               dot1.setSelected(true);
               dot2.setSelected(false);
               updateArrow(0);
               dismissButton.setText(R.string.cm_action_next);
            } else if (1 == position) {
               dot1.setSelected(false);
               dot2.setSelected(true);
               updateArrow(1);
               dismissButton.setText(R.string.cm_action_dismiss);
            }
         }

         @Override
         public void onPageScrollStateChanged(int state) {}

         @Override
         public void onPageScrolled(int position, float positionOffset,
         int positionOffsetPixels) {}

      });

      viewPager = pager;

      return view;
   }
   
   private void updateArrow(int position) {
      if (arrow == null) {
         // No-op
      } else {
         // Every margin and rule is cleared first so one page's placement does not mix with the
         // other's; addRule with an anchor of 0 removes that rule.
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
         params.bottomMargin = 0;
         params.rightMargin = 0;
         params.addRule(RelativeLayout.LEFT_OF, 0);
         params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
         params.addRule(RelativeLayout.ABOVE, 0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

         // Page 0 puts the arrow left of the dismiss button on the bottom edge; page 1 puts it
         // above the button on the right edge, both padded from the button.
         if (0 == position) {
            params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.cm_action_button_padding);
            params.addRule(RelativeLayout.LEFT_OF, R.id.dismiss);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         } else if (1 == position){
            params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.cm_action_button_padding);
            params.addRule(RelativeLayout.ABOVE, R.id.dismiss);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         }

         arrow.setLayoutParams(params);
      }
   }

   private class CoachMarksPagerAdapter extends FragmentPagerAdapter {

      private Bundle arguments;

      public CoachMarksPagerAdapter(FragmentManager supportedFragmentManager, Bundle arguments) {
         super(supportedFragmentManager);
         this.arguments = arguments;
      }

      @Override
      public Fragment getItem(int position) {
         // getCount returns 2, so the pager asks only for positions 0 and 1 and the null fallback
         // is not returned.
         Fragment fragment = null;

         if (0 == position) {
            fragment = new StudioPageOneFragment();
            fragment.setArguments(arguments);
         } else if (1 == position) {
            fragment = new StudioPageTwoFragment();
            fragment.setArguments(arguments);
         }

         return fragment;
      }

      @Override
      public int getCount() {
         return 2;
      }
   }

   public static final class StudioPageOneFragment extends Fragment {

      /**
       * Created with the fragment, so its delayed runnables run on the looper of the thread that
       * built the fragment.
       */
      private Handler handler = new Handler();

      /**
       * Anchor rectangles by name. This page reads reset_zoom, draw_tools, undo, redo, layers,
       * onions and copy, and uses each without a null check, so all must be present.
       */
      private HashMap<String,Rect> anchors;

      /**
       * Stays null until onCreateView runs, which setUserVisibleHint checks before hiding the
       * tips.
       */
      private PageOneViews views;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {

         View rootView = inflater.inflate(R.layout.fragment_cm_studio_page1, container, false);

         // Unchecked cast; the map is the one the parent fragment put under "anchors".
         anchors = (HashMap<String, Rect>) getArguments().getSerializable("anchors");

         PageOneViews views = new PageOneViews();

         views.resetZoom = rootView.findViewById(R.id.cm_reset_zoom);
         views.drawTools = rootView.findViewById(R.id.cm_draw_tools);
         views.drawToolsImage = rootView.findViewById(R.id.cm_draw_tools_image2);

         views.undo = rootView.findViewById(R.id.cm_undo);
         views.redo = rootView.findViewById(R.id.cm_redo);
         views.copy = rootView.findViewById(R.id.cm_copy);
         views.layers = rootView.findViewById(R.id.cm_layers);
         views.onions = rootView.findViewById(R.id.cm_onions);

         views.pinchZoom = rootView.findViewById(R.id.cm_pinch_zoom);

         this.views = views;

         return rootView;
      }

      /**
       * Positions every tip from its anchor and measured size, then reveals them with start
       * offsets of 0, 100, 200 and 300 ms so they appear in sequence. It reads measured sizes, so
       * it must run after layout.
       */
      private void animateViews(PageOneViews views, HashMap<String, Rect> anchors) {
         int offset = getResources().getDimensionPixelOffset(R.dimen.cm_arrow_text_spacing);

         // views.resetZoom : Reset zoom
         FrameLayout.LayoutParams params;
         Rect rect = anchors.get("reset_zoom");
         params = (FrameLayout.LayoutParams) views.resetZoom.getLayoutParams();
         params.gravity = Gravity.LEFT|Gravity.TOP;
         // Example: with an anchor at left 300, top 100, bottom 140, a tip 120 px wide and an
         // offset of 8, topMargin is 120 (the anchor's vertical middle) and leftMargin is 300 -
         // 120 - 8 = 172, so the tip ends just left of the anchor.
         params.topMargin = rect.top + rect.height() / 2;
         params.leftMargin = rect.left - views.resetZoom.getMeasuredWidth() - offset;
         views.resetZoom.setLayoutParams(params);

         // views.drawTools : Draw tools
         rect = anchors.get("draw_tools");
         params = (FrameLayout.LayoutParams) views.drawTools.getLayoutParams();
         // Same placement as anchorView side 0: measured from the parent's right edge, matched to
         // the anchor's top and height.
         params.gravity = Gravity.RIGHT|Gravity.TOP;
         params.topMargin = rect.top;
         params.rightMargin = rect.width() - offset;
         params.height = rect.height();
         views.drawTools.setLayoutParams(params);

         // Undo Redo etc
         CoachMarksStudioFragment.anchorView(anchors.get("undo"), views.undo, 1, offset);
         CoachMarksStudioFragment.anchorView(anchors.get("redo"), views.redo, 1, offset);
         CoachMarksStudioFragment.anchorView(anchors.get("layers"), views.layers, 1, offset);
         CoachMarksStudioFragment.anchorView(anchors.get("onions"), views.onions, 1, offset);
         CoachMarksStudioFragment.anchorView(anchors.get("copy"), views.copy, 1, offset);

         // View sequence

         // Transition for reset zoom
         Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
         // Reset zoom starts at once; the later tips follow at 100 ms steps.
         views.resetZoom.setVisibility(View.VISIBLE);
         views.resetZoom.startAnimation(anim);

         // Transition for draw tools
         anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
         anim.setStartOffset(100);
         views.drawTools.setVisibility(View.VISIBLE);
         views.drawTools.startAnimation(anim);

         // Transition for pinch zoom
         anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
         anim.setStartOffset(200);
         views.pinchZoom.setVisibility(View.VISIBLE);
         views.pinchZoom.startAnimation(anim);

         // Transition for undo, redo, copy, layers and onions
         anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_left);
         // One Animation instance is started on all five views, so they run together from the 300
         // ms offset.
         anim.setStartOffset(300);
         views.undo.setVisibility(View.VISIBLE);
         views.undo.startAnimation(anim);
         views.redo.setVisibility(View.VISIBLE);
         views.redo.startAnimation(anim);
         views.copy.setVisibility(View.VISIBLE);
         views.copy.startAnimation(anim);
         views.layers.setVisibility(View.VISIBLE);
         views.layers.startAnimation(anim);
         views.onions.setVisibility(View.VISIBLE);
         views.onions.startAnimation(anim);
      }

      @Override
      public void setUserVisibleHint(boolean isVisibleToUser) {
         super.setUserVisibleHint(isVisibleToUser);
         // The delay lets layout finish before animateViews reads measured sizes, and isAdded
         // drops the run if the fragment was detached in the meantime.
         if (isVisibleToUser) {
            Runnable animator = new Runnable() {
               @Override
               public void run() {
                  if (isAdded()) {
                     animateViews(views, anchors);
                  }
               }
            };
            handler.postDelayed(animator, 200L); 
         } else {
            PageOneViews views = this.views;
            if (views != null) {
               // INVISIBLE rather than GONE keeps the tips laid out and measured, and hiding them
               // lets the entry animations play again the next time the page is shown.
               views.resetZoom.setVisibility(View.INVISIBLE);
               views.drawTools.setVisibility(View.INVISIBLE);
               views.undo.setVisibility(View.INVISIBLE);
               views.redo.setVisibility(View.INVISIBLE);
               views.pinchZoom.setVisibility(View.INVISIBLE);
               views.layers.setVisibility(View.INVISIBLE);
               views.onions.setVisibility(View.INVISIBLE);
               views.copy.setVisibility(View.INVISIBLE);
            } else {
               // No-op
            }
         }
      }

      /**
       * Holder for this page's tip views, filled once per onCreateView.
       */
      private class PageOneViews {

         public View resetZoom;
         public View drawTools;
         public View drawToolsImage;
         public View undo;
         public View redo;
         public View copy;
         public View layers;
         public View onions;
         public View pinchZoom;
      }
   }

   public static final class StudioPageTwoFragment extends Fragment {

      private Handler handler = new Handler();

      /**
       * Anchor rectangles by name; this page reads add_frame, which may be absent, and
       * title_buttons.
       */
      private HashMap<String,Rect> anchors;

      private PageTwoViews views;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {

         View rootView = inflater.inflate(R.layout.fragment_cm_studio_page2, container, false);

         anchors = (HashMap<String, Rect>) getArguments().getSerializable("anchors");

         PageTwoViews views = new PageTwoViews();

         views.topBar = rootView.findViewById(R.id.cm_top_bar);
         views.timelineSwipe = rootView.findViewById(R.id.cm_timeline_swipe);
         views.timelineSwipeImage = rootView.findViewById(R.id.cm_timeline_swipe_image);
         views.addFrame = rootView.findViewById(R.id.cm_add_frame);
         views.addFrameImage = rootView.findViewById(R.id.cm_add_frame_image);

         // The add-frame and swipe images take the add_frame anchor's height so they line up with
         // it; without that anchor both images are removed from layout.
         Rect addFrameRect = anchors.get("add_frame");
         if (null != addFrameRect) {
            ViewGroup.LayoutParams params = views.addFrameImage.getLayoutParams();
            params.height = addFrameRect.height();
            views.addFrameImage.setLayoutParams(params);

            params = views.timelineSwipeImage.getLayoutParams();
            params.height = addFrameRect.height();
            views.timelineSwipeImage.setLayoutParams(params);
         } else {
            views.addFrameImage.setVisibility(View.GONE);
            views.timelineSwipeImage.setVisibility(View.GONE);
         }

         this.views = views;

         return rootView;
      }

      private void animateViews(PageTwoViews views, HashMap<String, Rect> anchors) {
         FrameLayout.LayoutParams params;

         int offset = getResources().getDimensionPixelOffset(R.dimen.cm_arrow_text_spacing);

         // views.addFrame : Add frame layout
         Rect rect = anchors.get("add_frame");
         Animation anim;
         // With no anchor the add-frame and swipe tips stay hidden, as their images do.
         if (null != rect) {
            params = (FrameLayout.LayoutParams) views.addFrame.getLayoutParams();
            params.gravity = Gravity.LEFT|Gravity.TOP;

            // Example: with an anchor at left 500, top 900, size 80 x 80, a tip measured 200 x 150
            // and an image 60 wide, topMargin = 900 - (150 - 80) = 830, so the tip's bottom meets
            // the anchor's bottom at 980. leftMargin = 500 - (200 - 60) / 2 + (80 - 60) / 2 = 440.
            params.topMargin = rect.top - (views.addFrame.getMeasuredHeight() - rect.height());
            params.leftMargin = rect.left - (views.addFrame.getMeasuredWidth() - views.addFrameImage.getMeasuredWidth()) / 2 +
                                         (rect.width() - views.addFrameImage.getMeasuredWidth()) / 2;
            views.addFrame.setLayoutParams(params);
            // Saved because the swipe tip is placed against the add-frame tip's left edge.
            int leftMargin = params.leftMargin;

            // Transition for add frame
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
            views.addFrame.setVisibility(View.VISIBLE);
            views.addFrame.startAnimation(anim);

            // views.timelineSwipe : Swipe tip layout
            params = (FrameLayout.LayoutParams) views.timelineSwipe.getLayoutParams();
            params.gravity = Gravity.LEFT|Gravity.TOP;

            params.topMargin = rect.top - (views.timelineSwipe.getMeasuredHeight() - rect.height());
            // Continuing the example, a swipe tip 180 wide gets leftMargin 440 - 180 = 260, so it
            // ends where the add-frame tip starts; its bottom also meets the anchor's bottom.
            params.leftMargin = leftMargin - views.timelineSwipe.getMeasuredWidth();
            views.timelineSwipe.setLayoutParams(params);

            // Transition for swipe tip
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_fade_in);
            anim.setStartOffset(100);
            views.timelineSwipe.setVisibility(View.VISIBLE);
            views.timelineSwipe.startAnimation(anim);
         }

         // views.topBar : Title bar layout
         rect = anchors.get("title_buttons");
         // title_buttons is passed on without a null check, so that anchor must exist.
         anchorView(rect, views.topBar, 2, offset);

         // Transition for title bar
         anim = AnimationUtils.loadAnimation(getActivity(), R.anim.cm_slide_in_from_top);
         // The 200 ms offset brings the title bar in after the add-frame (0 ms) and swipe (100 ms)
         // tips.
         anim.setStartOffset(200);
         views.topBar.setVisibility(View.VISIBLE);
         views.topBar.startAnimation(anim);
      }

      @Override
      public void setUserVisibleHint(boolean isVisibleToUser) {
         super.setUserVisibleHint(isVisibleToUser);
         // Same delayed entry, guarded by isAdded, as page one.
         if (isVisibleToUser) {
            Runnable animator = new Runnable() {
               @Override
               public void run() {
                  if (isAdded()) {
                     animateViews(views, anchors);
                  }
               }
            };
            handler.postDelayed(animator, 200L); 
         } else {
            PageTwoViews views = this.views;
            if (views != null) {
               // These three are only made INVISIBLE, not GONE, so animateViews can show them
               // again.
               views.topBar.setVisibility(View.INVISIBLE);
               views.timelineSwipe.setVisibility(View.INVISIBLE);
               views.addFrame.setVisibility(View.INVISIBLE);
            } else {
               // No-op
            }
         }
      }

      private class PageTwoViews {

         public View topBar;
         public View timelineSwipe;
         public View timelineSwipeImage;
         public View addFrame;
         public View addFrameImage;
      }
   }

   // side: 0 = right of the anchor, stretched to its height; 1 = centered vertically beside it; 2 = centered below it
   public static void anchorView(Rect rect, View v, int side, int offset) {
      // For side 0, rightMargin is the anchor's width minus offset, counted from the parent's
      // right edge, and the height is copied from the anchor. A side value other than 0, 1 or 2
      // leaves v unchanged.
      if (0 == side) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
         params.gravity = Gravity.RIGHT|Gravity.TOP;
         params.topMargin = rect.top;
         params.rightMargin = rect.width() - offset;
         params.height = rect.height();
         v.setLayoutParams(params);
      } else if (1 == side) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
         params.gravity = Gravity.LEFT|Gravity.TOP;
         // Example: an anchor at top 600 with height 60 and a tip 40 high gives topMargin 600 +
         // (60 - 40) / 2 = 610. leftMargin is the anchor's width minus offset, counted from the
         // parent's left edge.
         params.topMargin = rect.top + (rect.height() - v.getMeasuredHeight()) / 2;
         params.leftMargin = rect.width() - offset;
         v.setLayoutParams(params);
      } else if (2 == side) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
         params.gravity = Gravity.LEFT|Gravity.TOP;
         // Example: an anchor at left 40, width 400, bottom 180, with a tip 200 wide and an offset
         // of 8, gives topMargin 172 and leftMargin 40 + (400 - 200) / 2 = 140. The tip is centred
         // under the anchor and overlaps it by the offset.
         params.topMargin = rect.bottom - offset;
         params.leftMargin = rect.left + (rect.width() - v.getMeasuredWidth()) / 2;
         v.setLayoutParams(params);
      }
   }
}
