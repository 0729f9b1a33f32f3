/*
 * Wraps one shared SQLite connection holding bookmarks, installed and ignored pack ids, categories
 * and a local cache of sticker packs. getDB() hands out a process-wide instance and rebuilds it
 * whenever the last one failed to open, while the batch writes saveIgnoredIds, cacheStickers and
 * saveCategories each run in one transaction under the static LOCK. Rows read back become
 * StickerPack or Category objects, and sticker lists pass through CheckInstalled so each pack's
 * isInstalled flag follows the installed-ids table. Most methods catch their own exceptions and
 * return null, zero or an empty set instead of throwing.
 */
package com.brivitor.stickerpackstg.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivitor.stickerpackstg.App;
import com.brivitor.stickerpackstg.entity.Category;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.MyLog;

import java.util.ArrayList;
import java.util.HashSet;

import org.acra.ACRA;

public class DBHelper extends Database {


    /**
     * Guards replacing the shared instance in getDB() as well as the transactional and cache
     * methods below that hold it, so none of these overlap within the process.
     */
    static final Object LOCK = new Object();
    private static DBHelper mDBInstance;

    /**
     * newInstance() returns null if construction throws, and a helper whose database did not open
     * keeps db null. Neither is kept: the next call tries again.
     */
    public static DBHelper getDB() {
        // Holding LOCK here means two threads cannot both build an instance; the second one sees
        // the first's result.
        synchronized (LOCK) {
            if (mDBInstance == null || mDBInstance.db == null) {
                mDBInstance = newInstance(App.getContext());
            }
            return mDBInstance;
        }
    }

    static DBHelper newInstance(Context context) {
        DBHelper db = null;
        try {
            db = new DBHelper(context);
            db.openDb();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return db;
    }

    public DBHelper(Context context) {
        super(context);
    }

    // FAVOURITES
    // -------------------------------------------------------------
    public int addBookmark(StickerPack simplePost) {
        // Inserts the pack as a new favourites row and returns the table's row count afterwards,
        // e.g. 3 when two bookmarks existed before; 0 means the count could not be read or a
        // statement threw.
        ContentValues cv = new ContentValues();
        cv.put(Database._TEXT, simplePost.getSourceText());
        cv.put(Database._IMAGE_LINK, simplePost.image_url);
        cv.put(Database._STICKERS_LINK, simplePost.sticker_url);
        cv.put("type", simplePost.type);
        cv.put(Database._POST_DATE, simplePost.date);
        cv.put(Database._POST_UNIQ_ID, simplePost.uniq_id);
        try {
            // insert() reports failure as -1 rather than throwing, so the count below is still
            // taken.
            long res = db.insert(Database.TABLE_FAV, null, cv);
            MyLog.log("insert result: " + res);
            Analytics.sendReport("Fav", "Add", "");
            Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM " + Database.TABLE_FAV, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return 0;
    }

    public void deleteBookmark(StickerPack simplePost) {
        try {
            // Removes every favourites row with this uniq_id, which is bound as a parameter; any
            // exception is ignored without logging.
            int res = db.delete(Database.TABLE_FAV, Database._POST_UNIQ_ID + "=?", new String[]{String.valueOf(simplePost.uniq_id)});
            MyLog.log("fav deleted: " + res);
        } catch (Exception e) {
        }
    }

    public ArrayList<StickerPack> getBookmarks() {
        try {
            // _id autoincrements, so ordering by it descending puts the latest bookmark first.
            Cursor cursor = db.rawQuery("SELECT * FROM " + Database.TABLE_FAV + " ORDER BY _id DESC", null);
            if (cursor != null) {

                // Returns an empty list when no bookmarks exist, and null only when the cursor is
                // null or a step throws.
                ArrayList<StickerPack> arrayList = new ArrayList<>(cursor.getCount());
                CheckInstalled checkInstalled = new CheckInstalled();
                if (cursor.moveToFirst()) {
                    int uniqCol = cursor.getColumnIndex(Database._POST_UNIQ_ID);
                    int textCol = cursor.getColumnIndex(Database._TEXT);
                    int imageCol = cursor.getColumnIndex(Database._IMAGE_LINK);
                    int linkCol = cursor.getColumnIndex(Database._STICKERS_LINK);
                    int postDateCol = cursor.getColumnIndex(Database._POST_DATE);
                    int typeCol = cursor.getColumnIndex("type");
                    do {
                        StickerPack simplePost = new StickerPack();
                        simplePost.uniq_id = cursor.getString(uniqCol);
                        simplePost.setText(cursor.getString(textCol));
                        simplePost.image_url = cursor.getString(imageCol);

                        simplePost.sticker_url = cursor.getString(linkCol);
                        simplePost.date = cursor.getLong(postDateCol);

                        simplePost.type = cursor.getInt(typeCol);
                        // Every row of the favourites table is a bookmark, so isFav is set without
                        // a lookup.
                        simplePost.isFav = true;
                        arrayList.add(simplePost);
                        checkInstalled.addId(simplePost.uniq_id);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // One query over all collected ids sets isInstalled, rather than a lookup per row.
                checkInstalled.setInstalled(arrayList);
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public HashSet<String> getInstalledIds(String idsList) {
        HashSet<String> installedIds = new HashSet<>();
        try {
            // idsList goes into IN(...) unchanged, so it must already be a quoted, comma-separated
            // list such as CheckInstalled builds.
            Cursor cursor = db.rawQuery("SELECT " + Database._INSTALLED_ID + " FROM " + Database.TABLE_INSTALLED + " WHERE " + Database._INSTALLED_ID + " IN(" + idsList + ")", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        installedIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            MyLog.log(e);
            Analytics.sendError("Bookmarks get error", e);
        }
        // On failure the set is empty, so every pack then reads as not installed.
        return installedIds;
    }

    public HashSet<String> getBookmarksIds() {
        try {
            // Returns the uniq_id of each favourite, or an empty set on error, so callers can test
            // membership without a null check.
            Cursor cursor = db.rawQuery("SELECT " + Database._POST_UNIQ_ID + " FROM " + Database.TABLE_FAV, null);
            if (cursor != null) {
                HashSet<String> ids = new HashSet<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return ids;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.sendError("Bookmarks get error", e);
        }
        return new HashSet<>(0);
    }

    public void clearBookmarks() {
        try {
            // A null where clause deletes every row and returns how many were removed, which is
            // sent in the report.
            int res = db.delete(Database.TABLE_FAV, null, null);
            MyLog.log("fav deleted all: " + res);
            Analytics.sendReport("Fav", "Cleared", res + "");
        } catch (Exception e) {

        }
    }

    public void dbClose() {
        if (db != null && db.isOpen()) {
            db.close();
            MyLog.log("db closed");
        } else {
            MyLog.log("db already closed");
        }
    }

    public void closeDBInstance() {
        try {
            dbClose();
            // close() from SQLiteOpenHelper then closes the helper's own database object as well.
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveIgnoredIds(HashSet<String> ids) {
        synchronized (LOCK) {
            try {
                // Ignoring the ids and dropping their cached packs share one transaction: on an
                // exception endOpenTransaction ends it unmarked, so both changes roll back
                // together.
                db.beginTransaction();

                ArrayList<String> escapedIds = new ArrayList<>(ids.size());
                for (String id : ids) {
                    ContentValues cv = new ContentValues(1);
                    cv.put(Database._IGNORE_ID, id);
                    // CONFLICT_IGNORE skips ids already in the ignore table, so saving the same id
                    // again changes nothing.
                    db.insertWithOnConflict(Database.TABLE_IGNORE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                    // ids are placed inside a quoted SQL list below
                    escapedIds.add(String.valueOf(id).replace("'", "''"));
                }


                // Example: ids a and o'b give 'a','o''b' (in set order), and the delete removes
                // cached packs whose s_id is either.
                final String idsString = "'" + TextUtils.join("','", escapedIds) + "'";
                final String where = " " + Database._STICKER_ID + " IN(" + idsString + ") ";
                int deletedCount = db.delete(Database.TABLE_STICKERS, where, null);
                MyLog.log("deleted count: " + deletedCount);

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                MyLog.log(e);
                endOpenTransaction();
            }
        }
    }

    public void removeIgnoredStickersPatch() {


        try {
            int count = getCachedCount();
            // Applies the same cleanup to every id in the ignore table at once; the cache counts
            // before and after are logged for comparison.
            String sql = "DELETE FROM " + Database.TABLE_STICKERS + " WHERE " + Database._STICKER_ID + " IN(SELECT " + Database._IGNORE_ID + " FROM " + Database.TABLE_IGNORE + ")";
            db.execSQL(sql);
            int count1 = getCachedCount();
            MyLog.log("removed ignored", count, count1);
        } catch (Exception e) {
            MyLog.log(e);
        }

    }

    public ArrayList<StickerPack> getStickersCache(int limit, int offset) {


        synchronized (LOCK) {

            // SQLite reads LIMIT a, b as offset a and count b, so offset 20 and limit 10 return
            // the 21st to 30th newest packs.
            final String limitsql = " ORDER BY " + Database._PUBLISH_DATE + " DESC LIMIT " + offset + ", " + limit;

            String sql = "SELECT * FROM " + Database.TABLE_STICKERS + limitsql;

            try {
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return null;
                }
                ArrayList<StickerPack> stickers = null;
                // No rows yields null, not an empty list, the same result as a failed query.
                if (cursor.moveToFirst()) {
                    stickers = readStickersFromCursor(cursor);
                }
                cursor.close();
                return stickers;
            } catch (Exception e) {
                MyLog.log(e);
            }
        }
        return null;
    }

    public void cacheStickers(ArrayList<StickerPack> stickers) {

        synchronized (LOCK) {

            try {
                db.beginTransaction();

                // A null list throws here, which the catch turns into a rollback with nothing
                // cached.
                for (StickerPack stickerPack : stickers) {

                    ContentValues cv = new ContentValues(5);

                    cv.put(Database._STICKER_ID, stickerPack.uniq_id);
                    cv.put(Database._TYPE, stickerPack.type);
                    cv.put(Database._STICKER_TEXT, stickerPack.getSourceText());
                    cv.put(Database._STICKER_IMAGE, stickerPack.image_url);
                    cv.put(Database._STICKER_LINK, stickerPack.sticker_url);
                    cv.put(Database._PUBLISH_DATE, stickerPack.date);
                    cv.put(Database._SHOW_FORCE, stickerPack.showForce ? 1 : 0);
                    // The search column holds the lowercased text plus link, e.g. text "Funny
                    // Cats" and link "Pack1" give "funny cats pack1".
                    String searchText = (stickerPack.getSourceText() + " " + stickerPack.sticker_url).toLowerCase();
                    cv.put(Database._SEARCH_FIELD, searchText);

                    // s_id is UNIQUE, so caching a pack again replaces its old row instead of
                    // failing.
                    db.insertWithOnConflict(Database.TABLE_STICKERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                MyLog.log(e);
                endOpenTransaction();
            }
        }
    }


    /**
     * After a failed statement, rolls back the transaction still open, so the database is not left
     * locked; nothing to do when beginTransaction or the commit itself failed.
     */
    private void endOpenTransaction() {
        if (db != null && db.inTransaction()) db.endTransaction();
    }

    public boolean isIgnoredId(String id) {
        // True when the id is in the ignore table; false when it is absent or the lookup throws.
        return isRowExists(Database.TABLE_IGNORE, Database._IGNORE_ID, id);
    }

    public void saveInstalledId(String id) {
        try {
            ContentValues cv = new ContentValues(1);
            cv.put(Database._INSTALLED_ID, id);
            // CONFLICT_IGNORE keeps an existing row, so saving the same id twice leaves one row.
            long result = db.insertWithOnConflict(Database.TABLE_INSTALLED, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            MyLog.log("" + result);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    public void clearInstalledId(String id) {
        try {
            // The id is bound as a parameter, so it needs no escaping.
            db.delete(Database.TABLE_INSTALLED, Database._INSTALLED_ID + "=?", new String[]{id});
        } catch (Exception e) {
        }
    }


    public void saveCategories(ArrayList<Category> categories) {

        synchronized (LOCK) {

            try {
                db.beginTransaction();
                // Emptying the table inside the transaction means the new list replaces the old
                // one whole, and on failure the old rows remain.
                db.delete(Database.TABLE_CATEGORIES, null, null);

                for (Category category : categories) {

                    ContentValues cv = new ContentValues(4);

                    cv.put(Database._CAT_NAME, category.mName);
                    cv.put(Database._CAT_TITLE, category.mTitle);
                    cv.put(Database._CAT_TITLE_RU, category.mTitleRu);
                    cv.put(Database._CAT_TAG, category.tag);
                    cv.put(Database._CAT_ICON, category.iconSrc == null ? "" : category.iconSrc);

                    db.insertWithOnConflict(Database.TABLE_CATEGORIES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                endOpenTransaction();
            }
        }
    }

    public ArrayList<Category> getCategories() {
        synchronized (LOCK) {

            try {
                String sql = "SELECT * FROM " + Database.TABLE_CATEGORIES;

                // Returns null for a null cursor or an error, and an empty list when no categories
                // are saved.
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return null;
                }
                ArrayList<Category> categories = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {

                    do {
                        Category category = new Category();
                        category.mName = cursor.getString(cursor.getColumnIndex(Database._CAT_NAME));
                        category.mTitle = cursor.getString(cursor.getColumnIndex(Database._CAT_TITLE));
                        category.tag = cursor.getString(cursor.getColumnIndex(Database._CAT_TAG));
                        category.mTitleRu = cursor.getString(cursor.getColumnIndex(Database._CAT_TITLE_RU));
                        category.iconSrc = cursor.getString(cursor.getColumnIndex(Database._CAT_ICON));

                        categories.add(category);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                return categories;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private ArrayList<StickerPack> readStickersFromCursor(Cursor cursor) {

        ArrayList<StickerPack> stickers = new ArrayList<>();

        final CheckInstalled checkInstalled = new CheckInstalled();

        // Rewinds the cursor itself, so callers may pass it at any position; rows become packs in
        // cursor order and one CheckInstalled query then sets isInstalled on all of them.
        if (cursor.moveToFirst()) {
            do {

                StickerPack stickerPack = new StickerPack();

                stickerPack.image_url = cursor.getString(cursor.getColumnIndex(Database._STICKER_IMAGE));
                stickerPack.sticker_url = cursor.getString(cursor.getColumnIndex(Database._STICKER_LINK));
                stickerPack.uniq_id = cursor.getString(cursor.getColumnIndex(Database._STICKER_ID));
                stickerPack.type = cursor.getInt(cursor.getColumnIndex(Database._TYPE));
                stickerPack.date = cursor.getLong(cursor.getColumnIndex(Database._PUBLISH_DATE));
                stickerPack.setText(cursor.getString(cursor.getColumnIndex(Database._STICKER_TEXT)));
                stickerPack.showForce = cursor.getInt(cursor.getColumnIndex(Database._SHOW_FORCE)) == 1;
                checkInstalled.addId(stickerPack.uniq_id);
                stickers.add(stickerPack);

            } while (cursor.moveToNext());
        }

        checkInstalled.setInstalled(stickers);

        return stickers;

    }

    public ArrayList<StickerPack> getSearchStickers(String search) {
        synchronized (LOCK) {


            // The term is bound and wrapped in %, so it matches anywhere in search_field; SQLite
            // LIKE ignores ASCII case, so mixed-case input still matches the lowercased column.
            String sql = "SELECT * FROM " + Database.TABLE_STICKERS + " WHERE " + Database._SEARCH_FIELD + " LIKE ?";


            final String limitsql = " ORDER BY " + Database._PUBLISH_DATE + " DESC";

            sql += limitsql;


            try {
                Cursor cursor = db.rawQuery(sql, new String[]{"%" + search + "%"});
                if (cursor == null) {
                    return null;
                }
                // Unlike getStickersCache, no match here gives an empty list rather than null.
                ArrayList<StickerPack> stickers = readStickersFromCursor(cursor);
                cursor.close();
                return stickers;
            } catch (Exception e) {
                MyLog.log(e);
            }
        }

        return null;
    }

    public StickerPack getPinnedPost(String pinnedId) {
        synchronized (LOCK) {

            try {
                // s_id is unique and LIMIT 1 applies, so at most one pack comes back; null when
                // the id is not cached or the query fails.
                String sql = "SELECT * FROM " + Database.TABLE_STICKERS + " WHERE " + Database._STICKER_ID + "=? LIMIT 1";


                Cursor cursor = db.rawQuery(sql, new String[]{pinnedId});

                ArrayList<StickerPack> stickers = readStickersFromCursor(cursor);
                cursor.close();

                if (stickers.size() <= 0) {
                    return null;
                }

                return stickers.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public int getIgnoredCount() {
        return getCount("SELECT COUNT(1) FROM " + Database.TABLE_IGNORE);
    }

    private int getCount(String query) {
        try {
            // Reads the first column of the first row; any failure, including a cursor with no
            // rows, gives 0.
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            MyLog.log(e);
        }
        return 0;
    }

    public int getCachedCount() {
        return getCount("SELECT COUNT(1) FROM " + Database.TABLE_STICKERS);
    }
}
