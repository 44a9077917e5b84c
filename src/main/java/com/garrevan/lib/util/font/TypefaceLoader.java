package com.garrevan.lib.util.font;

import android.content.Context;
import android.graphics.Typeface;

import com.garrevan.lib.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and caches typefaces from the assets (assets/fonts/<name>, the name with its extension).
 * The first font loaded becomes the app's default typeface.
 */
public class TypefaceLoader {
	private static final String TAG = TypefaceLoader.class.getSimpleName();
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();
	private static Typeface defaultTypeface;

	/**
	 * @return the app's font, or null while none has been loaded
	 */
	public static Typeface getDefaultTypeface() {
		return defaultTypeface;
	}

	/**
	 * @return the font, or null when assets/fonts has no such file
	 */
	public static synchronized Typeface getTypeface(Context context, String name) {
		Typeface typeface = cache.get(name);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
			} catch (RuntimeException e) {
				Log.e(TAG, "字体加载失败: " + name);
				return null;
			}
			cache.put(name, typeface);
			if (defaultTypeface == null) {
				defaultTypeface = typeface;
			}
		}
		return typeface;
	}
}
