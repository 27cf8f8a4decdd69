/*
 * Presents three buttons that pick the overlay type of a DrawTool taken from a ToolManager, using
 * type 1 for line, 2 for circle and 3 for square. Clicks and the initial sync both go through
 * setActiveRulerType. It moves the selected state from the old button to the new one and writes
 * the type to the tool. setToolManager must be called before any button is clicked, since the tool
 * is dereferenced without a check.
 */
package com.video.animation.maker.canvas.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ToolManager;
import com.video.animation.maker.canvas.tool.DrawTool;

public class RulerPopup extends LinearLayout implements PopupContent {
	
	private ImageButton[] rulerButtons;
	private int activeRulerType;
	private DrawTool rulerTool;
	
	private View.OnClickListener rulerTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.rulerTypeLine) {
				setActiveRulerType(1);
			} else if (id == R.id.rulerTypeCircle) {
				setActiveRulerType(2);
			} else if (id == R.id.rulerTypeSquare) {
				setActiveRulerType(3);
			}
		}
	};

	public RulerPopup(Context context) {
		this(context, null);
	}
	
	public RulerPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// -1 matches no button, so the first sync from setToolManager differs unless the tool
		// reports -1, and deselecting the old type is then a no-op.
		activeRulerType = -1;
		LayoutInflater.from(context).inflate(R.layout.popup_ruler, this, true);
		// Initialize ruler buttons
		rulerButtons = new ImageButton[3];
		rulerButtons[0] = (ImageButton) findViewById(R.id.rulerTypeLine);
		rulerButtons[0].setOnClickListener(rulerTypeClickListener);
		rulerButtons[1] = (ImageButton) findViewById(R.id.rulerTypeCircle);
		rulerButtons[1].setOnClickListener(rulerTypeClickListener);
		rulerButtons[2] = (ImageButton) findViewById(R.id.rulerTypeSquare);
		rulerButtons[2].setOnClickListener(rulerTypeClickListener);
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
	
	public void setToolManager(ToolManager manager) {
		// Ruler tool
		rulerTool = (DrawTool)manager.getTool(9);
		setActiveRulerType(rulerTool.getOverlayType());
	}
	
	private void setActiveRulerType(int rulerType) {
		// Clicking the already active type does nothing; a change also writes the type back to the
		// tool.
		if (activeRulerType != rulerType) {
			setButtonSelected(activeRulerType, false);
			setButtonSelected(rulerType, true);
			rulerTool.setOverlayType(rulerType);
			activeRulerType = rulerType;
		}
	}
	
	private void setButtonSelected(final int rulerType, boolean selected) {
		// Types outside 1 to 3 match no case and leave every button unchanged.
		switch (rulerType) {
			case 1:
				rulerButtons[0].setSelected(selected);
				break;
			case 2:
				rulerButtons[1].setSelected(selected);
				break;
			case 3:
				rulerButtons[2].setSelected(selected);
				break;
		}
	}
}
