/*
 * Loads a light Roboto typeface from app assets into a shared static field, using the platform
 * default if loading throws.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

	public static Typeface mFontRobotoLight;
	
	public static void initializeFonts(Context context)
	{
		try {
			mFontRobotoLight = Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf");
		} catch (Exception e) {
			mFontRobotoLight = Typeface.DEFAULT;
		}
	}
	
}
