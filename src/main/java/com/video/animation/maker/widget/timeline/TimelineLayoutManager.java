/*
 * Places timeline items in one horizontal row and treats the item that spans the horizontal center
 * as the current one, marking it selected and reporting changes through OnPositionChangeListener.
 * onLayoutChildren rebuilds the row outward from the current item, using the counts recorded by
 * onItemsAdded and onItemsRemoved to shift currentPosition and to lay out extra views for
 * predictive animations. scrollHorizontallyBy moves the row, adds views at the leading edge,
 * recycles views that leave the screen, then re-picks the centered item. Scroll-state changes
 * decide whether updates are reported as drag changes or settled positions, and may start a slow
 * snap back to the current item.
 */
package com.video.animation.maker.widget.timeline;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class TimelineLayoutManager extends RecyclerView.LayoutManager {

    private Context context;

    /**
     * Adapter position of the selected item; layoutAroundCenter clamps it to the range 0 to
     * itemCount-2.
     */
    private int currentPosition = 0;

    /**
     * The most recent add and remove notifications; each call overwrites the previous one, and the
     * real layout pass resets both counts to zero after using them.
     */
    private int addedStartPosition;
    private int addedCount;
    private int removedStartPosition;
    private int removedCount;
    /**
     * While true, updateCurrentPosition sends no callbacks; it is cleared by the next real layout
     * or after the update made when scrolling goes idle.
     */
    private boolean scrollingToTarget;
    private boolean pendingAnchor;

    /**
     * When set, going idle starts a slow smooth scroll that re-centers the current item.
     */
    private boolean snapEnabled;

    /**
     * True from SCROLL_STATE_DRAGGING until the next idle state, including any settling in
     * between; selects which listener callback is used.
     */
    private boolean dragging;
    private OnPositionChangeListener listener;
    /**
     * Last position sent to each callback, or -1; each is reset to -1 when the other callback
     * reports, so a position is reported again after switching between dragging and settled.
     */
    private int lastDraggingPosition;
    private int lastSettledPosition;

    private CenteringSmoothScroller centerScroller;
    private SlowSmoothScroller slowScroller;

    public TimelineLayoutManager(Context context) {
        this.context = context;
        // -1 means nothing reported yet, so a first report of position 0 still fires.
        lastSettledPosition = -1;
        lastDraggingPosition = -1;
        slowScroller = new SlowSmoothScroller(context , true);
        centerScroller = new CenteringSmoothScroller(context, true);
    }

    public void setListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    public void setSnapEnabled(boolean enabled) {
        this.snapEnabled = enabled;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Items size their own width but fill the height; layout always spans the padded top to
        // bottom.
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Clears all views so the next layout starts fresh; currentPosition is kept.
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items, all views are scrapped and currentPosition is left unchanged.
        if (state.getItemCount() == 0) {//total 0
            detachAndScrapAttachedViews(recycler);
            return;
        }
        // Pre-layout rebuilds the old row and then adds one extra view beyond each edge per
        // removed child on that side, so items that will slide in already have positions to
        // animate from.
        if (state.isPreLayout()) {//preLayout
            int[] counts = countChildrenLeftAndRight();
            int centerChildLeft = findCenterChildLeft();

            detachAndScrapAttachedViews(recycler);

            layoutAroundCenter(centerChildLeft, recycler, state);
            fillSides(counts[0], counts[1], recycler, state, true);

            // The current position moves left by the removed items before it, clamped; e.g.
            // position 5 with two removed on the left and 10 items gives min(8, 3) = 3, with no
            // callback.
            int newPosition = Math.max(Math.min(state.getItemCount() - 2, currentPosition - counts[0]), 0);
            updateCurrentPosition(newPosition, false);
        } else {
            int centerChildLeft = findCenterChildLeft();
            int newPosition = currentPosition;
            // shift the current position by the items removed or added before it
            if (removedCount > 0) {
                // Only removed positions before the first attached child are subtracted: first
                // child at 4 with a removal starting at 2 of 5 items gives min(2, 5) = 2.
                int removed = Math.max(Math.min(getPosition(getChildAt(0)) - removedStartPosition, removedCount), 0);
                newPosition = Math.max(Math.min(state.getItemCount() - 2, newPosition - removed), 0);
            }
            // Insertions at or before the current item push it right by the inserted count.
            if (addedCount > 0 && addedStartPosition <= currentPosition) {
                newPosition = Math.max(Math.min(state.getItemCount() - 2, newPosition + addedCount), 0);
            }
            int addedDelta = 0;
            if (pendingAnchor && addedCount > 0) {
                addedDelta = addedStartPosition - newPosition;
                newPosition = addedStartPosition;
                pendingAnchor = false;
            }

            // Reports the shifted position before the old views are scrapped and the row is
            // rebuilt around it.
            updateCurrentPosition(newPosition, true);

            // fill
            detachAndScrapAttachedViews(recycler);

            layoutAroundCenter(centerChildLeft, recycler, state);

            // Splits the inserted count into extra views beyond each edge: current 7 with 3 items
            // added at 5 gives min(2, 3) = 2 on the left and 1 on the right.
            int leftPart = Math.max(Math.min(currentPosition - addedStartPosition, addedCount) + addedDelta, 0);
            int rightPart = Math.max(addedCount - leftPart - addedDelta, 0);
            fillSides(leftPart, rightPart, recycler, state, false);

            // Resetting here keeps a later layout with no new notifications from shifting the
            // position again; pre-layout leaves the counts for this pass.
            addedCount = 0;
            removedCount = 0;
            scrollingToTarget = false;
        }
    }

    /**
     * @return [0 = children in left part, 1 children in right part]
     */
    private int[] countChildrenLeftAndRight() {
        int[] ret = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only children that pass the support-library check isItemRemoved() are counted toward each side.
            boolean removed = ((RecyclerView.LayoutParams) child.getLayoutParams()).isItemRemoved();
            if (removed) {
                // A removed child counts as left only when its right edge is at or before the
                // center; any child reaching past the center counts as right.
                if (getDecoratedRight(child) <= getWidth() / 2) {
                    ret[0]++;
                } else {
                    ret[1]++;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the left edge of the child spanning the horizontal center, so a re-layout keeps the
     * current item at the same offset; with no such child it falls back to the center, and the
     * final min keeps the anchor at or left of center.
     */
    private int findCenterChildLeft() {
        int centerChildLeft = getWidth() / 2;
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = getDecoratedLeft(child);
                int right = getDecoratedRight(child);
                if (left <= getWidth() / 2 && right > getWidth() / 2) {
                    centerChildLeft = left;
                }
            }
        }
        return Math.min(centerChildLeft, getWidth() / 2);
    }

    /**
     * Adds the current item at centerChildLeft and then neighbours outward until the padded edges
     * are reached or positions run out; only the current item is marked selected.
     */
    private void layoutAroundCenter(int centerChildLeft, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int right = getWidth() - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();

        // The upper bound is itemCount-2; with a single item min gives -1 and max brings it back
        // to 0.
        currentPosition = Math.max(Math.min(currentPosition, state.getItemCount() - 2), 0);
        View currentChild = recycler.getViewForPosition(currentPosition);
        currentChild.setSelected(true);
        addView(currentChild);
        measureChildWithMargins(currentChild, 0, 0);
        int decoratedRight = centerChildLeft + getDecoratedMeasuredWidth(currentChild);
        layoutDecorated(currentChild, centerChildLeft, top, decoratedRight, bottom);
        int position;
        for (position = currentPosition - 1; position >= 0; position--) {
            if (centerChildLeft <= left) {
                break;
            }
            View child = recycler.getViewForPosition(position);
            child.setSelected(false);
            // Inserting at index 0 keeps children in adapter order, which updateCurrentPosition
            // and fillSides rely on when mapping position to child index.
            addView(child, 0);
            measureChildWithMargins(child, 0, 0);
            int decoratedLeft = centerChildLeft - getDecoratedMeasuredWidth(child);
            layoutDecorated(child, decoratedLeft, top, centerChildLeft, bottom);
            centerChildLeft = decoratedLeft;
        }
        for (position = currentPosition + 1; position < state.getItemCount(); position++) {
            if (decoratedRight >= right) {
                break;
            }
            View child = recycler.getViewForPosition(position);
            child.setSelected(false);
            addView(child, getChildCount());
            measureChildWithMargins(child, 0, 0);
            int newDecoratedRight = decoratedRight + getDecoratedMeasuredWidth(child);
            layoutDecorated(child, decoratedRight, top, newDecoratedRight, bottom);
            decoratedRight = newDecoratedRight;
        }
    }

    /**
     * Extends the laid-out row by up to leftPart views before the first child and rightPart after
     * the last, stopping at position 0 or the item count. It is only called after
     * layoutAroundCenter, so the first and last children exist.
     */
    private void fillSides(int leftPart, int rightPart, RecyclerView.Recycler recycler, RecyclerView.State state, boolean isPre) {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        View leftChild = getChildAt(0);
        View rightChild = getChildAt(getChildCount() - 1);
        int leftPosition = getPosition(leftChild);
        int rightPosition = getPosition(rightChild);
        int decoratedLeft = getDecoratedLeft(leftChild);
        int decoratedRight = getDecoratedRight(rightChild);

        int position;

        position = leftPosition - 1;
        while (position >= 0 && leftPart > 0) {
            View child = recycler.getViewForPosition(position);
            child.setSelected(false);
            if (isPre) {
                addView(child, 0);
            } else {
                // In the real layout these extra views are added as disappearing views, so they
                // appear only to animate and are not kept afterwards.
                addDisappearingView(child, 0);
            }
            measureChildWithMargins(child, 0, 0);
            int newDecoratedLeft = decoratedLeft - getDecoratedMeasuredWidth(child);
            layoutDecorated(child, newDecoratedLeft, top, decoratedLeft, bottom);
            leftPart--;
            decoratedLeft = newDecoratedLeft;
            position--;
        }

        position = rightPosition + 1;
        while (position < state.getItemCount() && rightPart > 0) {
            View child = recycler.getViewForPosition(position);
            child.setSelected(false);
            if (isPre) {
                addView(child, getChildCount());
            } else {
                addDisappearingView(child, getChildCount());
            }
            measureChildWithMargins(child, 0, 0);
            int newDecoratedRight = decoratedRight + getDecoratedMeasuredWidth(child);
            layoutDecorated(child, decoratedRight, top, newDecoratedRight, bottom);
            rightPart--;
            decoratedRight = newDecoratedRight;
            position++;
        }
    }

    /**
     * Moves the selected state from the old to the new child by offsetting from the first child's
     * position, which assumes children are contiguous; null children are skipped. With
     * invokeListener set and no target scroll running, it reports a drag change while dragging,
     * otherwise a settled position, each only when it differs from that callback's last value.
     */
    private void updateCurrentPosition(int newPosition, boolean invokeListener) {
        // With no items nothing changes, not even currentPosition.
        if (getItemCount() != 0) {
            int lastPosition = currentPosition;
            currentPosition = newPosition;
            if (getChildCount() > 0) {
                int firstPosition = getPosition(getChildAt(0));
                View newChild = getChildAt(currentPosition - firstPosition);
                View lastChild = getChildAt(lastPosition - firstPosition);
                if (lastChild != null) {
                    lastChild.setSelected(false);
                }
                if (newChild != null) {
                    newChild.setSelected(true);
                }
            }
            if (invokeListener && !scrollingToTarget) {
                if (dragging) {
                    lastSettledPosition = -1;
                    if (lastDraggingPosition != currentPosition) {
                        lastDraggingPosition = currentPosition;
                        listener.onDragPositionChanged(currentPosition);
                    }
                } else {
                    lastDraggingPosition = -1;
                    if (lastSettledPosition != currentPosition) {
                        lastSettledPosition = currentPosition;
                        listener.onPositionSettled(currentPosition);
                    }
                }
            }
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        // Only recorded here; onLayoutChildren applies them during the next layout.
        this.addedStartPosition = positionStart;
        this.addedCount = itemCount;
        super.onItemsAdded(recyclerView, positionStart, itemCount);
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        this.removedStartPosition = positionStart;
        this.removedCount = itemCount;
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
    }

    @Override
    public void scrollToPosition(int position) {
        // Updates and reports the position before setting scrollingToTarget, then relayout
        // re-anchors the new current item at the old center offset and clears the flag.
        updateCurrentPosition(position, true);
        scrollingToTarget = true;
        requestLayout();
    }

    /**
     * The smooth path does nothing when no children are attached; the instant path always applies.
     */
    public void smoothOrInstantScrollTo(int position, boolean smooth) {
        if (smooth) {
            if (getChildCount() != 0) {
                updateCurrentPosition(position, true);
                scrollingToTarget = true;
                centerScroller.setTargetPosition(position);
                startSmoothScroll(centerScroller);
            }
        } else {
            scrollToPosition(position);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (getChildCount() != 0) {
            centerScroller.setTargetPosition(position);
            startSmoothScroll(centerScroller);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (RecyclerView.SCROLL_STATE_DRAGGING == state) {
            if (!dragging) {
                dragging = true;
            }
        } else if (state == RecyclerView.SCROLL_STATE_IDLE){
            if (dragging) {
                dragging = false;
            }
            // Re-reports now that dragging is false, so the settled callback fires if the position
            // differs from the last settled one; it runs before scrollingToTarget is cleared, so
            // an idle that ends a target scroll sends nothing here.
            updateCurrentPosition(currentPosition, true);
            scrollingToTarget = false;

            if (snapEnabled) {
                // Starting this scroll moves the state away from idle, and it returns to idle when
                // the snap ends.
                slowScroller.setTargetPosition(currentPosition);
                startSmoothScroll(slowScroller);
            }
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    /**
     * Returns the distance actually scrolled, which RecyclerView uses to stop at the ends; with
     * one child or none nothing scrolls.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() <= 1) {
            return 0;
        }
        int totalDelta = 0;
        int width = getWidth();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();

        View leftChild;
        View rightChild;
        View child;

        int leftPosition = getPosition(getChildAt(0));

        // Moving content right in steps: each step is capped so the first child's left edge stops
        // at the center. Width 1000, first left 100, dx -300: cap 400, step 300, the left edge is
        // now 400, so the previous item is added before it.
        if (dx < 0) {
            while (totalDelta > dx) {
                leftChild = getChildAt(0);
                int decoratedLeft = getDecoratedLeft(leftChild);

                // the first child may not move past the center
                int centerChildDelta = width / 2;
                int maxDelta = -decoratedLeft + centerChildDelta;
                maxDelta = Math.max(maxDelta, 0);

                int minDelta = Math.min(totalDelta - dx, maxDelta);

                totalDelta -= minDelta;

                offsetChildrenHorizontal(minDelta);

                // Stops at adapter position 0, or when the first child still extends past the left
                // edge and needs no neighbour.
                if (leftPosition <= 0 || decoratedLeft + minDelta <= 0) {
                    break;
                }
                child = recycler.getViewForPosition(--leftPosition);
                child.setSelected(false);
                addView(child, 0);
                measureChildWithMargins(child, 0, 0);
                decoratedLeft = getDecoratedLeft(leftChild);// re-read after the offset above
                int decoratedRight = decoratedLeft;
                decoratedLeft -= getDecoratedMeasuredWidth(child);
                layoutDecorated(child, decoratedLeft, top, decoratedRight, bottom);

            }
        } else if (dx > 0) {
            while (totalDelta < dx) {
                rightChild = getChildAt(getChildCount() - 1);
                // When the last attached child is the final item, the second-to-last one is the
                // anchor whose right edge may not pass the center.
                if(getPosition(rightChild) == getItemCount() - 1) {
                    rightChild = getChildAt(getChildCount() - 2);
                }
                int right = rightChild.getRight();
                int centerChildDelta = right - width / 2;
                // Width 1000, anchor right 800, dx 500: cap 300, so content moves left by 300 and
                // the anchor's right edge ends at 500, on the center.
                int maxDelta = Math.max(centerChildDelta, 0);

                int minDelta = Math.min(dx - totalDelta, maxDelta);
                //the anchored right child may not move past the center
                minDelta = -minDelta;
                totalDelta -= minDelta;

                offsetChildrenHorizontal(minDelta);

                // No new view is needed while the anchor still reaches the right edge.
                if (right + minDelta >= width) {
                    break;
                }
                if (state.getItemCount() <= getChildCount() + leftPosition) {
                    break;
                }
                // childCount + leftPosition is the position after the last child, assuming
                // contiguous children starting at leftPosition.
                child = recycler.getViewForPosition(getChildCount() + leftPosition);
                child.setSelected(false);
                int decoratedLeft = getDecoratedRight(getChildAt(getChildCount() - 1));
                addView(child);
                measureChildWithMargins(child, 0, 0);
                layoutDecorated(child, decoratedLeft, top, decoratedLeft + getDecoratedMeasuredWidth(child), bottom);

            }
        }
        // Recycling runs after all offsets, so the center search below only sees children that
        // stay attached.
        recycleOffscreenViews(recycler);

        if (getChildCount() > 0) {
            int viewCenter = width / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View candidate = getChildAt(i);
                int left = getDecoratedLeft(candidate);
                int right = getDecoratedRight(candidate);
                // The first child spanning the center becomes current, which reports it unless a
                // target scroll is running.
                if (left <= viewCenter && right > viewCenter) {
                    int centerChildPosition = getPosition(candidate);
                    if (currentPosition != centerChildPosition) {
                        updateCurrentPosition(centerChildPosition, true);
                    }
                    break;
                }
            }
        }


        return totalDelta;
    }

    /**
     * Keeps the range from the first to the last child that is focused or touches the view bounds
     * and recycles the rest, tail first so the lower indexes stay valid. If no child qualifies,
     * both indexes stay 0 and only child 0 is kept.
     */
    private void recycleOffscreenViews(RecyclerView.Recycler recycler) {
        int childCount = getChildCount();
        int parentLeft = 0;
        int width = getWidth();
        int height = getHeight();

        int firstChild = 0;
        int lastChild = 0;
        boolean foundFirst = false;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.hasFocus() ||
                    ((getDecoratedRight(child) >= parentLeft) &&
                            getDecoratedLeft(child) <= width &&
                            (getDecoratedBottom(child) >= 0) &&
                            getDecoratedTop(child) <= height)) {
                if (!foundFirst) {
                    foundFirst = true;
                    firstChild = i;
                }
                lastChild = i;
            }
        }
        for (int i = childCount - 1; i > lastChild; i--) {
            removeAndRecycleViewAt(i, recycler);
        }
        for (int i = firstChild - 1; i >= 0; i--) {
            removeAndRecycleViewAt(i, recycler);
        }
    }

    private class SlowSmoothScroller extends CenteringSmoothScroller {

        public SlowSmoothScroller(Context context, boolean alignCenter) {
            super(context, alignCenter);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Returns time per pixel from 1.5 per dp: at density 2, 1 dp is 2 px, giving 0.75 per
            // pixel.
            return 1.5f
                    / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
        }
    }

    /**
     * The scroll vector only gives a direction relative to the first child, and
     * calculateDxToMakeVisible computes the offset that puts the target's left edge on the anchor.
     */
    private class CenteringSmoothScroller extends LinearSmoothScroller {
        private boolean alignCenter;

        public CenteringSmoothScroller(Context context, boolean alignCenter) {
            super(context);
            this.alignCenter = alignCenter;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            if (getChildCount() == 0) {
                return null;
            }
            final int firstChildPos = TimelineLayoutManager.this.getPosition(TimelineLayoutManager.this.getChildAt(0));
            final int direction = targetPosition < firstChildPos ? -1 : 1;
            return new PointF(direction, 0);
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            int dx=0;
            if(getChildCount() == 0){
                return dx;
            }
            View leftChild = TimelineLayoutManager.this.getChildAt(0);
            View rightChild = TimelineLayoutManager.this.getChildAt(getChildCount() - 1);

            int targetPosition = getTargetPosition();
            int leftPosition = TimelineLayoutManager.this.getPosition(leftChild);
            int rightPosition = TimelineLayoutManager.this.getPosition(rightChild);

            View currentChild = TimelineLayoutManager.this.getChildAt(currentPosition - leftPosition);

            int anchor;
            if (alignCenter) {
                anchor = TimelineLayoutManager.this.getWidth() / 2;
            } else {
                anchor = TimelineLayoutManager.this.getDecoratedLeft(currentChild);
            }

            int width = TimelineLayoutManager.this.getDecoratedMeasuredWidth(leftChild);

            if (targetPosition >= leftPosition && targetPosition <= rightPosition) {
                View target = TimelineLayoutManager.this.getChildAt(targetPosition - leftPosition);
                return -(TimelineLayoutManager.this.getDecoratedLeft(target) - anchor);
            }
            if (targetPosition < leftPosition) {
                return anchor - leftChild.getLeft() + (leftPosition - targetPosition) * width;
            }
            if (targetPosition > rightPosition) {
                return -(rightChild.getLeft() - anchor) - (targetPosition - rightPosition) * width;
            }

            return dx;
        }
    }

    /**
     * onDragPositionChanged fires while dragging, and during any settling after it, each time a
     * new item becomes current; onPositionSettled fires for changes reported outside a drag, such
     * as at idle or after a layout.
     */
    public interface OnPositionChangeListener {
        void onDragPositionChanged(int position);
        void onPositionSettled(int position);
    }

}
