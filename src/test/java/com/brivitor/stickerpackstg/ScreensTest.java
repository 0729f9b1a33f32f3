/*
 * Covers screens reached from the main list: links inside pack text, the bookmarks screen and the
 * compact/full layout switch. Robolectric records started intents without launching them. Each
 * test therefore pops the intent from the activity shadow and builds ActivityFragments from that
 * intent itself.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.LinkParser;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.Sets;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Reads the unwrapped adapter, so header and footer views are not counted.
     */
    static ListAdapter packs(android.app.Activity activity) {
        return AppRun.grid(activity).getOriginalAdapter();
    }

    @Test
    public void hashtagOpensItsSearchScreenAndMentionOpensVk() throws Exception {
        MainActivity activity = AppRun.start().get();
        // parseLinks drops the bracket markup and keeps only the display name. The test relies on
        // span 0 being the hashtag and span 1 the mention.
        Spanned text = (Spanned) LinkParser.parseLinks("Funny Cats #animals by [id5|Bob]");
        assertEquals("Funny Cats #animals by Bob", text.toString());
        LinkParser.LinkSpan[] spans = text.getSpans(0, text.length(), LinkParser.LinkSpan.class);
        View view = activity.findViewById(R.id.textViewTotalCount);

        spans[1].onClick(view);
        // getNextStartedActivity removes the intent it returns, so the next call below gets the
        // hashtag's intent.
        assertEquals("http://vk.com/id5", shadowOf(activity).getNextStartedActivity().getDataString());

        spans[0].onClick(view);
        Intent search = shadowOf(activity).getNextStartedActivity();
        final ActivityFragments screen = Robolectric.buildActivity(ActivityFragments.class, search).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // More than three results shows the search actually ran rather than returning a
                // single hit.
                return packs(screen).getCount() > 3;
            }
        });
        for (int i = 0; i < packs(screen).getCount(); i++) {
            assertTrue(((StickerPack) packs(screen).getItem(i)).getSourceText().contains("#animals"));
        }
        assertEquals("Search: #animals", screen.getTitle());
    }

    @Test
    public void bookmarksScreenListsNewestFirstAndClearsAll() throws Exception {
        MainActivity activity = AppRun.start().get();
        AppRun.clickDrawer(activity, 7);
        Intent bookmarks = shadowOf(activity).getNextStartedActivity();
        // With no bookmarks saved, the status text shows favourite_empty once loading finishes.
        final ActivityFragments empty = Robolectric.buildActivity(ActivityFragments.class, bookmarks).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getString(R.string.favourite_empty).equals(
                        ((TextView) empty.findViewById(R.id.textViewStatus)).getText().toString());
            }
        });
        // The home button finishes the screen instead of navigating elsewhere.
        empty.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(empty.isFinishing());

        // Item 2 is bookmarked before item 3, so newest-first ordering puts item 3 at position 0.
        DBHelper.getDB().addBookmark((StickerPack) packs(activity).getItem(2));
        DBHelper.getDB().addBookmark((StickerPack) packs(activity).getItem(3));
        // A fresh controller from the same intent reloads the list from the database, now holding
        // two bookmarks.
        final ActivityController<ActivityFragments> controller = Robolectric.buildActivity(ActivityFragments.class, bookmarks).setup();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return packs(controller.get()).getCount() == 2;
            }
        });
        assertEquals(((StickerPack) packs(activity).getItem(3)).uniq_id, ((StickerPack) packs(controller.get()).getItem(0)).uniq_id);

        // Menu item 1 on the first fragment opens a confirmation dialog; its positive button
        // clears all bookmarks. idle then runs the posted list refresh.
        controller.get().getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(0, packs(controller.get()).getCount());
        assertTrue(DBHelper.getDB().getBookmarksIds().isEmpty());
        // Back on this screen finishes it.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void compactViewIsChosenInTheMenuAndKeptAcrossStarts() throws Exception {
        MainActivity activity = AppRun.start().get();
        // Choosing compact stores compact_view, and idle lets the grid rebuild. Child 1 then uses
        // the layout containing stickerImageMini.
        AppRun.list(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_view_compact));
        assertTrue(Sets.getBoolean("compact_view", false));
        AppRun.idle();
        assertTrue(AppRun.grid(activity).getChildAt(1).findViewById(R.id.stickerImageMini) != null);

        // The second start keeps compact mode because reset does not clear values stored through
        // Sets.
        MainActivity again = AppRun.start().get();
        assertTrue(AppRun.grid(again).getChildAt(1).findViewById(R.id.stickerImageMini) != null);
        AppRun.list(again).onOptionsItemSelected(new RoboMenuItem(R.id.action_view_full));
        AppRun.idle();
        // Switching to full view brings back the layout that contains buttonAdd.
        assertTrue(AppRun.grid(again).getChildAt(1).findViewById(R.id.buttonAdd) != null);
    }
}
