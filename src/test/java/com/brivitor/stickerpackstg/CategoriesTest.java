/*
 * Checks that picking a category, from the search dropdown or from the drawer, fills the grid with
 * packs carrying that tag. It also checks that the drawer's category block expands and collapses.
 * The expected counts (eleven dropdown entries, five categories at version 2) come from the data
 * the app receives in tests.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivitor.stickerpackstg.api.Categories;
import com.brivitor.stickerpackstg.entity.InstantAutoComplete;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.Sets;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * The condition holds only when the grid is non-empty and every pack's lowercased source text
     * contains the tag. An empty grid keeps waiting, and a tag with capitals could never match.
     */
    static void waitForTagResults(final MainActivity activity, final String tag) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter packs = AppRun.grid(activity).getOriginalAdapter();
                for (int i = 0; i < packs.getCount(); i++) {
                    if (!((StickerPack) packs.getItem(i)).getSourceText().toLowerCase().contains(tag)) return false;
                }
                return packs.getCount() > 0;
            }
        });
    }

    @Test
    public void dropdownAndDrawerCategoriesSearchTheirTag() throws Exception {
        final MainActivity activity = AppRun.start().get();
        final InstantAutoComplete search = (InstantAutoComplete) activity.findViewById(R.id.editTextSearch);
        search.performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.isPopupShowing() && search.getAdapter().getCount() == 11;
            }
        });
        // The listener needs an AdapterView parent; a ListView built over the search adapter lets
        // it read the entry at position 1, the second one.
        ListView dropdown = new ListView(activity);
        dropdown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropdown, null, 1, 1);
        assertEquals("#anime", search.getText().toString());
        waitForTagResults(activity, "#anime");

        // The stored category version reaching 2 shows the category list has been fetched, so the
        // singleton can be read afterwards.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Sets.getInteger("cat_version", 0) == 2;
            }
        });
        assertEquals(Arrays.asList("Animals", "Games", "Memes", "Music", "Sport"), Categories.getInstance().getItems());

        // Identifier 9 toggles the category block: first tap adds the five categories to the 12
        // base items, and the later tap removes them again. Identifier 904 is the entry that
        // yields #sport results.
        AppRun.clickDrawer(activity, 9);
        assertEquals(12 + 5, activity.drawer.getDrawerItems().size());
        AppRun.clickDrawer(activity, 904);
        waitForTagResults(activity, "#sport");
        AppRun.clickDrawer(activity, 9);
        assertEquals(12, activity.drawer.getDrawerItems().size());
    }
}
