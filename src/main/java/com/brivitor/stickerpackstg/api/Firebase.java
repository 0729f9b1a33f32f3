/*
 * Pulls shared settings and lists from a remote JSON database over HTTP and stores them locally.
 * syncState first brings the ignored-id list up to date, paging through entries ordered by numeric
 * id and saving each entry's uniq_id to the database. It then reads app parameters into Sets:
 * pinned-post data, refresh frequency, token, per-server flags and a replacement host.
 * loadCategories separately fetches the category list when its version is newer. Fetches are
 * throttled or versioned through values kept in Sets, and the static lastServerId and per-instance
 * mLastGetId carry ids between the paging methods.
 */
package com.brivitor.stickerpackstg.api;

import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.Category;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.NetUtils;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Firebase {

    /**
     * Base address; each request appends a node name and .json, plus query parameters for ordering
     * and paging.
     */
    private static final String DB_PATH = "https://sticker-db.example/";
    private static final String APP_PARAMS_TS_CHECK = "app.params.ts";
    private static final String TIMESTAMP_LAST_CHECK = "ignored.ts.check";
    private static final String LAST_SAVED_ID = "ignored.last.id";
    /**
     * Shared across instances; -1 means not yet known, and any other value is returned by
     * getLastIgnoredId without a request.
     */
    private static int lastServerId = -1;
    /**
     * Set at the start of each updateIgnoredIds call, before the throttle check, so it marks that
     * a check was attempted, not that it succeeded.
     */
    public static boolean isChecked = false;

    /**
     * Ignored ids are synced before app params; the instance is returned for chaining.
     */
    public Firebase syncState() {
        updateIgnoredIds();
        getAppParams();

        return this;
    }

    /**
     * Hours since the last successful check are truncated, so 23.9 hours gives 23 and returns
     * early. The timestamp is stored only when the local list was already current or a download
     * parsed at least one entry, so a failed download is retried on the next call.
     */
    public void updateIgnoredIds() {
        isChecked = true;
        long lastTimestampCheck = Sets.getLong(TIMESTAMP_LAST_CHECK, 0);
        long diff = System.currentTimeMillis() - lastTimestampCheck;
        int diffInHourse = (int) (diff / (1000 * 60 * 60));
        if (diffInHourse < 24) {
            return; // no updates
        }

        // The id cached by an earlier update is stale by now, so it is fetched again.
        lastServerId = -1;
        lastServerId = getLastIgnoredId();
        if (lastServerId == -1) {
            MyLog.log("checking ignore list error");
            return;
        }

        // Highest id saved locally; -1 means none yet, which makes getMissingIds download the
        // whole list.
        int lastIgnId = Sets.getInteger(LAST_SAVED_ID, -1);
        if (lastIgnId == lastServerId) {
            Sets.set(TIMESTAMP_LAST_CHECK, System.currentTimeMillis());
            return;
        }

        // Sets mLastGetId to the highest id parsed, as a side effect.
        getMissingIds(lastIgnId);
        // Only ever advances the saved id, so a download that parsed nothing newer leaves it as it
        // was.
        if (mLastGetId > lastIgnId) {
            Sets.set(LAST_SAVED_ID, mLastGetId);
        }

        if (mLastGetId != -1) {
            Sets.set(TIMESTAMP_LAST_CHECK, System.currentTimeMillis());
        }
    }

    /**
     * The last server id doubles as the expected number of entries, used to size the result set
     * and to stop paging once that many are collected.
     */
    private int getCount() {
        return getLastIgnoredId();
    }

    /**
     * Highest id seen in any page parsed by this instance; starts at -1, never decreases, and the
     * next page starts one past it.
     */
    private int mLastGetId = -1;

    /**
     * Downloads from id 1 when nothing is saved, otherwise from the entry after the saved id, and
     * adds the result to the database.
     */
    private void getMissingIds(int ignId) {
        HashSet<String> list;
        if (ignId == -1) {
            list = getAllItems();
        } else {
            list = getIgnoredIds(ignId + 1);
        }
        if (list != null) {
            DBHelper.getDB().saveIgnoredIds(list);
        }
    }

    /**
     * Orders entries by id and keeps only the last, so the one returned entry has the highest id;
     * the response is an object keyed by entry key, and the first key's id is the answer. Returns
     * -1 when the object is empty or cannot be parsed.
     */
    private int getLastIgnoredId() {
        if (lastServerId > -1) {
            return lastServerId;
        }

        NetUtils netUtils = new NetUtils();
        netUtils.withTimeout(7000);

        String url = DB_PATH + "ignored_ids" + ".json?orderBy=\"id\"&startAt=1&limitToLast=1";
        String data = netUtils.getRequest(url);

        try {
            JSONObject o = new JSONObject(data);

            Iterator<String> iter = o.keys();
            if (iter.hasNext()) {
                String field = iter.next();
                JSONObject item = o.getJSONObject(field);

                return item.getInt("id");
            }

            MyLog.log(data);

        } catch (JSONException e) {
            e.printStackTrace();
            Analytics.sendError("Firebase get last id:" + data, e);
        }

        return -1;
    }

    private HashSet<String> getAllItems() {
        return getIgnoredIds(1);
    }

    /**
     * Collects uniq_id values in pages of 100. Paging stops on an empty or failed page, on a page
     * shorter than the limit, or once the set holds count values. Example: starting at 1, a full
     * page with ids up to 100 moves startAt to 101, and a following page of 40 ends the loop with
     * 140 values.
     */
    private HashSet<String> getIgnoredIds(int startAt) {
        int count = getCount();
        int limit = 100;

        HashSet<String> result = new HashSet<>(count);

        while (true) {
            HashSet<String> list = getIgnoredIds(startAt, limit);
            if (list == null || list.isEmpty()) {
                break;
            }

            result.addAll(list);
            if (list.size() < limit || result.size() == count) {
                break;
            }

            // Starting one past the highest id seen, rather than at startAt plus limit, keeps gaps
            // in the ids from making the next page repeat entries.
            startAt = mLastGetId + 1;
        }

        return result;
    }

    /**
     * Fetches up to limit entries with id at or above startAt, in id order. Each entry needs an
     * integer id and a string uniq_id; any JSON error drops the whole page by returning null,
     * which the caller treats as the end.
     */
    private HashSet<String> getIgnoredIds(int startAt, int limit) {
        NetUtils netUtils = new NetUtils();
        netUtils.withTimeout(7000);

        String url = DB_PATH + "ignored_ids" + String.format(".json?orderBy=\"id\"&startAt=%s&limitToFirst=%s", startAt, limit);
        String data = netUtils.getRequest(url);

        HashSet<String> arrayList = new HashSet<>();
        try {
            JSONObject o = new JSONObject(data);

            Iterator<String> iter = o.keys();
            while (iter.hasNext()) {
                String field = iter.next();
                JSONObject j = o.getJSONObject(field);
                int id = j.getInt("id");
                if (id > mLastGetId) {
                    mLastGetId = id;
                }

                String iid = j.getString("uniq_id");
                arrayList.add(iid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return arrayList;
    }

    /**
     * The server's v (default 1) is compared with the stored cat_version (default 0): with v 3 and
     * 3 stored an empty list comes back, and with v 4 the categories are parsed. Missing fields
     * become empty strings.
     */
    public ArrayList<Category> loadCategories() {
        String url = DB_PATH + "stickers_categories" + ".json";
        String data = NetUtils.getRequest(url);

        ArrayList<Category> list = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(data);
            int v = o.optInt("v", 1);
            int sv = Sets.getInteger("cat_version", 0);
            if (sv >= v) {
                return list;
            }

            JSONArray cats = o.getJSONArray("categories");

            for (int i = 0; i < cats.length(); i++) {
                JSONObject jo = cats.getJSONObject(i);
                String sName = jo.optString("name");
                String sTag = jo.optString("tags");
                String sTitleRu = jo.optString("title_ru");
                String sTitleEn = jo.optString("title_en");
                String sIcon = jo.optString("icon");

                Category cat = new Category();
                cat.mName = sName;
                cat.mTitle = sTitleEn;
                cat.mTitleRu = sTitleRu;
                cat.tag = sTag;
                cat.iconSrc = sIcon;

                list.add(cat);
            }

            // An empty array still records the version but neither overwrites the stored
            // categories nor triggers a rebuild in Categories.
            if (!list.isEmpty()) {
                DBHelper.getDB().saveCategories(list);
                Categories.mCategoriesUpdated = true;
            }
            Sets.set("cat_version", v);

        } catch (Exception e) {
            // Any failure, including one partway through the array, skips saving and the version
            // update and returns the entries parsed so far.
            MyLog.log(e);
            e.printStackTrace();
        }

        return list;
    }

    private static final String parent = "stickers_app_params";

    /**
     * All four server objects are required, while a missing flag inside one counts as true.
     * Because all four enabled flags are read before any is stored, a missing server object stores
     * nothing.
     */
    private void checkServersEnable(JSONObject servers) {
        if (servers == null) {
            return;
        }

        try {
            boolean serv1_flag_enabled = servers.getJSONObject("server_1").optBoolean("enabled", true);
            boolean serv2_flag_enabled = servers.getJSONObject("server_2").optBoolean("enabled", true);
            boolean serv3_flag_enabled = servers.getJSONObject("server_3").optBoolean("enabled", true);
            boolean servr_flag_enabled = servers.getJSONObject("server_r").optBoolean("enabled", true);

            Sets.set("serv.1.enabled", serv1_flag_enabled);
            Sets.set("serv.2.enabled", serv2_flag_enabled);
            Sets.set("serv.3.enabled", serv3_flag_enabled);
            Sets.set("serv.r.enabled", servr_flag_enabled);


            boolean serv1_flag_search = servers.getJSONObject("server_1").optBoolean("search_enabled", true);
            boolean serv2_flag_search = servers.getJSONObject("server_2").optBoolean("search_enabled", true);
            boolean serv3_flag_search = servers.getJSONObject("server_3").optBoolean("search_enabled", true);
            boolean servr_flag_search = servers.getJSONObject("server_r").optBoolean("search_enabled", true);

            Sets.set("serv.1.search_enabled", serv1_flag_search);
            Sets.set("serv.2.search_enabled", serv2_flag_search);
            Sets.set("serv.3.search_enabled", serv3_flag_search);
            Sets.set("serv.r.search_enabled", servr_flag_search);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.log(e);
        }
    }

    /**
     * The interval is fq.hour, which this method refreshes from freq_update_config, so the server
     * sets how often it is asked. The timestamp is stored before the request, so a failed request
     * also waits a full interval.
     */
    public void getAppParams() {
        long lastTimestamp = Sets.getLong(APP_PARAMS_TS_CHECK, 0);
        long diff = System.currentTimeMillis() - lastTimestamp;
        long diffInHourse = Utils.millisToHourse(diff);
        if (diffInHourse < Sets.getInteger("fq.hour", 24)) {
            return; // no updates
        }
        Sets.set(APP_PARAMS_TS_CHECK, System.currentTimeMillis());

        NetUtils netUtils = new NetUtils();
        netUtils.withTimeout(7000);
        String url = DB_PATH + parent + ".json";
        String data = netUtils.getRequest(url);

        try {
            JSONObject params = new JSONObject(data);

            // pinnedPost; without a usable one here, the reserve server's is taken, and the other
            // params are still stored
            try {
                JSONObject pinnedClub = params.getJSONObject("pinned_post");

                parsePinnedPost(pinnedClub);
            } catch (JSONException e) {
                MyLog.log(e);
                reservPinnedPost();
            }

            int unusedOffset = params.optInt("unused_offset", FragmentStickersList.OFFSET_UNUSED_DEFAULT);
            Sets.set("unused_offset", unusedOffset);
            Sets.set("fq.hour", params.optInt("freq_update_config", 24));
            Sets.set("public_token", params.optString("public_token", ""));

            // check disabled servers
            checkServersEnable(params.optJSONObject("servers"));

            // A value of _ leaves the current host unchanged; any other value is stored and passed
            // to ApiReserve.
            if (params.has("changed_host")) {
                String host = params.getString("changed_host");
                if (!host.equals("_")) {
                    Sets.set("changed_host", host);
                    ApiReserve.setHost(host);
                }
            }
        } catch (Exception e) {
            // Reached when the response is not a JSON object or a later value has the wrong type;
            // values stored before the failure stay, and the pinned post is fetched again from the
            // reserve host.
            MyLog.log(e);
            reservPinnedPost();
        }
    }

    /**
     * Uses a shorter timeout than the other requests; on any failure the pinned id and enabled
     * flag are removed.
     */
    private void reservPinnedPost() {
        NetUtils netUtils = new NetUtils();
        netUtils.withTimeout(4000);
        String data = netUtils.getRequest(ApiReserve.getHost() + "/stickers/get_pinned_post");

        try {
            JSONObject pinnedClub = new JSONObject(data);
            parsePinnedPost(pinnedClub);
        } catch (Exception e) {
            Sets.removeSetting("pinned_post");
            Sets.removeSetting("pinned_enabled");
        }
    }

    /**
     * The expiry arrives in seconds and is multiplied into milliseconds; a missing value reads as
     * 0 and so counts as expired, clearing the stored pinned data. For a live post, enabled and
     * the language object (en when MainActivity.mLangEN is set, otherwise ru) are required, and a
     * JSONException reaches the caller after pinned_post has already been stored.
     */
    private void parsePinnedPost(JSONObject pinnedClub) throws JSONException {
        String sId = pinnedClub.optString("id");
        long expire = pinnedClub.optLong("expired");
        expire *= 1000L;

        long currTime = System.currentTimeMillis();

        MyLog.log("Pinned expire at: " + Utils.TimestampToDate(expire / 1000L));

        if (currTime > expire) {
            Sets.removeSetting("pinned_post");
            Sets.removeSetting("pinned_button");
            Sets.removeSetting("pinned_enabled");
        } else {
            Sets.set("pinned_post", sId);
            boolean sEnabled = pinnedClub.getBoolean("enabled");
            Sets.set("pinned_enabled", sEnabled);

            JSONObject local = pinnedClub.getJSONObject(MainActivity.mLangEN ? "en" : "ru");
            String sButton = local.optString("button");
            String sText = local.optString("text");
            String sImage = local.optString("image_url");
            Sets.set("pinned_button", sButton);
            Sets.set("pinned_text", sText);
            Sets.set("pinned_image", sImage);
        }
    }
}
