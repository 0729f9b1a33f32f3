/*
 * Checks DBHelper's local store through the shared instance that DBHelper.getDB() hands out. The
 * tests cover paging and searching the cached pack list, the ignored-id filter, reopening after a
 * failed open, and the installed-id table as read by CheckInstalled. Each test first calls
 * AppRun.reset(). The helper pack builds entries, and ids turns a result list into one comparable
 * string.
 */
package com.brivitor.stickerpackstg.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitor.stickerpackstg.AppRun;
import com.brivitor.stickerpackstg.entity.StickerPack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    static StickerPack pack(String id, long date, String text) {
        StickerPack pack = new StickerPack();
        pack.uniq_id = id;
        pack.date = date;
        pack.setText(text);
        pack.image_url = "";
        pack.sticker_url = "https://t.me/addstickers/" + id;
        return pack;
    }

    /**
     * Joins ids with single spaces in list order, so one assertion checks both which packs came
     * back and their order; an empty list gives an empty string.
     */
    static String ids(ArrayList<StickerPack> packs) {
        StringBuilder sb = new StringBuilder();
        for (StickerPack pack : packs) sb.append(pack.uniq_id).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void cachePagesNewestFirstSearchesTextAndLinkAndDropsIgnoredIds() throws Exception {
        AppRun.reset();
        DBHelper db = DBHelper.getDB();
        // The packs are cached out of date order (1, 3, 2), and the id b's carries a single quote
        // that the later asserts expect back unchanged.
        db.cacheStickers(new ArrayList<>(Arrays.asList(pack("a", 1, "Old Cats"), pack("b's", 3, "New"), pack("c", 2, "Mid"))));
        // Caching c again with new text must replace its row, not add one: the count stays 3, and
        // dogs, which only the new text holds, finds c.
        db.cacheStickers(new ArrayList<>(Arrays.asList(pack("c", 2, "Mid Dogs"))));
        assertEquals(3, db.getCachedCount());
        // Pages run newest first by date. Size 2 at offset 0 gives dates 3 and 2 (b's, c), and
        // offset 2 gives date 1 (a). Offset 4 is past the end and gives null rather than an empty
        // list.
        assertEquals("b's c", ids(db.getStickersCache(2, 0)));
        assertEquals("a", ids(db.getStickersCache(2, 2)));
        assertNull(db.getStickersCache(2, 4));
        // Matching dogs against Mid Dogs shows that case is ignored, and addstickers/a shows that
        // the sticker link is searched as well as the text.
        assertEquals("c", ids(db.getSearchStickers("dogs")));
        assertEquals("a", ids(db.getSearchStickers("addstickers/a")));

        // z matches no cached pack but is still stored, so the ignored count is 2; b's drops out
        // of the cached page while c and a keep their date order.
        db.saveIgnoredIds(new HashSet<>(Arrays.asList("b's", "z")));
        assertTrue(db.isIgnoredId("b's"));
        assertEquals("c a", ids(db.getStickersCache(5, 0)));
        assertEquals(2, db.getIgnoredCount());
    }

    @Test
    public void aDatabaseThatDidNotOpenIsOpenedAgainOnTheNextCall() throws Exception {
        AppRun.reset();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("database.db");
        file.delete();
        // A directory at the database path makes the first open fail.
        assertTrue(file.mkdirs());
        // The failed open must not throw here.
        DBHelper.getDB();
        // Once the directory is gone, the next getDB() must open the database anew for addBookmark
        // to return 1.
        assertTrue(file.delete());
        assertEquals(1, DBHelper.getDB().addBookmark(pack("a", 1, "Cats")));
    }

    @Test
    public void installedMarksFollowTheInstalledTableWhateverTheQuotes() throws Exception {
        AppRun.reset();
        DBHelper db = DBHelper.getDB();
        db.saveInstalledId("q\"1");
        db.saveInstalledId("plain");
        ArrayList<StickerPack> packs = new ArrayList<>(Arrays.asList(pack("q\"1", 1, "x"), pack("plain", 1, "y"), pack("other", 1, "z")));
        // addId collects the ids and setInstalled marks each pack whose id is in the installed
        // table; other was never saved, so it stays unmarked.
        CheckInstalled check = new CheckInstalled();
        for (StickerPack pack : packs) check.addId(pack.uniq_id);
        check.setInstalled(packs);
        assertTrue(packs.get(0).isInstalled && packs.get(1).isInstalled);
        assertFalse(packs.get(2).isInstalled);
        db.clearInstalledId("plain");
        // getInstalledIds takes a ready-quoted comma list: "q""1" (inner quote doubled), "plain"
        // and an empty ''. After plain is cleared, only q"1 is returned.
        assertEquals(new HashSet<>(Arrays.asList("q\"1")), db.getInstalledIds("\"q\"\"1\",\"plain\",''"));
    }
}
