package com.video.animation.maker.canvas.popup;

import android.view.View;

/**
 * Content that can be placed inside a tool popup window.
 */
public interface PopupContent {

	/**
	 * Should return the view to show in a popup window.
	 * @return View to show in popup window
	 */
	View getContentView();

	/**
	 * Called when popup content is shown
	 */
	void onShown();

	/**
	 * Called when content is hidden
	 */
	void onHidden();
}
