/*
 * Shows toasts through one shared static Toast built with the application context, so a new
 * message cancels and replaces the one on screen instead of queuing behind it. The Toast is
 * created on first use; later calls only change its text and duration.
 */
package com.video.animation.maker.util;

import android.widget.Toast;

import com.video.animation.maker.App;

public class ToastUtils {
	private static Toast toast;

    public static void show(int resId) {
    	showToast(resId, Toast.LENGTH_SHORT);
    }

    public static void showLong(int resId) {
    	showToast(resId, Toast.LENGTH_LONG);
    }
    
    /**
     * Plain text always uses the long duration.
     */
    public static void showText(String text) {
    	showToastText(text, Toast.LENGTH_LONG);
    }

    public static void cancel() {
        if (toast != null) {
        	toast.cancel();
       }
    }

    private static void showToast(int resId, int length) {
    	if (toast != null) {
        	toast.cancel();
        	toast.setText(resId);
        	toast.setDuration(length);
        } else {
        	toast = Toast.makeText(App.getAppContext(), resId, length);
        }

        toast.show();
    }

    private static void showToastText(String text, int length) {
    	if (toast != null) {
        	toast.cancel();
        	toast.setText(text);
        	toast.setDuration(length);
        } else {
        	toast = Toast.makeText(App.getAppContext(), text, length);
        }

        toast.show();
    }
}
