/*
 * Product-dependent hooks: an empty startup callback, and the store page URL for this package.
 */
package com.brivitor.stickerpackstg.flavors;

import android.app.Activity;
import android.content.Context;

import com.brivitor.stickerpackstg.R;

/**
 * Продукт-зависимые методы
 */
public class Flavors
{
	
	/**
	 * Вызываем при старте приложения
	 * @param activity Текущий контекст
	 */
	public static void onStartup (Activity activity)
	{

	}
	
	static public String getStoreUrl (Context context)
	{
		// The install_source string resource picks the store. "amazon" gives the Amazon page and
		// any other value gives Google Play.
		if ( context.getString(R.string.install_source).equals ("amazon"))
			return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
		else
			return "https://play.google.com/store/apps/details?id=" + context.getPackageName ();
	}
}
