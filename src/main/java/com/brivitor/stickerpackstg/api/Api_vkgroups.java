/*
 * Reads posts from a VK group wall through the VK API and keeps those that look like sticker-pack
 * announcements, turning each into a StickerPack. Listing uses wall.get and search uses
 * wall.search, and both advance the inherited offset, total and end flag. The static parser is
 * also used by the fallback-host source. It merges reposted content, picks a photo and a link, and
 * filters by ignored ids, content and language tags, pinned state and the presence of an
 * addstickers link.
 */
package com.brivitor.stickerpackstg.api;

import android.text.TextUtils;

import com.brivitor.stickerpackstg.App;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.NetUtils;
import com.brivitor.stickerpackstg.utils.Sets;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api_vkgroups extends StickerApi {

    public final static String GROUP_1 = "-85480580";
    public final static String GROUP_2 = "-97263880";

    /**
     * The wall owner id sent as owner_id in every request, together with a server tag given by the
     * caller.
     */
    private final String GROUP_ID;

    public Api_vkgroups(String groupId, String tag) {
        GROUP_ID = groupId;
        server_tag = tag;
    }

    private final static String api = "https://api.vk.com/method/%s?v=5.34";

    /**
     * Returns a format string whose %s is the API method. For example, "wall.get" gives
     * ".../method/wall.get?v=5.34&", with the stored public token added when there is one. Callers
     * append query parameters straight after the trailing "&".
     */
    public static String getVKHost() {
        String access_token = Sets.getString("public_token", "");
        if (TextUtils.isEmpty(access_token))
            return api + "&";
        return api + "&access_token=" + access_token + "&";
    }

    @Override
    public ArrayList<StickerPack> getStickers() {
        ArrayList<StickerPack> result = null;

        String method = "wall.get";
        String url = String.format(getVKHost(), method);

        int count = mRequestCount;
        int offset = mOffset;

        String req = "owner_id=" + GROUP_ID + "&count=" + count + "&filter=owner&offset=" + offset;
        NetUtils net = new NetUtils();

        try {
            String response = net.getUrlRequest(url + req);
            JSONObject json_response = new JSONObject(response).getJSONObject("response");
            mTotalCount = json_response.optInt("count");
            JSONArray json_items = json_response.getJSONArray("items");
            // The offset moves by the raw item count, not by the posts kept after filtering, so
            // skipped posts are not fetched again.
            mOffset += json_items.length();
            if (json_items.length() < count)
                mListIsEnd = true;

            result = parseStickers(json_items);

        } catch (JSONException e) {
            MyLog.log(e);
            // Only JSON failures are caught here. If the failure shows the host can't be reached,
            // this source is disabled.
            if (NetUtils.isHostNotAvailableException(e)) {
                setDisabled();
            }
        }
        return result;
    }

    /**
     * Created lazily by the first single-word search. It lives until reset, so later pages of that
     * search continue its own offset.
     */
    private Api_vkgroups hashtags;

    @Override
    public void reset() {
        super.reset();
        hashtags = null;
    }

    @Override
    public ArrayList<StickerPack> search(String query) {
        ArrayList<StickerPack> result = searchStikers(query.toLowerCase());
        // Phrases and queries that are already hashtags are searched only once.
        if ((query.contains(" ") || query.startsWith("#"))) {
            return result;
        }
        // A single word is also searched as a hashtag on a separate instance, so its offset and
        // total leave this one's untouched; it pages along with this one until reset.
        if (hashtags == null) hashtags = new Api_vkgroups(GROUP_ID, server_tag);
        ArrayList<StickerPack> result_pic = hashtags.searchStikers("#" + query.toLowerCase());
        // A failed request gives null, and the search then counts as failed or as the plain
        // search alone.
        if (result == null || result_pic == null) return result;
        // The hashtag total is used only when the plain search found nothing, so the count shown
        // is never 0 while hashtag results exist.
        if (getTotal() == 0 && hashtags.getTotal() > 0)
            mTotalCount = hashtags.getTotal();
        // Walks backward so that removing an item does not shift the indexes still to be visited.
        // Each hashtag post whose uniq_id is already in the plain results is dropped before the
        // merge.
        for (int i = result_pic.size() - 1; i >= 0; i--) {
            StickerPack item = result_pic.get(i);
            for (StickerPack post : result) {
                if (post.uniq_id.equals(item.uniq_id)) {
                    result_pic.remove(i);
                    break;
                }
            }
        }
        result.addAll(result_pic);

        return result;
    }

    /**
     * получить общее к-во записей
     */
    public int requestTotalCount() throws JSONException {
        String method = "wall.get";
        String url = String.format(getVKHost(), method);
        // Asks for a single post just to read the wall's total count.
        String req = "owner_id=" + GROUP_ID + "&count=1&filter=owner";
        String response = NetUtils.getRequest(url + req);
        JSONObject json_response = new JSONObject(response);
        json_response = json_response.getJSONObject("response");
        mTotalCount = json_response.optInt("count");
        return mTotalCount;
    }

    private ArrayList<StickerPack> searchStikers(String query) {
        ArrayList<StickerPack> result = null;

        String method = "wall.search";
        String url = String.format(getVKHost(), method);

        try {
            String req = "owner_id=" + GROUP_ID + "&count="
                    + 100 + "&owners_only=1&offset=" + mOffset
                    + "&query="
                    + URLEncoder.encode(query.trim(), "UTF-8");
            String response = NetUtils.getRequest(url + req);
            JSONObject json_response = new JSONObject(response);
            json_response = json_response.getJSONObject("response");
            mTotalCount = json_response.optInt("count");

            JSONArray json_items = json_response.getJSONArray("items");
            // The search flag skips the ignored-id check, so posts ignored in the feed can still
            // turn up in search results.
            result = parseStickers(json_items, true);
            mOffset += json_items.length();
            if (json_items.length() < 100)
                mListIsEnd = true;
        } catch (Exception e) {
            MyLog.log(e);
        }
        return result;
    }

    public static ArrayList<StickerPack> parseStickers(JSONArray json_items) throws JSONException {
        return parseStickers(json_items, false);
    }

    /**
     * Returns null if the thread is interrupted partway through, so callers must allow a null list
     * as well as an empty one.
     */
    public static ArrayList<StickerPack> parseStickers(JSONArray json_items, boolean search) throws JSONException {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>(json_items.length());
        DBHelper dbHelper = DBHelper.getDB();

        for (int i = 0; i < json_items.length(); i++) {
            if (Thread.currentThread().isInterrupted()) return null;
            JSONObject item = json_items.getJSONObject(i);
            StickerPack stickerPack = parseStickerJson(item);

            // Groups as (not search and ignored) or skipItem. The content and language filter runs
            // in search too.
            if (!search && dbHelper.isIgnoredId(stickerPack.uniq_id) || skipItem(stickerPack)) {
                MyLog.log("skip item " + stickerPack.uniq_id);
                continue;
            }

            // A post whose text has one of these markers is shown even if it is pinned or has no
            // addstickers link, and it is flagged showForce.
            String source = stickerPack.getSourceText().toLowerCase();
            boolean force_show = source.contains("tgsticker/")
                    || source.contains("#tgstickers") || source.contains("#tg_channel");

            if (!force_show && item.optInt("is_pinned") == 1) {
                MyLog.log("skip item " + stickerPack.uniq_id);
                continue;
            }

            if (!force_show && !hasStickerSignature(stickerPack)) {
                MyLog.log("skip item " + stickerPack.uniq_id);
                continue;
            }
            if (force_show) {
                stickerPack.showForce = true;
            }
            stickerPacks.add(stickerPack);

        }

        return stickerPacks;
    }

    /**
     * Screens at least 1000 pixels wide ask for the 1280 photo size, and narrower ones for 807.
     * getImageAttached falls back to smaller sizes if needed.
     */
    private static String getImageSize() {
        if (App.screenWidth >= 1000)
            return "photo_1280";
        else return "photo_807";
    }

    private static StickerPack parseStickerJson(JSONObject item) throws JSONException {
        // The id joins owner and post id with an underscore, e.g. "-1_42" for owner -1 and post
        // 42. This is the value checked against the ignored list.
        String uniq_id = item.optString("owner_id") + "_" + item.optString("id");
        String text = item.optString("text");
        String image_url = "";
        String sticker_url = "";
        JSONArray attachments = item.optJSONArray("attachments");
        if (attachments != null) {
            image_url = getImageAttached(attachments, getImageSize());
            sticker_url = getLinkAttached(attachments);
        }

        // For a repost, every copy's text is appended until the first copy that has attachments.
        // That copy fills the image and link only where the post itself had none, and the loop
        // then stops.
        if (item.has("copy_history")) {
            JSONArray copies = item.getJSONArray("copy_history");
            for (int j = 0; j < copies.length(); j++) {
                JSONObject copy_item = copies.getJSONObject(j);
                String c_text = copy_item.optString("text");
                text += "\n" + c_text;
                JSONArray c_attachments = copy_item.optJSONArray("attachments");
                if (c_attachments != null) {
                    if (image_url.isEmpty())
                        image_url = getImageAttached(c_attachments, getImageSize());
                    if (sticker_url.isEmpty())
                        sticker_url = getLinkAttached(c_attachments);
                    break;
                }
            }
        }

        StickerPack post = new StickerPack();
        post.uniq_id = uniq_id;
        post.setText(text);
        post.image_url = image_url;
        post.sticker_url = sticker_url;
        // getLong throws when "date" is missing, so the whole page fails to parse.
        post.date = item.getLong("date");
        return post;
    }

    /**
     * On the first app starts, posts tagged "#xxx" or containing "sex" are hidden. The language
     * tags always apply: an English UI hides "#!ru" and any other UI hides text containing "#!e".
     * Matching is case-sensitive.
     */
    public static boolean skipItem(StickerPack post) {
        if (MainActivity.mAppStartCount < 2) {
            if (post.getSourceText().contains("#xxx") || post.getSourceText().contains("sex"))
                return true;
        }
        return MainActivity.mLangEN && post.getSourceText().contains("#!ru")
                || !MainActivity.mLangEN && post.getSourceText().contains("#!e");
    }

    /**
     * Text and link are lower-cased first, so "T.ME/AddStickers/x" counts as a match. Either the
     * link or the post text may carry the addstickers address.
     */
    public static boolean hasStickerSignature(StickerPack post) {
        String s_text = post.getSourceText().toLowerCase();
        String s_link = post.sticker_url.toLowerCase();
        return s_link.contains("t.me/addstickers/") || s_link.contains("telegram.me/addstickers/")
                || s_text.contains("t.me/addstickers/") || s_text.contains("telegram.me/addstickers/")
                || s_text.contains("addstickers?set=") || s_text.contains("tele.click/addstickers/")
                || s_link.contains("addstickers?set=");
    }

    /**
     * найти картинку во вложениях записи
     */
    public static String getImageAttached(JSONArray attachments, String size) throws JSONException {
        // Only the first photo attachment with any known size is used. A photo with none of these
        // sizes is passed over for the next attachment, and "" means no usable photo.
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attach = attachments.getJSONObject(i);
            String t = attach.optString("type");
            if (t.equals("photo")) {
                JSONObject photo = attach.getJSONObject("photo");
                // The requested size comes first, then 807, 604, 130 and 75. For example, asking
                // for 1280 on a photo that has only 604 and 130 returns the 604 address.
                if (photo.has(size)) {
                    return photo.getString(size);
                }
                if (photo.has("photo_807")) {
                    return photo.getString("photo_807");
                }
                if (photo.has("photo_604")) {
                    return photo.getString("photo_604");
                }
                if (photo.has("photo_130")) {
                    return photo.getString("photo_130");
                }
                if (photo.has("photo_75")) {
                    return photo.getString("photo_75");
                }
            }
        }
        return "";
    }

    /**
     * найти ссылку во вложениях записи
     */
    public static String getLinkAttached(JSONArray attachments) throws JSONException {
        // Returns the url of the first link attachment, or "" when there is none. A link
        // attachment without a url throws.
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attach = attachments.getJSONObject(i);
            String t = attach.optString("type");
            if (t.equals("link")) {
                JSONObject link = attach.getJSONObject("link");
                return link.getString("url");
            }
        }
        return "";
    }
}
