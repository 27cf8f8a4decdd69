/*
 * Feeds a RecyclerView of layer rows from a LayersManager, one row per layer in manager order,
 * with the layer id as the stable item id. Each row holder switches among three panels (the normal
 * row, a name editor and an undo panel), chosen at bind time from the adapter's pending-removal
 * list and edited layer id. Holders turn clicks, long presses and handle touches into
 * LayerItemListener calls. The listener owner updates the manager and then tells the adapter which
 * rows to rebind. setThumbnailAspect must run before rows are created, since it sets both the
 * thumbnail bitmap width and the image loader options used when binding.
 */
package com.video.animation.maker.canvas.popup;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.R;
import com.video.animation.maker.project.FrameImageLoader;

import java.util.ArrayList;

public class LayersAdapter extends RecyclerView.Adapter<LayersAdapter.LayerViewHolder> {
	
	/**
	 * Callbacks from a row to its owner; the boolean methods return whether the change was
	 * accepted, and the row only flips its button state on true.
	 */
	public interface LayerItemListener {
		/*
		 * Called when layer item is selected by a user.
		 */
		boolean onLayerSelected(int layerId);
		/*
		 * Called when user tapped the "Visible" button.
		 */
		boolean onVisibilityChanged(int layerId, boolean visible);
		/*
		 * Called when user tapped "Lock" button.
		 */
		boolean onLockChanged(int layerId, boolean locked);
		/*
		 * Called on layer name editing actions: 0 starts editing, 1 accepts the name, 2 closes the editor.
		 */
		void onNameEditAction(int layerId, EditText textEditor, int state);
		/*
		 * Called when user taps the undo button of a layer pending removal.
		 */
		void onUndo(long layerId);
		/*
		 * Called when user is about to initiate drag action.
		 */
		void onStartDrag(LayerViewHolder holder);
	}
	
	/**
	 * One list row; layerId is reassigned on every bind, so listener calls carry the layer
	 * currently shown in this recycled view.
	 */
	public static class LayerViewHolder extends RecyclerView.ViewHolder implements 
			View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
		
		public int layerId;
		public ImageView thumbnailView;
		public Bitmap thumbnail;
		public TextView nameView;
		public EditText nameEdit;
		public ImageView handleView;
		public ImageButton visibilityButton;
		public ImageButton lockButton;
		public ImageButton acceptButton;
		public LinearLayout mainContainer;
		public LinearLayout editNameContainer;
		public LinearLayout undoContainer;
		public ImageButton backButton;
		public Button undoButton;
		
		private LayerItemListener listener;
		
		public LayerViewHolder(View itemView, LayerItemListener listener) {
			super(itemView);
			this.listener = listener;
		}
		
		/**
		 * The three panels are mutually exclusive; unlike the other two show methods, this one
		 * resets visibility without checking the current state.
		 */
		public void showNormalState() {
			editNameContainer.setVisibility(View.GONE);
			undoContainer.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
		}
		
		public void showUndoState() {
			if (undoContainer != null && undoContainer.getVisibility() != View.VISIBLE) {
				editNameContainer.setVisibility(View.GONE);
				mainContainer.setVisibility(View.GONE);
				undoContainer.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Focus is requested again even when the editor is already visible, so a rebind of the
		 * edited row asks for the cursor in the name field each time.
		 */
		public void showEditState() {
			if (editNameContainer != null && editNameContainer.getVisibility() != View.VISIBLE) {
				mainContainer.setVisibility(View.GONE);
				undoContainer.setVisibility(View.GONE);
				editNameContainer.setVisibility(View.VISIBLE);
			}
			if (nameEdit != null) {
				nameEdit.requestFocus();
			}
		}
		
		@Override
		public void onClick(View v) {
			// Reset editing
			if (v.getId() != R.id.btn_accept) {
				// Every click except accept first sends the close action, so tapping the row,
				// visibility, lock or undo while a name is being edited closes the editor; the
				// back button sends it a second time below.
				listener.onNameEditAction(layerId, nameEdit, 2);
			}
			
			// Call active click listener
			if (getItemViewType() != LayersAdapter.ITEM_ADD_LAYER) {
				// Button ids route to their own callbacks; any other view (the row itself) selects
				// the layer only when the normal panel shows, so taps on the editor or undo panel
				// do not change the active layer.
				switch (v.getId()) {
				case R.id.btn_back:
					listener.onNameEditAction(layerId, nameEdit, 2);
					break;
				case R.id.btn_accept:
					listener.onNameEditAction(layerId, nameEdit, 1);
					break;
				case R.id.btn_undo:
					listener.onUndo(layerId);
					break;
				case R.id.btn_visibility: {
					final boolean selected = v.isSelected();
					// The selected state mirrors the flag, e.g. a visible layer's button is
					// selected, so a tap requests false and the button is deselected only if the
					// listener returns true.
					if (listener.onVisibilityChanged(layerId, !selected)) {
						visibilityButton.setSelected(!selected);
					}
					break;
				}
				case R.id.btn_lock: {
					final boolean selected = v.isSelected();
					if (listener.onLockChanged(layerId, !selected)) {
						lockButton.setSelected(!selected);
					}
					break;
				}
				default:
					if (mainContainer.getVisibility() == View.VISIBLE) {
						listener.onLayerSelected(layerId);
					}
					break;
				}
			}
		}
		
		@Override
		public boolean onLongClick(View v) {
			// A long press on the row opens the name editor only from the normal panel; on the
			// drag handle it is consumed without action. Returning true stops Android from also
			// firing a click when the finger lifts.
			if (mainContainer != null && mainContainer.getVisibility() == View.VISIBLE) {
				if (v.getId() != R.id.iv_handle) {
					listener.onNameEditAction(layerId, nameEdit, 0);
				}
			}
			return true;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Pressing the drag handle starts a drag at once through the listener; returning false
			// lets the handle's own long-click handling still run.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				listener.onStartDrag(LayerViewHolder.this);
			}
			return false;
		}
	}
	
	/**
	 * View type constants; getItemViewType returns ITEM_LAYER for every position.
	 */
	public static final int ITEM_ADD_LAYER = 100;
	public static final int ITEM_LAYER = 101;
	
	private LayersManager layersManager;
	private FramesManager framesManager;
	private float thumbnailAspect;
	private long activeFrameId;
	/**
	 * Ids of layers swiped away and awaiting confirm or undo; their rows stay in the list and bind
	 * to the undo panel.
	 */
	private ArrayList<Long> pendingRemovals;
	private DisplayImageOptions thumbnailOptions;
	private LayerItemListener listener;
	/**
	 * Id of the layer whose name editor is open, or -1 for none.
	 */
	private int editingLayerId = -1;
	
	/*
	 * Creates new LayersAdapter.
	 */
	public LayersAdapter(FramesManager framesManager, LayersManager layersManager, LayerItemListener listener) {
		super();
		// Set defaults
		this.framesManager = framesManager;
		this.layersManager = layersManager;
		this.listener = listener;
		pendingRemovals = new ArrayList<Long>();
		thumbnailOptions = null;
		// Layer ids serve as stable item ids
		setHasStableIds(true);
	}
	
	/**
	 * Both values feed row creation and binding: the aspect sets the thumbnail bitmap width, and
	 * the options pass the frames manager and aspect to the frame image loader, with memory-only
	 * caching.
	 */
	public void setThumbnailAspect(float aspect) {
		thumbnailAspect = aspect;
		thumbnailOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.resetViewBeforeLoading(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
				.extraForDownloader(FrameImageLoader.LoaderParams.create(framesManager, aspect))
				.build();
	}
	
	/**
	 * Thumbnails are requested per frame and layer, so rows must be rebound after this changes for
	 * new images to load.
	 */
	public void setActiveFrameId(long frameId) {
		activeFrameId = frameId;
	}
	

	/*
	 * Marks item with given layerId as pending removal.
	 */
	public void markPendingRemoval(long layerId) {
		pendingRemovals.add(layerId);
	}

	/*
	 * Unmarks item with given layerId as pending removal.
	 */
	public boolean unmarkPendingRemoval(long layerId) {
		// The long argument boxes to Long, so this is List.remove(Object), removing one occurrence
		// and returning whether the id was present.
		return pendingRemovals.remove(layerId);
	}
	
	/*
	 * Marks item with given layerId as being edited. 
	 */
	public void setEditingLayer(int layerId) {
		// Switching directly from one edited layer to another rebinds the old row so it drops its
		// editor; the caller still has to notify the new row's position.
		if (editingLayerId > 0 && editingLayerId != layerId) {
			int prevId = editingLayerId;
			editingLayerId = -1;
			notifyItemChanged(layersManager.getLayerNumber(prevId));
		}
		editingLayerId = layerId;
	}
	
	/*
	 * Returns true if layer can be removed: it is neither pending removal nor
	 * being edited, and at least one other layer remains.
	 */
	public boolean canRemove(long layerId) {
		// Example: with 3 layers and 1 pending, 3 - 1 = 2 > 1, so another layer may still be
		// swiped; with 2 already pending the remainder is 1 and removal is refused.
		return !pendingRemovals.contains(layerId) && layerId != editingLayerId 
				&& layersManager.getLayersCount() - pendingRemovals.size() > 1;
	}
	
	@Override
	public void onBindViewHolder(LayerViewHolder holder, int position) {
		bindItemHolder(holder, position);
	}
	
	@Override
	public int getItemCount() {
		return layersManager.getLayersCount();
	}
	
	@Override
	public long getItemId(int position) {
		// Adapter positions map straight to manager positions, so adapter position and layer
		// number are the same index.
		return layersManager.getLayerId(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		return ITEM_LAYER;
	}
	
	@Override
	public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}
	
	public LayerViewHolder createItemHolder(ViewGroup parent, int viewType) {
		LayerViewHolder holder = null;
		
		// Add-layer rows only get a click listener and leave the other holder fields null; onClick
		// skips its id switch for this type.
		if (viewType == ITEM_ADD_LAYER) {
			FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_layer, parent, false);
			holder = new LayerViewHolder(view, listener);
			holder.itemView.setOnClickListener(holder);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_layer, parent, false);
			holder = new LayerViewHolder(view, listener);
			// Width follows the aspect, e.g. a parent 90 px high with aspect 1.7777778 gives a 160
			// x 90 bitmap; the parent must already be measured with a positive height, as
			// Bitmap.createBitmap rejects zero sizes.
			if (holder.thumbnail == null) {
				final int h = parent.getMeasuredHeight(); 
				holder.thumbnail = Bitmap.createBitmap((int)(h*thumbnailAspect), h, Bitmap.Config.ARGB_8888);
			}

			holder.mainContainer = (LinearLayout)view.findViewById(R.id.main_container);
			holder.editNameContainer = (LinearLayout)view.findViewById(R.id.edit_name_container);
			holder.undoContainer = (LinearLayout)view.findViewById(R.id.undo_container);
			holder.nameView = (TextView)view.findViewById(R.id.tv_name);
			holder.handleView = (ImageView)view.findViewById(R.id.iv_handle);
			holder.thumbnailView = (ImageView)view.findViewById(R.id.iv_thumbnail);
			holder.nameEdit = (EditText)view.findViewById(R.id.et_name);
			holder.visibilityButton = (ImageButton)view.findViewById(R.id.btn_visibility);
			holder.lockButton = (ImageButton)view.findViewById(R.id.btn_lock);
			holder.acceptButton = (ImageButton)view.findViewById(R.id.btn_accept);
			holder.backButton = (ImageButton)view.findViewById(R.id.btn_back);
			holder.undoButton = (Button)view.findViewById(R.id.btn_undo);
			
			// The holder itself is the listener for every control; onClick tells them apart by
			// view id.
			holder.itemView.setOnClickListener(holder);
			holder.itemView.setOnLongClickListener(holder);
			
			holder.visibilityButton.setOnClickListener(holder);
			holder.lockButton.setOnClickListener(holder);
			holder.handleView.setOnLongClickListener(holder);
			// The handle gets both listeners: touch starts the drag, and a long press is absorbed
			// without opening the editor.
			holder.handleView.setOnTouchListener(holder);
			holder.acceptButton.setOnClickListener(holder);
			holder.backButton.setOnClickListener(holder);
			holder.undoButton.setOnClickListener(holder);
		}
		
		return holder;
	}

	public void bindItemHolder(LayerViewHolder holder, int position) {
		if (getItemViewType(position) == ITEM_LAYER) {
			final Layer layer = layersManager.getLayerByPosition(position);
			holder.layerId = layer.id;
			
			// Panel priority: pending removal wins over editing, which wins over normal; only the
			// normal panel shows the active-layer highlight.
			if (pendingRemovals.contains((long) layer.id)) {
				holder.itemView.setSelected(false);
				holder.showUndoState();
			} else if (editingLayerId == layer.id) {
				holder.itemView.setSelected(false);
				holder.showEditState();
			} else {
				holder.itemView.setSelected(layersManager.getActiveLayerId() == layer.id);
				holder.showNormalState();
			}
						
			holder.nameView.setText(layer.name);
			// The edit field is reloaded from the stored name on every bind, so text typed but not
			// accepted is lost when the row rebinds.
			holder.nameEdit.setText("");
			holder.nameEdit.append(layer.name);
			holder.visibilityButton.setSelected(layer.visible);
			holder.lockButton.setSelected(layer.locked);
			
			// The URI joins the current frame id and the layer id; thumbnailOptions is null until
			// setThumbnailAspect runs.
			ImageLoader.getInstance().displayImage(FrameImageLoader.buildLayerUri(activeFrameId, layer.id, true), 
					holder.thumbnailView, thumbnailOptions);
		}
	}
}
