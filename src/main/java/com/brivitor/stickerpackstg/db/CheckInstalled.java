/*
 * Builds a quoted SQL id list from packs, fetches which of those ids are installed, and flags the
 * matching packs.
 */
package com.brivitor.stickerpackstg.db;

import com.brivitor.stickerpackstg.entity.StickerPack;

import java.util.ArrayList;
import java.util.HashSet;

public class CheckInstalled {

    private final StringBuilder idsBuilder;

    public CheckInstalled() {
        idsBuilder = new StringBuilder();
    }

    public void addId(String id) {
        // ids end up inside a SQL IN(...) list, so embedded quotes are doubled
        idsBuilder.append('"').append(String.valueOf(id).replace("\"", "\"\"")).append("\",");
    }

    public void setInstalled(ArrayList<StickerPack> list) {

        // The final '' follows the trailing comma left by addId; with no ids the list is just ''.
        // Each call appends again, so call it once per instance.
        final String ids = idsBuilder.append("''").toString();

        HashSet<String> installedIds = DBHelper.getDB().getInstalledIds(ids);

        for (StickerPack p : list) {
            if (installedIds.contains(p.uniq_id)) {
                p.isInstalled = true;
            }
        }
    }
}
