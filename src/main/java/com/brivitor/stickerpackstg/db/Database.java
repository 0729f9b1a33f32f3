/*
 * Defines the SQLite schema behind DBHelper: table and column names, the create statements, and
 * the steps that bring older files up to version 6. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is lower, both from within getWritableDatabase or
 * getReadableDatabase in openDb. The opened connection is kept in the public field db, which
 * DBHelper uses for its queries.
 */
package com.brivitor.stickerpackstg.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivitor.stickerpackstg.utils.Analytics;

public class Database extends SQLiteOpenHelper {

    static final String TABLE_FAV = "favourite";

    static final String TABLE_IGNORE = "ignore_ids";
    static final String TABLE_INSTALLED = "installed_ids";
    static final String TABLE_CATEGORIES = "categories";

    static final String TABLE_STICKERS = "stickers";

    static final String _STICKER_ID = "s_id";
    static final String _STICKER_TEXT = "s_text";
    static final String _STICKER_IMAGE = "s_image";
    static final String _STICKER_LINK = "s_link";
    static final String _PUBLISH_DATE = "s_publish_date";
    static final String _SHOW_FORCE = "s_force";
    static final String _TYPE = "s_type";
    static final String _SEARCH_FIELD = "search_field";

    static final String _POST_ID = "_id";
    static final String _POST_UNIQ_ID = "uniq_id";
    static final String _TEXT = "text";
    static final String _IMAGE_LINK = "image_link";
    static final String _STICKERS_LINK = "stickers_link";
    static final String _POST_DATE = "post_date";

    /**
     * Both tables name their single column item_id, so these two constants refer to the same
     * column name in different tables.
     */
    static final String _IGNORE_ID = "item_id";
    static final String _INSTALLED_ID = "item_id";

    static final String _CAT_NAME = "name";
    static final String _CAT_TITLE = "title";
    static final String _CAT_TITLE_RU = "title_ru";
    static final String _CAT_TAG = "tag";
    static final String _CAT_ICON = "icon";


    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing files, so each schema change
     * needs a matching step there for older versions.
     */
    static final int DATABASE_VERSION = 6;


    private static final String CREATE_FAVOURITE = "CREATE TABLE " + TABLE_FAV + " (" + _POST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + _POST_UNIQ_ID + " TEXT, " + _TEXT + " TEXT, " + _IMAGE_LINK + " TEXT, " + _STICKERS_LINK + " TEXT," + _POST_DATE + " INTEGER," + "type" + " INTEGER);";

    private static final String CREATE_IGNORE_IDS_TABLE = "CREATE TABLE " + TABLE_IGNORE + " (" + _IGNORE_ID + " TEXT UNIQUE PRIMARY KEY ); ";
    private static final String CREATE_INSTALLED_IDS_TABLE = "CREATE TABLE " + TABLE_INSTALLED + " (" + _INSTALLED_ID + " TEXT UNIQUE PRIMARY KEY ); ";
    private static final String CREATE_CATEGORIES = "CREATE TABLE " + TABLE_CATEGORIES + " (" + _CAT_NAME + " TEXT, " + _CAT_TAG + " TEXT, " + _CAT_TITLE + " TEXT, " + _CAT_TITLE_RU + " TEXT, " + _CAT_ICON + " TEXT ); ";


    /**
     * The UNIQUE s_id lets cacheStickers replace a pack's row by id with CONFLICT_REPLACE.
     */
    private static final String CREATE_TABLE_STICKERS = "CREATE TABLE " + TABLE_STICKERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + _STICKER_ID + " TEXT UNIQUE, " + _TYPE + " INTEGER, " + _STICKER_TEXT + " TEXT, " + _STICKER_IMAGE + " TEXT, " + _STICKER_LINK + " TEXT, " + _SHOW_FORCE + " INTEGER, " + _PUBLISH_DATE + " INTEGER," + _SEARCH_FIELD + " TEXT);";


    /**
     * Stays null until openDb() or openDbReadOnly() succeeds; DBHelper.getDB() treats null as a
     * failed open and tries again.
     */
    public SQLiteDatabase db;

    public Database(Context context) {
        super(context, "database.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in order; the first that fails stops the rest, and the error is only
        // printed.
        try {
            db.execSQL(CREATE_FAVOURITE);
            db.execSQL(CREATE_IGNORE_IDS_TABLE);
            db.execSQL(CREATE_INSTALLED_IDS_TABLE);

            db.execSQL(CREATE_CATEGORIES);

            db.execSQL(CREATE_TABLE_STICKERS);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps are cumulative: a file at version 4 skips this block, drops and recreates
        // categories, then creates stickers, while one at version 2 runs all three blocks. There
        // is no catch here, so a failure reaches openDb's handler.
        if (oldVersion < 3) {
            db.execSQL(CREATE_FAVOURITE);
            db.execSQL(CREATE_IGNORE_IDS_TABLE);
            db.execSQL(CREATE_INSTALLED_IDS_TABLE);

            db.execSQL("DROP TABLE IF EXISTS tlgrmru");
        }
        if (oldVersion < 5) {
            // Dropping before recreating discards any saved categories on this upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
            db.execSQL(CREATE_CATEGORIES);
        }

        if (oldVersion < 6) {
            db.execSQL(CREATE_TABLE_STICKERS);
        }

    }

    public void openDb() {
        try {
            // When a writable handle cannot be had, a read-only one is tried; a failure of that
            // too goes to Analytics and leaves db as it was.
            try {
                db = getWritableDatabase();
            } catch (SQLiteException ex) {
                db = getReadableDatabase();
            }
        } catch (Exception e) {
            Analytics.sendError("database", e);
        }
    }


    public void openDbReadOnly() {
        try {
            db = getReadableDatabase();
        } catch (Exception e) {
            Analytics.sendError("database", e);
        }
    }

    public boolean isRowExists(String tableName, String column, String value) {
        try {

            // Only value is bound as a parameter; table and column go into the statement text as
            // given. Returns false when no row matches or the query throws.
            Cursor cursor = this.db.rawQuery("SELECT COUNT(1) FROM " + tableName + " WHERE " + column + "=?", new String[]{value});
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count > 0;
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
