/*
 * Serves sticker packs from the local database cache, paging with the inherited offset and page
 * size, and passes searches straight to the database helper.
 */
package com.brivitor.stickerpackstg.api;

import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;

import java.util.ArrayList;

public class ApiDB extends StickerApi {

    @Override
    public ArrayList<StickerPack> getStickers() {
        DBHelper dbhelper = DBHelper.getDB();
        ArrayList<StickerPack> result = dbhelper.getStickersCache(mRequestCount, mOffset);
        if (result != null) {
            // The offset moves by the rows returned, and a short page, say 7 rows when 20 were
            // asked for, marks the list as ended.
            mOffset += result.size();
            if (result.size() < mRequestCount)
                mListIsEnd = true;
        }
        return result;
    }

    @Override
    public ArrayList<StickerPack> search(String query) {
        return DBHelper.getDB().getSearchStickers(query);
    }
}
