/*
 * Adds a fixed gap after every item of a RecyclerView, sized once from a dimension resource, so
 * timeline frames are spaced apart.
 */
package com.video.animation.maker.widget.timeline;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.video.animation.maker.R;

public class TimelineDividerDecoration extends RecyclerView.ItemDecoration {

    private int dividerSize;

    public TimelineDividerDecoration(Resources res) {
        dividerSize = res.getDimensionPixelOffset(R.dimen.stage_timeline_divider_size);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the right side gets space, so the first item sits flush with the start and each gap
        // trails its item; top and bottom stay zero.
        outRect.set(0, 0, dividerSize, 0);
    }
}
