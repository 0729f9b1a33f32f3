/*
 * Pages through the tlgrm.ru sticker catalog from its newest page downward and runs text searches
 * against a hosted search index, building a StickerPack for each entry. Every page number depends
 * on the catalog's last page, which getLastPage keeps in static fields together with the total. It
 * also stores them in settings for six hours, so instances and app restarts share them. Entries
 * whose link the database marks as ignored are dropped. Both request paths give up and return null
 * if the thread is interrupted.
 */
package com.brivitor.stickerpackstg.api;

import android.content.Context;

import com.brivitor.stickerpackstg.App;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.NetUtils;
import com.brivitor.stickerpackstg.utils.Sets;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api_tlgrm_ru extends StickerApi {

    /**
     * -1 means not yet loaded. Reset sets both statics back to -1, which forces the next
     * getLastPage call to look again.
     */
    static int last_page = -1;
    public static int total = -1;

    private static final String SETTING_TAG_LAST = "tlgrmru.last_index";
    private static final String SETTING_LAST_TS = "tlgrmru.last_index_ts";
    private static final String SETTING_TAG_TOTAL = "tlgrmru.total";

    public Api_tlgrm_ru() {
        server_tag = "3";
    }

    @Override
    public void reset() {
        super.reset();
        last_page = -1;
        total = -1;
    }

    /**
     * -1 when the total can't be had
     */
    public int requestTotalCount() {
        getLastPage();
        return total;
    }

    /**
     * Maps the "unknown" value -1 to 0, so callers that only display a count never see a negative
     * number.
     */
    @Override
    public int getTotal() {
        getLastPage();
        if (total == -1) return 0;
        return total;
    }

    public static int getLastPage() {
        if (last_page > -1) return last_page;
        try {
            // A missing timestamp defaults to 0. That makes the age tens of thousands of hours, so
            // the stored values are skipped and the catalog is fetched.
            long ts = Sets.getLong(SETTING_LAST_TS, 0L);
            int hours = (int) ((System.currentTimeMillis() - ts) / 1000 / 60 / 60);
            // Stored values are reused only when they are under six hours old and a last page was
            // saved. For example, an entry saved five hours ago is returned without any request.
            if (hours < 6) {
                int ls = Sets.getInteger(SETTING_TAG_LAST, -1);
                if (ls > -1) {
                    total = Sets.getInteger(SETTING_TAG_TOTAL, 0);
                    last_page = ls;
                    return last_page;
                }
            }

            String url = "http://tlgrm.ru/stickers";
            String result = NetUtils.getRequestXML(url);
            JSONObject jObject = new JSONObject(result);
            // The three settings are written together, so the timestamp always matches the page
            // and total stored beside it.
            last_page = jObject.optInt("last_page");
            total = jObject.optInt("total");
            Sets.set(SETTING_TAG_LAST, last_page);
            Sets.set(SETTING_TAG_TOTAL, total);
            Sets.set(SETTING_LAST_TS, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            // On any failure the last page becomes 0 and is cached in the static. Later calls
            // return 0 without retrying until reset, and total keeps its previous value.
            last_page = 0;
        } catch (Exception e) {
            last_page = 0;
            e.printStackTrace();
        }

        return last_page;
    }

    @Override
    public ArrayList<StickerPack> getStickers() {
        int last = getLastPage();
        int page = mOffset;
        ArrayList<StickerPack> list = null;
        try {
            // The offset counts pages already fetched, so pages go from newest to oldest. With a
            // last page of 3, calls request pages 3, 2, 1 and then 0.
            String url = "http://tlgrm.ru/stickers?page=" + (last - page);
            String result = NetUtils.getRequestXML(url);
            JSONObject jObject = new JSONObject(result);
            JSONArray items = jObject.getJSONArray("data");
            list = new ArrayList<>(items.length());
            String mAuthorName = App.getContext().getString(R.string.sticker_author);
            DBHelper dbHelper = DBHelper.getDB();

            // Checked before the increment: the call whose offset equals the last page is the
            // final one.
            if (mOffset == getLastPage()) {
                mListIsEnd = true;
            }

            mOffset++;

            for (int i = 0; i < items.length(); i++) {

                if (Thread.currentThread().isInterrupted()) return null;

                JSONObject item = items.getJSONObject(i);

                String name = item.optString("name");
                String name_en = item.optString("name_en");
                String link = item.optString("link");
                String uuid = item.optString("uuid");
                if (dbHelper.isIgnoredId(link)) continue;
                String description = item.optString("description");
                // A JSON null comes back from optString as the text "null", so it is blanked here
                // and for the author below.
                if (description.equals("null")) description = "";
                String author = item.optString("author");
                String created_at = item.optString("created_at");
                if (!name.equals(name_en))
                    name = name + " (" + name_en + ")";

                // The thumbnail path is built from the uuid: its first three characters, the next
                // three, then the whole uuid. So "abcdef99" gives
                // ".../abc/def/abcdef99/thumb256.png".
                String image_url = String.format("https://st.tlgrm.ru/stickers/%s/%s/%s/thumb256.png",
                        uuid.substring(0, 3), uuid.substring(3, 6), uuid);

                StickerPack post = new StickerPack();
                post.uniq_id = link;
                post.type = StickerPack.TYPE_TLGRM_DOT_RU;
                post.image_url = image_url;
                post.sticker_url = "https://t.me/addstickers/" + link;

                // The text is the name, then the description, then an optional localized author
                // line, each on its own line.
                String text =  name + "\n" + description;
                if (!author.isEmpty() && !author.equals("null")) {
                    text += String.format("\n%s: %s", mAuthorName, author);
                }
                post.setText(text);
                post.date = dateToTimestamp(created_at);
                list.add(post);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    private static final String searchStr = "://your-algolia-app-id-dsn.algolia.net/1/indexes/stickers/query?x-algolia-api-key=YOUR_ALGOLIA_API_KEY&x-algolia-application-id=YOUR_ALGOLIA_APP_ID&x-algolia-agent=Algolia%20for%20vanilla%20JavaScript%203.7.8";

    @Override
    public ArrayList<StickerPack> search(String query) {
        // One request returns up to 500 hits and there is no next page, so the list is marked
        // ended before the request is sent.
        mListIsEnd = true;

        try {
            // On the first app starts this query gets an empty list without a request, matching
            // the content filter in the VK parser.
            if (query.equals("sex") && MainActivity.mAppStartCount < 2)
                return new ArrayList<>(0);
            String result = new NetUtils().withTimeout(6000).postRequestAlgola(
                    "https" + searchStr,
                    "query",
                    URLEncoder.encode(query.trim(), "UTF-8"),
                    "hitsPerPage",
                    "500");
            if (result.isEmpty()) return null;
            JSONObject jObject = new JSONObject(result);
            JSONArray items = jObject.getJSONArray("hits");
            // The hit count is this search's own; the shared catalog total is left as it is.
            mTotalCount = jObject.optInt("nbHits");
            ArrayList<StickerPack> list = new ArrayList<>(items.length());
            DBHelper dbHelper = DBHelper.getDB();

            for (int i = 0; i < items.length(); i++) {

                if (Thread.currentThread().isInterrupted()) return null;

                JSONObject item = items.getJSONObject(i);
                JSONObject _highlightResult = item.getJSONObject("_highlightResult");
                JSONObject name_obj = _highlightResult.getJSONObject("name");
                JSONObject name_en_obj = _highlightResult.getJSONObject("name_en");
                String uuid = item.optString("uuid");
                String name = name_obj.getString("value");
                String name_en = name_en_obj.getString("value");
                String link = item.optString("link");
                if (dbHelper.isIgnoredId(link)) continue;
                boolean external = item.optBoolean("external");

                StickerPack post = new StickerPack();
                post.uniq_id = link;
                post.type = StickerPack.TYPE_TLGRM_DOT_RU;
                post.image_url = String.format("https://st.tlgrm.ru/stickers/%s/%s/%s/thumb256.png",
                        uuid.substring(0, 3), uuid.substring(3, 6), uuid);
                if (!external)
                    post.sticker_url = "https://t.me/addstickers/" + link;
                else
                    post.sticker_url = "https://t.me/addstickers/" + link;
                if (!name.equals(name_en))
                    name = name + " (" + name_en + ")";
                post.setText(name);
                // Search hits carry no creation date here, so the date is left at 0.
                post.date = 0L;
                list.add(post);
            }

            return list;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns Unix seconds. Text that
     * can't be parsed, including "null", gives 0.
     */
    private static long dateToTimestamp(String date) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            return 0L;
        }
        return d.getTime() / 1000;
    }

    public static void getLinkAndOpenUI(Context context, StickerPack post) {
        // A tlgrm.ru pack's uniq_id is its set name.
        String link = "tg://addstickers?set=" + post.uniq_id;
        FragmentStickersList.openStickerUrl(link, context);
    }
}
