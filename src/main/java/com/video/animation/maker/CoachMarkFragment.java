/*
 * Fragment base that stores a coach-mark id and a map of named target rectangles for subclasses to
 * set and callers to read.
 */
package com.video.animation.maker;

import android.graphics.Rect;
import android.support.v4.app.Fragment;

import java.util.HashMap;

abstract class CoachMarkFragment extends Fragment {
	private int coachMarkId;
	private HashMap<String, Rect> targetRects;
	
	protected void setCoachMarkId(final int id) {
		this.coachMarkId = id;
	}
	
	protected void setTargetRects(final HashMap<String, Rect> rects) {
		this.targetRects = rects;
	}
	
	public HashMap<String, Rect> getTargetRects() {
		return targetRects;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The key is built from the id, for example "coach_mark_3" for id 3; an id that was never
		// set gives "coach_mark_0".
		final String helpKey = "coach_mark_" + coachMarkId;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		final String helpKey = "coach_mark_" + coachMarkId;
	}
}
