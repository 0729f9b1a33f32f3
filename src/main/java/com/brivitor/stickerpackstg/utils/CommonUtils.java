/*
 * Static helpers around the pack list: a consent dialog that writes the answer to settings; steps
 * that prepare a fetched list (pinned post first, caching, installed marks, newest first); and a
 * reachability pass that stores one disabled flag per source host.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.api.Api_vkgroups;
import com.brivitor.stickerpackstg.db.CheckInstalled;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommonUtils {

    /**
     * Asks for consent to personalised ads. The answer is stored under "can_personalize_ad",
     * "ask_gdpr" marks the question as answered, and the given switch (may be null) shows it.
     */
    public static void showAgreeGDPR(Context context, final SwitchCompat switchView) {
        // One listener serves both buttons; anything but the positive button counts as a refusal,
        // and the question is marked answered either way.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean agreed = which == DialogInterface.BUTTON_POSITIVE;
                Sets.set("ask_gdpr", true);
                Sets.set("can_personalize_ad", agreed);
                if (switchView != null) switchView.setChecked(agreed);
                Analytics.sendReport("GDPR", "personalize", String.valueOf(agreed));
            }
        };
        // Not cancelable, so the dialog closes only through one of the two answers.
        new AlertDialog.Builder(context)
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_text)
                .setCancelable(false)
                .setPositiveButton(R.string.gdpr_yes, answer)
                .setNegativeButton(R.string.gdpr_no, answer)
                .show();
    }

    /**
     * Puts the pinned post first while "pinned_enabled": the cached pack with the "pinned_post"
     * id, else one made from "pinned_text" and "pinned_image".
     */
    public static void setPinnedSticker(ArrayList<StickerPack> list) {
        if (!Sets.getBoolean("pinned_enabled", false)) return;
        String id = Sets.getString("pinned_post", "");
        // An empty id skips the database and goes straight to the post built from settings.
        StickerPack pinned = id.isEmpty() ? null : DBHelper.getDB().getPinnedPost(id);
        if (pinned == null) {
            String text = Sets.getString("pinned_text", "");
            // With no cached pack and no text, the list is left untouched.
            if (text.isEmpty()) return;
            pinned = new StickerPack();
            // The built pack keeps the configured id, so the loop below still drops list entries
            // with that id.
            pinned.uniq_id = id;
            pinned.setText(text);
            pinned.image_url = Sets.getString("pinned_image", "");
            pinned.sticker_url = "";
        }
        // Walks backwards so that a removal does not shift entries not yet visited. Every entry
        // with the pinned id is removed, and the pinned pack is then inserted at index 0, leaving
        // one copy.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).uniq_id.equals(pinned.uniq_id)) list.remove(i);
        }
        pinned.isPinned = true;
        list.add(0, pinned);
    }

    /**
     * tlgrm.ru packs are not written to the local cache
     */
    public static void cacheOnlyVKStickers(ArrayList<StickerPack> list) {
        ArrayList<StickerPack> vk = new ArrayList<>(list.size());
        for (StickerPack pack : list) {
            if (pack.type == StickerPack.TYPE_VK) vk.add(pack);
        }
        // The database is not touched when no pack has the VK type.
        if (!vk.isEmpty()) DBHelper.getDB().cacheStickers(vk);
    }

    public static void setInstalledStickers(ArrayList<StickerPack> list) {
        // All ids are collected first so that setInstalled can mark the whole list in one pass.
        CheckInstalled checkInstalled = new CheckInstalled();
        for (StickerPack pack : list) {
            checkInstalled.addId(pack.uniq_id);
        }
        checkInstalled.setInstalled(list);
    }

    public static void sortStickersByDate(ArrayList<StickerPack> list) {
        Collections.sort(list, new Comparator<StickerPack>() {
            @Override
            public int compare(StickerPack a, StickerPack b) {
                // Sorts descending by date, so dates 5 and 9 end up as 9, 5. Equal dates keep
                // their order because Collections.sort is stable.
                return a.date < b.date ? 1 : (a.date > b.date ? -1 : 0);
            }
        });
    }

    /**
     * Requests each source's host and stores "serv.TAG.host.disabled", which StickerApi reads.
     */
    public static void pingServers() {
        // The VK host pattern is filled with the method name and then the query is appended; each
        // group id is appended to owner_id.
        String vk = String.format(Api_vkgroups.getVKHost(), "wall.get") + "count=1&filter=owner&owner_id=";
        ping("1", vk + Api_vkgroups.GROUP_1);
        ping("2", vk + Api_vkgroups.GROUP_2);
        ping("3", "http://tlgrm.ru/stickers");
        ping("r", ApiReserve.getHost() + "/stickers/get?count=0");
    }

    private static void ping(String tag, String url) {
        NetUtils net = new NetUtils().withTimeout(7000);
        net.getUrlRequest(url);
        // The flag is true only when the last exception is a host-not-available one; success or
        // any other error stores false, so a reachable host clears an earlier flag.
        Sets.set("serv." + tag + ".host.disabled", NetUtils.isHostNotAvailableException(net.getLastException()));
    }
}
