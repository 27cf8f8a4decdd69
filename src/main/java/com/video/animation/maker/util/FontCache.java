/*
 * Loads typefaces from the app's fonts asset folder by file name and stores each one that loads in
 * a static table, so later requests reuse the same Typeface. getFontPreset maps numeric preset ids
 * onto those files or onto the built-in sans-serif, serif and monospace faces.
 */
package com.video.animation.maker.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	/**
	 * Ids 1 to 11 name asset fonts and 12 to 14 name system faces; any other id, or an asset that
	 * fails to load, gives null.
	 */
	public static Typeface getFontPreset(Context ctx, int fontID) {
		Typeface tf = null;
		
		switch (fontID) {
		case 1: tf = loadFont(ctx, "HelveticaNeueLTPro-Th.otf"); break;
		case 3: tf = loadFont(ctx, "HelveticaNeueLTPro-Lt.ttf"); break;
		case 2: tf = loadFont(ctx, "HelveticaNeueLTPro-LtEx.otf"); break;
		case 4: tf = loadFont(ctx, "HelveticaNeueLTPro-Ex.otf"); break;
		case 5: tf = loadFont(ctx, "HelveticaNeueLTPro-Md.ttf"); break;
		case 6: tf = loadFont(ctx, "HelveticaNeueLTPro-Bd.otf"); break;
		case 7: tf = loadFont(ctx, "HelveticaNeueLTPro-Hv.ttf"); break;
		case 8: tf = loadFont(ctx, "HelveticaNeueLTPro-UtLt.otf"); break;
		case 9: tf = loadFont(ctx, "HelveticaNeueLTPro-ThEx.otf"); break;
		case 10: tf = loadFont(ctx, "GothamRnd-Bold.otf"); break;
		case 11: tf = loadFont(ctx, "Felt-Tip-Woman.ttf"); break;
			
		case 12: tf = Typeface.SANS_SERIF;
			break;
			
		case 13: tf = Typeface.SERIF;
			break;
			
		case 14: tf = Typeface.MONOSPACE;
			break;
		}
		
		return tf;
	}
	
	/**
	 * Synchronized so that the check and the put on the shared table happen as one step. A failed
	 * load is not cached, so it is tried again on the next call and returns null until it
	 * succeeds.
	 */
	public static synchronized Typeface loadFont(Context c, String basename) {
		Typeface tf = null;
		if (basename == null) return null;
		if (!cache.containsKey(basename)) {
			try {
				tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + basename);
				if (tf != null) cache.put(basename, tf);
			}catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		return cache.get(basename);
	}
}
