/*
 * Shows the rows of a frame cursor as a RecyclerView list of numbered thumbnails, with
 * multi-selection and a drag-to-move mode. Selection lives in selectedIds, keyed by cursor row
 * with the frame id from column 0 as value, and swapCursor re-keys it by matching ids in the new
 * cursor. In collapsed mode the selected rows fold into one slot, and toCursorPosition maps each
 * adapter slot back to a cursor row using the origin, target and moved row set by beginMove and
 * setMoveTarget. Holders send clicks back here, where selection mode toggles the selection, and
 * then on to the SelectionListener.
 */
package com.video.animation.maker.widget.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravetro.fclib.io.FramesManager;
import com.video.animation.maker.R;
import com.video.animation.maker.project.FrameImageLoader;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {
    private FramesManager framesManager;
    private SelectionListener listener;
    /**
     * SparseArray keeps its keys sorted, so keyAt(0) is the lowest selected row and the last key
     * is the highest.
     */
    private final SparseArray<Long> selectedIds;
    private Cursor cursor;
    private DisplayImageOptions imageOptions;
    /**
     * Tracks selectedIds.size(); every method here that changes the selection updates it
     * alongside, and getItemCount and getLastSelected read it.
     */
    private int selectedCount;
    private boolean selectionMode;
    /**
     * moveOrigin is the slot the dragged block starts from, moveTarget the slot it hovers over,
     * and movedPosition the cursor row drawn at the target; all start at 0.
     */
    private int moveOrigin;
    private int moveTarget;
    /**
     * Changes both the item count and the slot-to-row mapping; setCollapsed does not notify, so
     * the caller must refresh the list.
     */
    private boolean collapsed;
    private int movedPosition;
    /**
     * Passed into every thumbnail URI; null until setLayerIds is called.
     */
    private int[] layerIds;

    public FrameAdapter(FramesManager framesManager, SelectionListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
        selectedIds = new SparseArray<Long>();
        imageOptions = null;
        selectionMode = false;
        layerIds = null;

        // getItemId supplies the frame id from column 0, so holders can be matched to frames
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    public void setThumbScale(float scale) {
        // Until this is called imageOptions stays null and bindHolder passes null options to the
        // image loader; the options cache in memory only and stretch to the view.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).resetViewBeforeLoading(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .extraForDownloader(FrameImageLoader.LoaderParams.create(framesManager, scale)).build();
    }

    public void setLayerIds(int[] layerIds) {
        this.layerIds = layerIds;
    }

    /**
     * Does nothing when the mode is unchanged, and leaves the selection intact; updateData false
     * lets the caller refresh later.
     */
    public void setSelectionMode(boolean selectionMode, boolean updateData) {
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            if (updateData) {
                notifyDataSetChanged();
            }
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * The stored value comes from getItemId, which maps the position first in collapsed mode, while
     * the key is the raw position passed in.
     */
    public void toggleSelection(int position, boolean sync) {
        if (selectedIds.get(position) == null) {
            selectedCount += 1;
            selectedIds.append(position, getItemId(position));
        } else {
            selectedCount -= 1;
            selectedIds.delete(position);
        }
        if (sync) {
            notifyItemChanged(position);
        }
    }

    public boolean isSelected(int position) {
        return selectedIds.get(position) != null;
    }

    public void selectAll(boolean sync) {
        selectedIds.clear();

        // Rebuilds from the cursor so each key is a row and each value its id; a null or empty
        // cursor leaves the selection empty with a count of 0.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                selectedIds.append(cursor.getPosition(), cursor.getLong(0));
            } while (cursor.moveToNext());
        }

        selectedCount = selectedIds.size();

        if (sync) {
            notifyDataSetChanged();
        }
    }

    public int getFirstSelected() {
        return selectedCount > 0 ? selectedIds.keyAt(0) : -1;
    }

    public int getLastSelected() {
        // Uses the count as the index of the last key, which holds only while selectedCount equals
        // selectedIds.size().
        return selectedCount > 0 ? selectedIds.keyAt(selectedCount - 1) : -1;
    }

    public void clearSelection(boolean sync) {
        selectedCount = 0;
        selectedIds.clear();

        if (sync) {
            notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * The array is handed out as is, so edits made through it bypass selectedCount.
     */
    public SparseArray<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Same toggle as toggleSelection but uses the id the holder already has and never notifies;
     * the holder updates its own view.
     */
    private void toggleSelectedId(int position, long frameId) {
        if (selectedIds.get(position) == null) {
            selectedCount += 1;
            selectedIds.append(position, frameId);
        } else {
            selectedCount -= 1;
            selectedIds.delete(position);
        }
    }

    /**
     * Returns the replaced cursor for the caller to close, or null when the same cursor is passed
     * again, in which case nothing changes.
     */
    public Cursor swapCursor(Cursor newCursor, boolean sync) {
        final Cursor oldCursor;

        if (newCursor == this.cursor) {
            oldCursor = null;
        } else {
            oldCursor = this.cursor;
            this.cursor = newCursor;

            if (selectedIds.size() > 0) {
                // The clone keeps the old ids because selectedIds is cleared before the new cursor
                // is walked.
                final SparseArray<Long> copy = selectedIds.clone();
                int copySize = copy.size();

                final SparseArray<Long> ids = selectedIds;
                ids.clear();

                // Each row whose id was selected before is recorded under its new row. Example: id
                // 42 selected at row 3 but now at row 1 becomes key 1; ids absent from the new
                // cursor drop out.
                if (newCursor != null && newCursor.moveToFirst()) {
                    do {
                        final long id = newCursor.getLong(0);
                        for (int i = 0; i < copySize; ++i) {
                            if (copy.valueAt(i).longValue() == id) {
                                // Removing the match shrinks the search for later rows, and the
                                // loop condition stops the walk once every old id is found.
                                copy.removeAt(i);
                                copySize = copy.size();
                                ids.append(newCursor.getPosition(), id);
                                break;
                            }
                        }
                    } while (newCursor.moveToNext() && copySize > 0);
                }

                selectedCount = ids.size();
            }

            if (sync) {
                notifyDataSetChanged();
            }
        }

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            if (collapsed) {
                // In collapsed mode the selected frames collapse into one slot. With 10 rows and 3
                // selected, 8 items are shown.
                return cursor.getCount() - selectedCount + 1;
            }
            return cursor.getCount();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the same mapping as bindHolder so the id matches the frame shown; returns 0 when
        // the row can't be reached.
        if (collapsed) {
            position = toCursorPosition(position);
        }

        final Cursor cursor = this.cursor;
        return cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Starts a drag: origin and target both begin at originalPosition, and selectedPosition is the
     * cursor row shown at the target slot.
     */
    public void beginMove(int originalPosition, int selectedPosition) {
        movedPosition = selectedPosition;
        moveTarget = moveOrigin = originalPosition;
    }

    /**
     * No refresh here; the new target takes effect when slots are next bound.
     */
    public void setMoveTarget(int targetPosition) {
        moveTarget = targetPosition;
    }

    // Maps an adapter position to its cursor row, skipping selected frames and the move origin slot.
    public int toCursorPosition(int position) {
        if (position == moveTarget) {
            return movedPosition;
        }

        // Items between origin and target shift one step toward the origin to make room. Example:
        // with target 2 and origin 5, positions 3 to 5 read as 2 to 4.
        final int moveDiff = moveOrigin - moveTarget;

        if (moveDiff > 0) {
            if (position > moveTarget && position <= moveOrigin) {
                position -= 1;
            }
        } else if (moveDiff < 0) {
            if (position >= moveOrigin && position < moveTarget) {
                position += 1;
            }
        }

        // Counts only unselected rows and skips past moveOrigin, so that slot stays reserved for
        // the moved block. If no row matches, the position is returned unchanged.
        int pos = -1;
        // Example: 6 rows, rows 1 and 2 selected, origin and target 1. Row 0 gives 0, rows 1 and 2
        // add nothing, row 3 gives 1 which is bumped to 2, rows 4 and 5 give 3 and 4; with slot 1
        // holding the moved row this covers all 5 items.
        for (int i = 0; i < cursor.getCount(); ++i) {
            if (selectedIds.get(i) == null) {
                pos += 1;
            }
            if (pos == moveOrigin) {
                pos += 1;
            }
            if (pos == position) {
                return i;
            }
        }

        return position;
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        bindHolder(holder, position);
    }

    public FrameHolder createHolder(ViewGroup parent, int viewType) {
        final View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_frame, parent, false);
        // The holder keeps this adapter so its clicks can toggle the selection directly.
        return new FrameHolder(this, layout, listener);
    }

    public void bindHolder(FrameHolder holder, int position) {
        final Cursor cursor = this.cursor;

        if (collapsed) {
            // After mapping, holder.position and the number label refer to the cursor row, not the
            // adapter slot.
            position = toCursorPosition(position);
        }

        if (cursor.moveToPosition(position)) {
            holder.position = position;
            holder.itemId = cursor.getLong(0);
            // The label is the 1-based row number.
            holder.numberText.setText("" + (position+1));

            // Outside selection mode the selection is kept but not drawn.
            if (selectionMode) {
                holder.setChecked(selectedIds.get(position) != null);
            } else {
                holder.setChecked(false);
            }

            ImageLoader.getInstance().displayImage(FrameImageLoader.buildLayersUri(holder.itemId, layerIds, true), holder.thumbView, imageOptions);
        } else {
            // A row that can't be reached is treated as a hard error rather than skipped.
            throw new IllegalAccessError("Invalid position=" + position + " size=" + cursor.getCount());
        }
    }

    public interface SelectionListener {
        public void onItemSelected(int position, long frameId, boolean selected);
        public void onItemClick(int position, long frameId);
        public boolean onItemLongClick(int position, long frameId, FrameHolder holder);
    }

    /**
     * Keeps the row and frame id from its last bind, which the click handlers report.
     */
    public static final class FrameHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private FrameAdapter owner;
        private SelectionListener listener;
        public int position;
        public long itemId;
        public View frameView;
        public TextView numberText;
        public ImageView thumbView;

        public FrameHolder(
                FrameAdapter frameAdapter,
                View frameView,
                SelectionListener listener) {
            super(frameView);

            owner = frameAdapter;
            this.frameView = frameView;
            frameView.setOnClickListener(this);
            frameView.setOnLongClickListener(this);

            numberText = (TextView) frameView.findViewById(R.id.text);
            thumbView = (ImageView) frameView.findViewById(R.id.image);
            this.listener = listener;
        }

        public void setChecked(boolean selected) {
            frameView.setSelected(selected);
        }

        @Override
        public void onClick(View view) {
            // In selection mode the toggle uses the bound row and id, then the new state is read
            // back for both the view and the listener.
            if (owner.isSelectionMode()) {
                owner.toggleSelectedId(position, itemId);
                view.setSelected(owner.isSelected(position));
                listener.onItemSelected(position, itemId, view.isSelected());
            } else {
                listener.onItemClick(position, itemId);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The listener's result decides whether the long click is consumed.
            return listener.onItemLongClick(position, itemId, this);
        }
    }
}
