/*
 * Fetches sticker packs as JSON from a fallback HTTP host and turns each item array into
 * StickerPack objects through the shared VK post parser. Both listing and search read and advance
 * the inherited offset, total and end flag, so one instance holds one paging position until reset.
 * The host string is static and shared by every instance. The constructor fills it in before any
 * request is made.
 */
package com.brivitor.stickerpackstg.api;

import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.NetUtils;
import com.brivitor.stickerpackstg.utils.Sets;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiReserve extends StickerApi {

    /**
     * Empty means not yet chosen. getHost fills it once, and after that only setHost changes it.
     */
    private static String host = "";
    public boolean isEnabled = false;

    public ApiReserve() {
        server_tag = "r";
        getHost();
    }

    public static void setHost(String newHost) {
        host = newHost;
    }

    /**
     * The first call picks the default address, or the "changed_host" setting when one is stored.
     * Later calls return the cached value without reading the setting again.
     */
    public static String getHost() {
        if (host.isEmpty()) {
            host = "http://api.reserve-host.example";
            if (Sets.has("changed_host"))
                host = Sets.getString("changed_host", host);
        }
        return host;
    }

    @Override
    public ArrayList<StickerPack> getStickers() {
        ArrayList<StickerPack> result = null;

        // Uses the static host directly, so it relies on the constructor having run getHost first.
        String url = host + "/stickers/get?" + "offset=" + mOffset + "&count=" + mRequestCount;
        String response = NetUtils.getRequest(url);
        if (response.isEmpty()) return null;
        try {
            JSONObject json_response = new JSONObject(response);
            mTotalCount = json_response.optInt("count");
            JSONArray json_items = json_response.getJSONArray("items");
            result = Api_vkgroups.parseStickers(json_items);
            mOffset += result.size();
            // The end test counts raw items, not the kept ones. Items the parser drops as ignored
            // or unsigned still count toward a full page.
            if (json_items.length() < mRequestCount)
                mListIsEnd = true;

        } catch (Exception e) {
            MyLog.log(e);
        }
        return result;
    }

    @Override
    public ArrayList<StickerPack> search(String query) {
        ArrayList<StickerPack> result = null;
        try {
            // Search pages are a fixed 100 items. The query is lower-cased and trimmed before URL
            // encoding, so "Cats " is sent as "cats".
            String sp = "offset=" + mOffset + "&count=100&query="
                    + URLEncoder.encode(query.toLowerCase().trim(), "UTF-8");
            String url = host + "/stickers/search?" + sp;
            String response = NetUtils.getRequest(url);
            JSONObject json_response = new JSONObject(response);
            mTotalCount = json_response.optInt("count");
            JSONArray json_items = json_response.getJSONArray("items");
            result = Api_vkgroups.parseStickers(json_items);
            mOffset += json_items.length();
            if (json_items.length() < 100)
                mListIsEnd = true;
        } catch (Exception e) {
            MyLog.log(e);
        }

        return result;
    }

    @Override
    public void reset() {
        isEnabled = false;
        super.reset();
    }

    public int requestTotal() throws JSONException {
        // A count of 0 asks only for the total, so no items are parsed.
        String url = host + "/stickers/get?count=0";
        String response = NetUtils.getRequest(url);
        mTotalCount = new JSONObject(response).optInt("count");
        return mTotalCount;
    }
}
