/*
 * Exercises the sticker sources directly against the data served in tests. It covers paging and
 * end-of-list rules for Api_vkgroups, Api_tlgrm_ru and ApiReserve, post parsing by language,
 * ignore list and pinning, search, and the state written by Firebase.syncState. fresh resets
 * static state before each test and sets English with a start count of 2, because parseStickers
 * reads mLangEN.
 */
package com.brivitor.stickerpackstg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitor.stickerpackstg.AppRun;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Before
    public void fresh() throws Exception {
        AppRun.reset();
        MainActivity.mLangEN = true;
        MainActivity.mAppStartCount = 2;
    }

    /**
     * Keeps uniq_id values in list order, so equality checks also check ordering.
     */
    static List<String> ids(List<StickerPack> packs) {
        List<String> ids = new ArrayList<>();
        for (StickerPack pack : packs) ids.add(pack.uniq_id);
        return ids;
    }

    @Test
    public void vkPagesByRawItemsAndEndsOnAShortPage() {
        Api_vkgroups vk = new Api_vkgroups(Api_vkgroups.GROUP_2, "2");
        // With 10 per request and 25 in total, offsets go 10, 20, 25. The third page holds only 5
        // items and sets mListIsEnd.
        vk.setRequestCount(10);
        vk.getStickers();
        assertEquals(10, vk.mOffset);
        assertEquals(25, vk.mTotalCount);
        vk.getStickers();
        assertFalse(vk.mListIsEnd);
        List<StickerPack> last = vk.getStickers();
        assertEquals(25, vk.mOffset);
        assertTrue(vk.mListIsEnd);
        assertEquals(Arrays.asList("-97263880_115", "-97263880_116", "-97263880_117", "-97263880_118", "-97263880_119"), ids(last));
    }

    @Test
    public void parseStickersKeepsPackPostsByLanguageIgnoreListAndPinning() throws Exception {
        // Marks post 1_7 as ignored for the parse below.
        DBHelper.getDB().saveIgnoredIds(new HashSet<>(Arrays.asList("1_7")));
        JSONArray posts = new JSONArray("[{owner_id:1,id:1,date:5,text:'no link here'},"
                + "{owner_id:1,id:2,date:5,text:'ru https://t.me/addstickers/A #!ru'},"
                + "{owner_id:1,id:3,date:5,text:'en https://t.me/addstickers/B #!e'},"
                + "{owner_id:1,id:4,date:5,text:'rules https://t.me/addstickers/C',is_pinned:1},"
                + "{owner_id:1,id:5,date:5,text:'partner #tgstickers',is_pinned:1},"
                + "{owner_id:1,id:6,date:5,text:'shared',copy_history:[{text:'Sloth',attachments:["
                + "{type:'link',link:{url:'https://t.me/addstickers/Sloth'}},{type:'photo',photo:{photo_130:'p130'}}]}]},"
                + "{owner_id:1,id:7,date:5,text:'ignored https://t.me/addstickers/D'}]");
        // Of the seven posts, 1_1 has no link and is dropped. 1_2 has the #!ru marker and is
        // dropped in English. 1_4 is pinned with a plain link and is dropped, while 1_5 is pinned
        // with #tgstickers and kept as showForce. 1_6 takes its link, photo and text from
        // copy_history, and 1_7 is on the ignore list.
        List<StickerPack> packs = Api_vkgroups.parseStickers(posts);
        assertEquals(Arrays.asList("1_3", "1_5", "1_6"), ids(packs));
        assertTrue(packs.get(1).showForce);
        assertEquals("https://t.me/addstickers/Sloth", packs.get(2).sticker_url);
        assertEquals("p130", packs.get(2).image_url);
        assertEquals("shared\nSloth", packs.get(2).getSourceText());
        // Passing true keeps ignored posts, so 1_7 appears at the end.
        assertEquals(Arrays.asList("1_3", "1_5", "1_6", "1_7"), ids(Api_vkgroups.parseStickers(posts, true)));

        MainActivity.mLangEN = false;
        // Switching language swaps 1_3 for 1_2 and leaves the other kept posts unchanged.
        assertEquals(Arrays.asList("1_2", "1_5", "1_6"), ids(Api_vkgroups.parseStickers(posts)));
    }

    @Test
    public void vkSearchAddsHashtagHitsOnce() {
        Api_vkgroups vk = new Api_vkgroups(Api_vkgroups.GROUP_2, "2");
        // Ids are compared as a set against the list, so any pack found twice would make the sizes
        // differ.
        List<StickerPack> found = vk.search("Animals");
        assertEquals(new HashSet<>(ids(found)).size(), found.size());
        assertTrue(ids(found).containsAll(Arrays.asList("-97263880_100", "-97263880_101", "-97263880_154")));

        AppRun.networkDown(true);
        try {
            // A failed search returns null, not an empty list, so callers can tell failure from no
            // results.
            assertEquals(null, new Api_vkgroups(Api_vkgroups.GROUP_2, "2").search("animals"));
        } finally {
            AppRun.networkDown(false);
        }
    }

    @Test
    public void tlgrmReadsFromTheLastPageDownAndEndsAtPageZero() {
        Api_tlgrm_ru tlgrm = new Api_tlgrm_ru();
        // Pages of four from a total of 12. The third call still leaves mListIsEnd false, the
        // fourth sets it, and tlgrmru.last_index ends at 3.
        assertEquals(Arrays.asList("memes_tl", "winter_tl", "space_tl", "food_tl"), ids(tlgrm.getStickers()));
        assertEquals(12, tlgrm.getTotal());
        assertEquals(Arrays.asList("coffee_tl", "music_tl", "pandas_tl", "robots_tl"), ids(tlgrm.getStickers()));
        tlgrm.getStickers();
        assertFalse(tlgrm.mListIsEnd);
        tlgrm.getStickers();
        assertTrue(tlgrm.mListIsEnd);
        assertEquals(3, Sets.getInteger("tlgrmru.last_index", -1));

        // reset clears the end flag. Search then matches a substring of the title, so both panda
        // and pand find the pack.
        tlgrm.reset();
        assertFalse(tlgrm.mListIsEnd);
        assertEquals(Arrays.asList("pandas_tl"), ids(tlgrm.search("panda")));
        assertEquals("Панды (Pandas)", tlgrm.search("pand").get(0).getSourceText());
    }

    @Test
    public void reserveServesTotalsPagesAndSearch() throws Exception {
        ApiReserve reserve = new ApiReserve();
        // A total of 35 read in pages of 30 ends on the second, five-item page.
        assertEquals(35, reserve.requestTotal());
        reserve.setRequestCount(30);
        reserve.getStickers();
        assertFalse(reserve.mListIsEnd);
        reserve.getStickers();
        assertTrue(reserve.mListIsEnd);
        assertTrue(ids(new ApiReserve().search("Sloth")).contains("-97263880_154"));
    }

    @Test
    public void firebaseSyncStoresIgnoredIdsFromTheLastSavedOneAndAppParameters() {
        // Sync starts from ignored id 1 and moves the stored counter to 3. It adds the listed ids
        // to the ignore table, leaves -97263880_103 unignored, and overwrites serv.3.enabled, set
        // false here, with true.
        Sets.set("ignored.last.id", 1);
        Sets.set("serv.3.enabled", false);
        new Firebase().syncState();
        DBHelper db = DBHelper.getDB();
        assertTrue(db.isIgnoredId("memes_tl") && db.isIgnoredId("-85480580_104"));
        assertFalse(db.isIgnoredId("-97263880_103"));
        assertEquals(3, Sets.getInteger("ignored.last.id", 0));
        assertEquals(3, Sets.getInteger("unused_offset", 0));
        assertTrue(Sets.getBoolean("serv.3.enabled", false));
        assertEquals("-97263880_109", Sets.getString("pinned_post", ""));
        assertEquals("Get it", Sets.getString("pinned_button", ""));
    }
}
