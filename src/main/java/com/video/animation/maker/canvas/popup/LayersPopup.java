/*
 * Hosts the layer list popup: a RecyclerView backed by LayersAdapter plus an add-layer button,
 * wired to a LayersManager supplied through bindLayers. User actions flow from row holders to
 * layerItemListener, which updates the manager; the manager then calls layersChangeListener, which
 * refreshes rows and the add button. An ItemTouchHelper drives handle-started drags that reorder
 * layers. It also handles swipes that mark a layer pending removal and hand a LayerRemovalAction
 * to the tool host, which later confirms or cancels it. bindLayers and both host listeners must be
 * set before the user acts, since swipes and renames dereference them without checks.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.R;

public class LayersPopup extends LinearLayout implements PopupContent {
	
	public static interface FocusRequestListener {
		/*
		 * Called with true when layer name editing starts and with false when it ends.
		 */
		void onFocusRequested(boolean isLayerNameEditing);
	}
	
	/**
	 * Below this many layers the add button adds freely; at or above it the host's canAddLayer
	 * decides.
	 */
	private static final int MIN_LAYERS = 3;
	
	/**
	 * Handle given to the host after a swipe: cancel restores the row, and confirm removes the
	 * layer only if it is still pending.
	 */
	public static final class LayerRemovalAction {
		private int layerId;
		private LayersPopup popup;
		
		public LayerRemovalAction(LayersPopup popup, int layerId) {
			this.layerId = layerId;
			this.popup = popup;
		}
		
		public void cancel() {
			popup.cancelRemoval(layerId);
		}
		
		public void confirm() {
			popup.confirmRemoval(layerId);
		}
	}
	
	private Context context;
	private int dividerHeight;
	private LayersManager layersManager;
	private LayersAdapter layersAdapter;
	private RecyclerView layersRecycler;
	private Bitmap discardIcon;
	private Paint backgroundPaint;
	private Rect iconRect;
	private Rect backgroundRect;
	private ToolPopupController.ToolHost toolSettingsListener;
	private FocusRequestListener focusListener;
	/**
	 * True while a drag step is handing a move to the manager, so the change callback skips its
	 * single-row refresh.
	 */
	private boolean isMoving;
	private String layerNameFormat;
	private View addLayerButton;
	
	private ItemTouchHelper touchHelper;
	
	/**
	 * Drags start only from the row handle because long-press drag is off; swipes in either
	 * horizontal direction start from anywhere on a removable row.
	 */
	private final class LayerTouchCallback extends ItemTouchHelper.Callback {
		@Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
		
		@Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }
		
		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			int dragFlags = 0, swipeFlags = 0;

            int type = viewHolder.getItemViewType();
            boolean isLayerItem = (type == LayersAdapter.ITEM_LAYER);
            int pos = viewHolder.getAdapterPosition();
            // Adapter positions can be -1 or stale during layout changes, so they are checked
            // against the layer count before the lookup.
            boolean validPos = (pos >= 0 && pos < layersManager.getLayersCount());
            if (isLayerItem && validPos) {
            	Layer layer = layersManager.getLayerByPosition(pos);
				dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				// Example: 2 layers with one pending gives 2 - 1 = 1, so canRemove refuses, and
				// the row can still be dragged but not swiped.
				swipeFlags = (layer != null && layersAdapter.canRemove(layer.id)) ?
						ItemTouchHelper.START | ItemTouchHelper.END : 0;
            }

            return makeMovementFlags(dragFlags, swipeFlags);
		}
		
		@Override
		public boolean onMove(RecyclerView recyclerView, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
			boolean moved = false;
			// Swap layers
			if (source.getItemViewType() == target.getItemViewType()) {
				// Set before the manager call so any change callback fired during the move sees
				// it.
				isMoving = true;
				// moveLayer decides whether the move is allowed; only on success is the adapter
				// notified and true returned, which lets ItemTouchHelper call onMoved.
				if (layersManager.moveLayer(source.getAdapterPosition(), target.getAdapterPosition())) {
					layersAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
					moved = true;
				}
				// A refused move gets no onMoved, so the flag is cleared here.
				isMoving = moved;
			}
			return moved;
		}
		
		@Override
		public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target,
				int toPos, int x, int y) {
			super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
			isMoving = false;
		}
		
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// Request layer removal
			final int pos = viewHolder.getAdapterPosition();
			Layer layer = layersManager.getLayerByPosition(pos);
			// The row is not removed: it rebinds into the undo panel, canRemove now excludes it,
			// and the host receives an action to finish or undo the removal.
			layersAdapter.markPendingRemoval(layer.id);
			layersAdapter.notifyItemChanged(pos);
			toolSettingsListener.onLayerRemoval(new LayerRemovalAction(LayersPopup.this, layer.id));
		}
		
		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
				float dX, float dY, int actionState, boolean isCurrentlyActive) {
			// Custom animations
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				// iconRect is created lazily on the first swipe and reused afterwards as the
				// icon bounds, sized as a square of the row height.
				Rect icon = iconRect;
				Rect bg = backgroundRect;
				int itemWidth = viewHolder.itemView.getWidth();
				int itemHeight = viewHolder.itemView.getHeight();
				// Alpha falls linearly with swipe distance, e.g. a 400 px row at dX = -100 gives 1
				// - 0.25 = 0.75, and any |dX| at or past the width gives 0.
				float factor = 1.0f - Math.min(1.0f, Math.max(0.0f, Math.abs(dX) / itemWidth));
				
				if (iconRect == null) {
					iconRect = new Rect(0, 0, itemHeight, itemHeight);
					icon = iconRect;
				}
				
				bg.set(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(),
						viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
				
				// The icon sits at the edge the swipe uncovers: the left edge for a rightward
				// swipe, otherwise right-aligned at the row width.
				if (dX > 0) {
					icon.offsetTo(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop());
				} else {
					icon.offsetTo(itemWidth - icon.width(), viewHolder.itemView.getTop());
				}
				
				c.drawRect(bg, backgroundPaint);
				c.save();
				// Scaling about the icon centre draws the discard bitmap at 70 percent of the
				// square without changing iconRect.
				c.scale(0.7f, 0.7f, icon.centerX(), icon.centerY());
				c.drawBitmap(discardIcon, null, icon, null);
				c.restore();
				
				viewHolder.itemView.setAlpha(factor);
			}

            // The super call still translates the row by dX, so the background and icon show in
            // the space it leaves.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}
	
	private class LayerItemDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(android.graphics.Rect outRect, android.view.View view,
				RecyclerView parent, RecyclerView.State state) {
			// Leaves dividerHeight pixels under every row, at the bottom only.
			outRect.set(0, 0, 0, dividerHeight);
		}
	}
	
	private LayersAdapter.LayerItemListener layerItemListener  = new LayersAdapter.LayerItemListener() {
		
		// Set only when a long press starts editing; it lets close requests, which every ordinary
		// row click sends, do nothing when no editor is open.
		private boolean editing;

		@Override
		public boolean onLayerSelected(int layerId) {
			layersManager.setActiveLayer(layerId);
			return true;
		}
		
		@Override
		public boolean onVisibilityChanged(int layerId, boolean visible) {
			layersManager.setLayerVisible(layerId, visible);
			return true;
		}
		
		@Override
		public boolean onLockChanged(int layerId, boolean locked) {
			layersManager.setLayerLocked(layerId, locked);
			return true;
		}
		
		@Override
		public void onStartDrag(LayersAdapter.LayerViewHolder holder) {
			touchHelper.startDrag(holder);
		}
		
		@Override
		public void onNameEditAction(int layerId, EditText textEditor, int action) {
			boolean hideKeyboard = false;
			// Long click - start editing name
			if (action == 0) {
				// Opening marks the layer as edited, which closes any other editor, then rebinds
				// its row into the editor and asks the host for focus.
				editing = true;
				layersAdapter.setEditingLayer(layerId);
				layersAdapter.notifyItemChanged(layersManager.getLayerNumber(layerId));
				focusListener.onFocusRequested(true);
			} 
			// Accept changes
			else if (action == 1) {
				String name = textEditor.getText().toString();
				// An empty name leaves the stored name unchanged, but the editor still closes.
				if (name != null && name.length() > 0) {
					layersManager.setLayerName(layerId, name);
				}
				layersAdapter.setEditingLayer(-1);
				layersAdapter.notifyItemChanged(layersManager.getLayerNumber(layerId));
				hideKeyboard = true;
			} 
			// Only hide editor
			else if (editing && action == 2) {
				layersAdapter.setEditingLayer(-1);
				layersAdapter.notifyItemChanged(layersManager.getLayerNumber(layerId));
				hideKeyboard = true;
				editing = false;
			}
			if (hideKeyboard) {
				// Hides the soft keyboard for this view's window and hands focus back to the host.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				focusListener.onFocusRequested(false);
			}
		}

		@Override
		public void onUndo(long layerId) {
			// Ids arrive as long in this callback but are int elsewhere, so the value is narrowed
			// back.
			cancelRemoval((int) layerId);
		}
	};
	
	private LayersManager.OnLayersManagerListener layersChangeListener = new LayersManager.OnLayersManagerListener() {
		
		@Override
		public void onPreLayerChanges(LayersManager manager) {
			// Nothing interesting here
		}

		@Override
		public void onPostLayerChanges(LayersManager manager,
				int pendingChanges) {
			boolean commitChanges = false;
			
			// Structure has changed
			if ((pendingChanges & 0xf) != 0) {
				// Any of the low four flag bits counts as a structural change, which needs a full
				// rebind.
				commitChanges = true;
			}
			
			// Active layer has changed
			if ((pendingChanges & LayersManager.FLAG_LAYER_ACTIVE_UPDATED) != 0) {
				// Update only if either of the items are NOT being moved
				if (!isMoving) {
					// While dragging, the active row is not refreshed separately; the full rebind
					// below still runs.
					layersAdapter.notifyItemChanged(manager.getActiveLayerNumber());
				}
				commitChanges = true;
			}
			
			if (commitChanges) {
				layersAdapter.notifyDataSetChanged();
			}

			// Update button state if the maximum layer count is reached
			setAddLayerButtonEnabled(manager.getLayersCount() < LayersManager.MAX_LAYERS);
		}
		
		@Override
		public void onLayerChanged(LayersManager manager, int layerIndex,
				int pendingChanges) {
			// Nothing to do
		}
	};
	
	private OnClickListener addLayerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The name is numbered one past the current count, e.g. 3 layers fills the format with
			// 4; the new layer goes directly after the active layer number.
			String layerName = String.format(layerNameFormat, layersManager.getLayersCount() + 1);
			
			// Example: with 2 layers the add is unconditional; with 3 or more it needs a host that
			// returns true from canAddLayer, and with no host nothing is added.
			if(MIN_LAYERS <= layersManager.getLayersCount()) {
				if(toolSettingsListener != null && toolSettingsListener.canAddLayer())
					layersManager.addLayer(layersManager.getActiveLayerNumber() + 1, layerName, true);
			} else
				layersManager.addLayer(layersManager.getActiveLayerNumber() + 1, layerName, true);
		}
	};

	public LayersPopup(Context context) {
		this(context, null);
	}

	public LayersPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.popup_layers, this, true);
		this.context = context;
		
		final Resources res = context.getResources();
		dividerHeight = (int) res.getDimension(R.dimen.popup_layers_divider_size);
		
		addLayerButton = findViewById(R.id.addLayerButton);
		addLayerButton.setOnClickListener(addLayerClickListener);
		
		// Initialize layers list
		RecyclerView recycler = (RecyclerView) findViewById(R.id.layers);
		recycler.setHasFixedSize(true);
		// reverseLayout true lays the list out from the bottom, so position 0 appears at the
		// bottom of the popup.
		recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
		recycler.addItemDecoration(new LayerItemDecoration());
		
		// Setup touch helper
		touchHelper = new ItemTouchHelper(new LayerTouchCallback());
		// With the touch helper attached here, drags and swipes work as soon as an adapter is set.
		touchHelper.attachToRecyclerView(recycler);
		
		layersRecycler = recycler;
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.parseColor("#313131"));
		// Decoded once and reused by every swipe frame in onChildDraw.
		discardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_discard);
		backgroundRect = new Rect();
		
		layerNameFormat = context.getString(R.string.popup_layers_item_layer);
	}
	
	@Override
	public View getContentView() {
		return this;
	}

	@Override
	public void onShown() {
		// Nothing to do
	}

	@Override
	public void onHidden() {
		// Nothing to do
	}
	
	public void setOnToolSettingsListener(ToolPopupController.ToolHost listener) {
		toolSettingsListener = listener;
	}
	
	public void setOnFocusChangeRequestListener(FocusRequestListener listener) {
		focusListener = listener;
	}
	
	/**
	 * Registers for manager changes, then calls setThumbnailAspect before setAdapter so the first
	 * rows get a bitmap width and loader options.
	 */
	public void bindLayers(FramesManager framesManager, LayersManager layersManager) {
		this.layersManager = layersManager;
		this.layersManager.addOnLayersManagerListener(layersChangeListener);
		// Setup adapter
		layersAdapter = new LayersAdapter(framesManager, this.layersManager, layerItemListener);
		// 16:9 thumbnails
		layersAdapter.setThumbnailAspect(1.7777778f);
		layersRecycler.setAdapter(layersAdapter);
	}
	
	public void setActiveFrameId(long frameId) {
		// Does nothing before bindLayers; otherwise every row rebinds so thumbnails load for the
		// new frame.
		if (layersAdapter != null) {
			layersAdapter.setActiveFrameId(frameId);
			layersAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Undoes a pending removal from either the row's undo button or the host's LayerRemovalAction,
	 * rebinding the row back to its normal or edit panel.
	 */
	private void cancelRemoval(int layerId) {
		layersAdapter.unmarkPendingRemoval(layerId);
		layersAdapter.notifyItemChanged(layersManager.getLayerNumber(layerId));
	}
	
	/**
	 * Clears the pending mark before removal so the manager's change callback rebinds without an
	 * undo row for a layer that is gone. A row whose own undo was tapped is no longer pending and
	 * stays.
	 */
	private void confirmRemoval(final int layerId) {
		if (layersAdapter.unmarkPendingRemoval(layerId)) {
			layersManager.removeLayer(layerId);
		}
	}
	
	private void setAddLayerButtonEnabled(boolean enabled) {
		addLayerButton.setClickable(enabled);
		// The disabled state blocks clicks and dims the button to half opacity.
		addLayerButton.setAlpha(enabled ? 1.0f : 0.5f);
	}
}
