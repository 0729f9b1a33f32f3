/*
 * Holds one category's name, English and Russian titles, tag and icon (resource id or source
 * string), and returns the title that matches the app's language flag.
 */
package com.brivitor.stickerpackstg.entity;

import com.brivitor.stickerpackstg.MainActivity;

public class Category
{
	public String mName;
	public String mTitle;
	public String mTitleRu;
	public String tag;
	public int iconRes  = 0;
	
	public String iconSrc = null;
	
	public Category ()
	{
		
	}
	
	public Category(String name,String title,String titleRu,String tag,int iconRes)
	{
		mName = name;
		mTitle = title;
		mTitleRu = titleRu;
		this.tag = tag;
		this.iconRes = iconRes;
	}
	
	public String getTitle()
	{
		// When the flag is false the Russian title is returned; with the no-arg constructor both
		// titles stay null until they are set.
		if ( MainActivity.mLangEN )
			return mTitle;
		else
			return mTitleRu;
	}
}
