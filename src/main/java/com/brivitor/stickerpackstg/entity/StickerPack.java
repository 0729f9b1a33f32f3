/*
 * Holds one sticker pack's source fields, state flags and display text. setText derives a full and
 * a short display version from the raw HTML, and getDate formats the timestamp once.
 */
package com.brivitor.stickerpackstg.entity;

import android.text.Html;

import com.brivitor.stickerpackstg.utils.Utils;

/**
 * Sticker pack data
 */
public class StickerPack
{
    public static int TYPE_TLGRM_DOT_RU = 1;
    public static int TYPE_VK = 0;

    public int type = TYPE_VK;
    public long date = 0;
    public String uniq_id;
    public String image_url;
    public String sticker_url;
    public boolean isInstalled = false;
    public CharSequence mPrintShort;
    public CharSequence mPrintText;
    String parsedDate = null;
    public boolean isPinned = false;
    public boolean showForce = false;
    public boolean isFav;
    
    /**
     * The string is cached after the first call, so date should be set first; later changes to
     * date are not picked up.
     */
    public String getDate()
    {
	if ( parsedDate == null)
	    parsedDate = Utils.TimestampToDate (this.date);

	return parsedDate;
    }

    private String text;

    public void setText (String text)
    {
	// Newlines become <br /> first, because Html.fromHtml would otherwise fold them into spaces.
	this.text = Html.fromHtml( text.replaceAll("(\r\n|\n)", "<br />")).toString();
	// Promotional tags are stripped before link parsing so they never become clickable. These are
	// regex replacements, and "#!en " and "#!e " also remove their trailing space.
	String cleaner = this.text.replaceAll("#telegram", "").replaceAll("#stickers", "").replaceAll("#!ru", "").replaceAll("#!en ", "").replaceAll("#!e ", "")
			.replaceAll("#tgstickers", "")
			.replaceAll("#стикеры", "").replaceAll("#телеграм", "").replaceAll("@tgstickers", "").replaceAll("@tstickers", "");

	mPrintText = LinkParser.parseLinks(cleaner);
	// The short version collapses each double newline into a single one.
	mPrintShort = LinkParser.parseLinks(cleaner.replaceAll("\n\n", "\n"));
    }

    public String getSourceText ()
    {
	return text;
    }

}
