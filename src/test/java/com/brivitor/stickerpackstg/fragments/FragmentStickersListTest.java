/*
 * Drives FragmentStickersList inside a running MainActivity. The tests cover the first page merged
 * from several sources, the next page when the grid reaches its end, the fallback to the cached
 * list or to an error with a reload button when requests fail, and search. Most waits go through
 * waitForCount, which holds until the adapter has the expected number of packs and the fragment
 * has stopped loading. An assertion after it therefore reads a settled list.
 */
package com.brivitor.stickerpackstg.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivitor.stickerpackstg.AppRun;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.entity.StickerPack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentStickersListTest {

    /**
     * Reads the grid's original adapter rather than the wrapping one, so each item is cast as a
     * StickerPack.
     */
    static List<String> ids(MainActivity activity) {
        ListAdapter adapter = AppRun.grid(activity).getOriginalAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((StickerPack) adapter.getItem(i)).uniq_id);
        return ids;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The count alone could match the old list while a load or search is still running, so
     * flag_is_loading must also be false.
     */
    static void waitForCount(final MainActivity activity, final int count) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ids(activity).size() == count && !AppRun.list(activity).flag_is_loading;
            }
        });
    }

    @Test
    public void browsesMergedSourcesAndLoadsTheNextPageAtTheEnd() throws Exception {
        MainActivity activity = AppRun.start().get();
        FragmentStickersList list = AppRun.list(activity);
        // The first load shows 33 packs with ids of several forms, while some later ids are held
        // back; the total line already reports 41.
        waitForCount(activity, 33);
        List<String> first = ids(activity);
        assertTrue(first.contains("-97263880_100") && first.contains("-85480580_100") && first.contains("food_tl"));
        assertFalse(first.contains("-97263880_103") || first.contains("memes_tl") || first.contains("-85480580_104"));
        assertEquals("Sticker packs: 41", text(activity, R.id.textViewTotalCount));

        // The first visible item is 30 and 4 are visible, and 30 + 4 = 34 is the whole item count,
        // so the end is on screen; the next page brings the list to 37, robots_tl among them.
        list.onScrollListener.onScroll(AppRun.grid(activity), 30, 4, 34);
        waitForCount(activity, 37);
        assertTrue(ids(activity).contains("robots_tl"));
    }

    @Test
    public void whenEverySourceFailsShowsTheCacheOrAnErrorWithReload() throws Exception {
        MainActivity activity = AppRun.start().get();
        waitForCount(activity, 33);
        // The finished load above left the packs that the following activities fall back on.
        activity.finish();

        AppRun.networkDown(true);
        try {
            // With requests failing, a new activity still shows the 33 packs and says in the total
            // line that it is using the cache.
            MainActivity cached = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForCount(cached, 33);
            assertTrue(text(cached, R.id.textViewTotalCount).startsWith("Server is not available. Using cache list."));

            // With the stickers table emptied there is nothing to fall back on, so the next
            // activity shows load_error_unknown and the reload button.
            com.brivitor.stickerpackstg.db.DBHelper.getDB().db.delete("stickers", null, null);
            final MainActivity empty = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
            AppRun.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return empty.findViewById(R.id.btnReload).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(empty.getString(R.string.load_error_unknown), text(empty, R.id.textViewStatus));

            // Once requests work again, the reload button loads the full list.
            AppRun.networkDown(false);
            empty.findViewById(R.id.btnReload).performClick();
            waitForCount(empty, 33);
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests without
            // network.
            AppRun.networkDown(false);
        }
    }

    @Test
    public void searchesAfterTypingStopsAndXReturnsToTheList() throws Exception {
        MainActivity activity = AppRun.start().get();
        FragmentStickersList list = AppRun.list(activity);
        waitForCount(activity, 33);

        // One letter must not start a search: the list stays at 33 right away and again after a
        // 1.5 s pause.
        list.editSearch.setText("c");
        waitForCount(activity, 33);
        Thread.sleep(1500);
        waitForCount(activity, 33);

        // A longer query runs once typing stops; three packs match cats and the total line reads
        // Found: 3.
        list.editSearch.setText("cats");
        waitForCount(activity, 3);
        assertEquals("Found: 3", text(activity, R.id.textViewTotalCount));

        // Clearing the text and pressing btnSearch brings back the 33-pack list.
        list.editSearch.setText("");
        activity.findViewById(R.id.btnSearch).performClick();
        waitForCount(activity, 33);
    }

    @Test
    public void searchFindsTlgrmPacksThenTheCacheThenNothing() throws Exception {
        MainActivity activity = AppRun.start().get();
        FragmentStickersList list = AppRun.list(activity);
        waitForCount(activity, 33);

        // Calling search() directly, each query expects exactly one outcome: kit gives only
        // kitties_tl, lazysloth gives only -97263880_154, and zzzz gives the search_not_found
        // status.
        list.search("kit");
        waitForCount(activity, 1);
        assertEquals("kitties_tl", ids(activity).get(0));

        list.search("lazysloth");
        waitForCount(activity, 1);
        assertEquals("-97263880_154", ids(activity).get(0));

        list.search("zzzz");
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.textViewStatus).equals(activity.getString(R.string.search_not_found));
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewStatus).getVisibility());
    }
}
