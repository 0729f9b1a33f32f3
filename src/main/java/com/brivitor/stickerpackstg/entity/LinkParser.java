/*
 * Turns plain text into a SpannableStringBuilder with clickable hashtags and mentions. parseLinks
 * first styles each hashtag match with a LinkSpan, a blue colour and 1.2× size. It then replaces
 * each bracketed mention with its display text and links it. The flags argument selects which of
 * these passes run. When a span is tapped, LinkSpan either opens a web page or starts a tag search
 * in ActivityFragments.
 */
package com.brivitor.stickerpackstg.entity;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.brivitor.stickerpackstg.ActivityFragments;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser
{
    private final static byte flag = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * These are bit flags to combine with |; for example, VK_MENTIONS | HASHTAGS is 6 and runs
     * both passes.
     */
    public final static int URLS = 1;
    public final static int VK_MENTIONS = 2;
    public final static int HASHTAGS = 4;
    
    /**
     * Group 1 is the tag itself and group 2 is an optional name after @. The lookbehind at the end
     * means a match can't end in a dot, comma, colon or hyphen, so trailing punctuation stays
     * outside the link.
     */
    public final static Pattern HASHTAGS_PATTERN = Pattern
            .compile("(#[a-zA-Zа-яА-Я\u0401\u0451\u0404\u0454\u0490\u0491\u0407\u0457\u0406\u0456\u0408\u0458\u040e\u045e_\\d]*[a-zA-Zа-яА-Я\u0401\u0451\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Zа-яА-Я\u0401\u0451\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+|#[a-zA-Zа-яА-Я\u0401\u0451\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+[a-zA-Zа-яА-Я\u0401\u0451\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Zа-яА-Я\u0401\u0451\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]*)(?:@([a-zA-Z0-9\\._]{2,}))?(?<![\\.,:-])");
    /**
     * This matches forms such as [id123|Name] or [club45|Name]. Group 1 is the id part and group 2
     * is the text shown in its place.
     */
    private final static Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+)\\|([^\\]]+)\\]");

    private final static Pattern URL_PATTERN = Pattern
	    .compile(
		    "(?:http(?:s)?:\\/\\/)?(?:[a-zа-я0-9_-]+\\.)+(?:[a-z][a-z0-9-]{1,20}|рф)(?:\\/[a-z0-9а-я\u0451_z%~:\\.,-]*)*(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|-]*))*(?<![\\.,:-])"
		    , flag);

    private static final int TAG_COLOR = Color.parseColor("#2196F3");

    public static CharSequence parseLinks (CharSequence html)
    {
	return parseLinks(html, URLS | VK_MENTIONS | HASHTAGS);
    }

    public static CharSequence parseLinks (CharSequence html, int flags)
    {
	SpannableStringBuilder spannable;
	spannable = new SpannableStringBuilder(html);
	if ((flags & HASHTAGS) > 0)
	{
	    Matcher hashtags = HASHTAGS_PATTERN.matcher(html);
	    while (hashtags.find())
	    {
		int start = hashtags.start();
		int end = hashtags.end();
		// With an @name suffix the link carries only group 1, so #news@chan links to #news, but
		// the colour and size still cover the whole match.
		if (hashtags.group(2) == null)
		{
		    spannable.setSpan(new LinkSpan(hashtags.group()), start, end, 0);
		    spannable.setSpan(new ForegroundColorSpan(TAG_COLOR), start, end, 0);
		    spannable.setSpan(new RelativeSizeSpan(1.2f), start, end, 0);
		} else
		{
		    spannable.setSpan(new LinkSpan(hashtags.group(1)), start, end, 0);
		    spannable.setSpan(new ForegroundColorSpan(TAG_COLOR), start, end, 0);
		    spannable.setSpan(new RelativeSizeSpan(1.2f), start, end, 0);
		}
	    }
	}
	if ((flags & VK_MENTIONS) > 0)
	{
	    Matcher mentions = MENTIONS_PATTERN.matcher(html);
	    // inc holds how many characters the earlier replacements have removed. For example,
	    // "[id12|Ann]" is 10 characters and "Ann" is 3, so inc grows by 7.
	    int inc = 0;
	    while (mentions.find())
	    {
		LinkSpan span = new LinkSpan("vkontake://vk.com/" + mentions.group(1));
		// Matcher positions refer to the original html. Each one is shifted left by inc so that it
		// points into the already shortened builder.
		spannable = spannable.replace(mentions.start() - inc, mentions.end() - inc, mentions.group(2));
		// The span covers exactly the inserted display text, from its new start to start plus its
		// length.
		spannable.setSpan(span, mentions.start() - inc, mentions.start() - inc + mentions.group(2).length(), 0);
		inc += mentions.group().length() - mentions.group(2).length();
	    }
	}
	return spannable;
    }

    public static class LinkSpan extends ClickableSpan
    {
	private String link;

	public LinkSpan (String link)
	{
	    this.link = link;
	}

	@Override
	public void onClick (View widget)
	{
	    if (link.startsWith("vkontake://vk.com/"))
	    {
		this.link = link.replace("vkontake://vk.com/","http://vk.com/");
		Utils.openUrl(link, widget.getContext());
	    }
	    else
	    {
		// The tag goes to ActivityFragments as a search, and the click is also reported to
		// Analytics under "Tag".
		widget.getContext().startActivity(new  Intent(widget.getContext(), ActivityFragments.class)
		.putExtra("stag", link)
		.putExtra("action", "search"));
		Analytics.sendReport("Tag", link, "");
	    }
	}
    }
}
