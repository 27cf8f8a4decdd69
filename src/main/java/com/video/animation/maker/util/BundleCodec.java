/*
 * Converts a Bundle of String, int, float and boolean values to and from text entries of the form
 * key=value:type;, where the type is one letter s, i, f or b. Values of other types are dropped
 * when encoding.
 */
package com.video.animation.maker.util;

import android.os.Bundle;

import java.util.StringTokenizer;

public class BundleCodec {
	/**
	 * Splits on any of =, : and ; and reads the tokens three at a time as key, value and type, so
	 * keys and values must not contain those characters. An unknown type letter is skipped; e.g.
	 * "n=3:i;t=x:s;" yields int n=3 and string t=x.
	 */
	public static Bundle decodeBundle(String decoded) {
		Bundle bundle = new Bundle();
		StringTokenizer tokenizer = null;

		tokenizer = new StringTokenizer(decoded, "=:;");
		while (tokenizer.hasMoreElements()) {
			String key = (String)tokenizer.nextElement();
			String value = (String)tokenizer.nextElement();
			String type = (String)tokenizer.nextElement();
			
			if ("i".equals(type)) {
				bundle.putInt(key, Integer.parseInt(value));
			} else if ("f".equals(type)) {
				bundle.putFloat(key, Float.parseFloat(value));
			} else if ("s".equals(type)) {
				bundle.putString(key, value);
			} else if ("b".equals(type)) {
				bundle.putBoolean(key, Boolean.parseBoolean(value));
			}
		}

		return bundle;
	}
	
	public static String encodeBundle(Bundle b) {
		StringBuilder sb = new StringBuilder();
		
		for (String key : b.keySet()) {
			Object value = b.get(key);
			if (value instanceof String) sb.append(key + "=" + value + ":s;");
			else if (value instanceof Integer) sb.append(key + "=" + value + ":i;");
			else if (value instanceof Float) sb.append(key + "=" + value + ":f;");
			else if (value instanceof Boolean) sb.append(key + "=" + value + ":b;");
		}
		return sb.toString();
	}
}
