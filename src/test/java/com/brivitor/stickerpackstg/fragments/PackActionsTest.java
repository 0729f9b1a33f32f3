/*
 * Exercises what a user can do with a pack. The add button is tried with and without Telegram
 * present, and a pack with several links offers a choice. The row's context menu and popup handle
 * share, copy, bookmark and report, and there is also the preview dialog and
 * FragmentStickersList.getStickerLinks. Helpers scroll the grid to a pack's row, open its popup
 * and click an entry by its shown text. Started activities are read from Robolectric's shadow, so
 * the tests check intents instead of leaving the app.
 */
package com.brivitor.stickerpackstg.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivitor.stickerpackstg.AppRun;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.Sets;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PackActionsTest {

    /**
     * Registers org.telegram.messenger with the shadow package manager so the app finds Telegram
     * installed; without this call the add button goes through the install dialog.
     */
    static void installTelegram() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        telegram.versionCode = 1234;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(telegram);
    }

    /** the row the list shows for this pack, scrolled into view */
    static View row(MainActivity activity, String id) {
        // The grid's adapter can hold items that are not packs, hence the instanceof check;
        // positions are adapter positions.
        GridViewWithHeaderAndFooter grid = AppRun.grid(activity);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof StickerPack && ((StickerPack) item).uniq_id.equals(id)) {
                // setSelection scrolls the position into view, and idling the main looper for 100
                // ms lets the grid lay out. The child index is then the position minus the first
                // visible one; e.g. position 12 with first visible 10 gives child 2.
                grid.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return grid.getChildAt(i - grid.getFirstVisiblePosition());
            }
        }
        // An id not in the grid fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    static ListView listIn(View view) {
        // Depth-first search for the first ListView in a view tree, starting with the view itself;
        // it gives null when there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static Intent nextStarted(MainActivity activity) {
        // Robolectric removes the intent from its queue, so each call gives the next intent, or
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void clickPopup(MainActivity activity, View row, String title) {
        // Opens the row's popup, idles so the popup window exists, then clicks the entry titled
        // title in that window's list.
        row.findViewById(R.id.btnPopup).performClick();
        AppRun.idle();
        clickItem(listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), title);
    }

    static void clickItem(ListView items, String title) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries match by toString(), so title must be the exact shown text; performItemClick
            // gets a null view and i as both position and id.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void addWithoutTelegramAsksThenOpensTheLinkAndMarksItInstalled() throws Exception {
        MainActivity activity = AppRun.start().get();
        // Without Telegram the add button asks first. Ticking checkBoxHideAlert and pressing the
        // negative button opens the pack's link and stores hideAlert as true.
        row(activity, "-97263880_100").findViewById(R.id.buttonAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkBoxHideAlert)).setChecked(true);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/addstickers/FunnyCats", view.getDataString());
        assertTrue(Sets.getBoolean("hideAlert", false));

        // A fresh activity shows the installed mark on the pack just opened but not on its
        // neighbour -97263880_101.
        MainActivity again = AppRun.start().get();
        assertEquals(View.VISIBLE, row(again, "-97263880_100").findViewById(R.id.imgInstalled).getVisibility());
        assertEquals(View.GONE, row(again, "-97263880_101").findViewById(R.id.imgInstalled).getVisibility());
    }

    @Test
    public void installChoiceOpensTheStore() throws Exception {
        MainActivity activity = AppRun.start().get();
        // The positive button opens the Play Store page instead, and hideAlert stays false because
        // the box was left clear.
        row(activity, "-97263880_100").findViewById(R.id.buttonAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.messenger", nextStarted(activity).getDataString());
        assertFalse(Sets.getBoolean("hideAlert", false));
    }

    @Test
    public void severalLinksOfferAChoiceAndNoLinkGivesAnError() throws Exception {
        installTelegram();
        MainActivity activity = AppRun.start().get();
        StickerPack two = new StickerPack();
        two.uniq_id = "x_1";
        // The text holds two addstickers links and sticker_url is empty, so both links are offered
        // in listViewCollections and position 1 opens the second.
        two.setText("Two packs: https://t.me/addstickers/One and https://t.me/addstickers/Two");
        two.sticker_url = "";
        FragmentStickersList.preOpenSticker(two, activity);
        ListView links = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewCollections);
        assertEquals(2, links.getAdapter().getCount());
        links.performItemClick(null, 1, 1);
        assertEquals("https://t.me/addstickers/Two", nextStarted(activity).getDataString());

        StickerPack none = new StickerPack();
        none.uniq_id = "x_2";
        none.setText("No link here");
        none.sticker_url = "";
        // Text without any link gives the error toast and no intent.
        FragmentStickersList.preOpenSticker(none, activity);
        assertEquals("Error opening url!", ShadowToast.getTextOfLatestToast());

        StickerPack tlgrm = new StickerPack();
        tlgrm.uniq_id = "food_tl";
        tlgrm.type = StickerPack.TYPE_TLGRM_DOT_RU;
        tlgrm.setText("Food");
        tlgrm.sticker_url = "https://tlgrm.ru/stickers/food_tl";
        FragmentStickersList.preOpenSticker(tlgrm, activity);
        assertEquals("tg://addstickers?set=food_tl", nextStarted(activity).getDataString());
    }

    @Test
    public void contextMenuClearsTheInstalledMark() throws Exception {
        AppRun.start();
        // The id is saved between two starts, and the second activity's row must show the mark.
        DBHelper.getDB().saveInstalledId("-97263880_100");
        MainActivity activity = AppRun.start().get();
        View row = row(activity, "-97263880_100");
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgInstalled).getVisibility());
        // The context menu shows here as a dialog, so its list is looked for in that dialog's
        // decor view. Choosing sticker_popup_clear_marks hides the mark and removes the id from
        // the installed table.
        AppRun.grid(activity).showContextMenuForChild(row);
        AppRun.idle();
        clickItem(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), activity.getString(R.string.sticker_popup_clear_marks));
        assertEquals(View.GONE, row(activity, "-97263880_100").findViewById(R.id.imgInstalled).getVisibility());
        assertTrue(DBHelper.getDB().getInstalledIds("'-97263880_100'").isEmpty());
    }

    @Test
    public void previewOpensThePackAndCloses() throws Exception {
        installTelegram();
        MainActivity activity = AppRun.start().get();
        // Tapping the pack image opens the preview as a DialogFragment tagged ds. With Telegram
        // installed, its add button opens the link and dismisses the preview.
        row(activity, "food_tl").findViewById(R.id.stickersImage).performClick();
        AppRun.idle();
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ds");
        assertNotNull(preview);
        preview.getView().findViewById(R.id.buttonAdd).performClick();
        AppRun.idle();
        assertEquals("https://t.me/addstickers/food_tl", nextStarted(activity).getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ds"));

        row(activity, "food_tl").findViewById(R.id.stickersImage).performClick();
        AppRun.idle();
        // The close control is taken as the third child of the preview's root view, so this line
        // depends on the layout order. A long press gives the toast_close hint and a click
        // dismisses the preview.
        View close = ((ViewGroup) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ds")).getView()).getChildAt(2);
        close.performLongClick();
        assertEquals(activity.getString(R.string.toast_close), ShadowToast.getTextOfLatestToast());
        close.performClick();
        AppRun.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ds"));

        // After recreate(), as on rotation, the preview must still be there with its view built in
        // the new activity, which the identity check on the context proves.
        ActivityController<MainActivity> controller = AppRun.start();
        row(controller.get(), "food_tl").findViewById(R.id.stickersImage).performClick();
        AppRun.idle();
        MainActivity rotated = controller.recreate().get();
        AppRun.idle();
        View kept = ((DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("ds")).getView();
        assertTrue(kept.getContext() == rotated);
    }

    static void assertNull(Object o) {
        // This class's own assertNull puts String.valueOf(o) in the failure message, so a failure
        // shows what was found.
        assertTrue(String.valueOf(o), o == null);
    }

    @Test
    public void popupSharesCopiesBookmarksAndReports() throws Exception {
        final MainActivity activity = AppRun.start().get();
        // Share starts a chooser, and the intent inside EXTRA_INTENT carries text holding the
        // pack's link.
        clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.sticker_popup_action_share));
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://t.me/addstickers/FootballHeroes"));

        clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.sticker_popup_action_copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Football Heroes #sport"));

        // The popup entry toggles: adding a bookmark stores the id and shows imgFavourite, and the
        // entry then reads favourite_remove_bookmark, which removes it.
        clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.favourite_add_bookmark));
        assertTrue(DBHelper.getDB().getBookmarksIds().contains("-97263880_102"));
        assertEquals(View.VISIBLE, row(activity, "-97263880_102").findViewById(R.id.imgFavourite).getVisibility());
        clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.favourite_remove_bookmark));
        assertFalse(DBHelper.getDB().getBookmarksIds().contains("-97263880_102"));

        // Reports are appended to reports.log in the directory named by the stub.records property.
        // The length taken before the report lets the check read only what this report added.
        final File reports = new File(System.getProperty("stub.records"), "reports.log");
        final long before = reports.length();
        clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.sticker_popup_action_report_badlink));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The test polls until the report_sended toast appears before reading the file.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.report_sended).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(new String(Files.readAllBytes(reports.toPath())).substring((int) before).contains("\"id\":\"-97263880_102\""));

        // With requests failing, the same report must end in a dialog that holds a view with id
        // text.
        AppRun.networkDown(true);
        try {
            clickPopup(activity, row(activity, "-97263880_102"), activity.getString(R.string.sticker_popup_action_report_badlink));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
            AppRun.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog().findViewById(R.id.text) != null;
                }
            });
        } finally {
            AppRun.networkDown(false);
        }
    }

    @Test
    public void stickerLinksNeedAnAddstickersLinkUnlessPinnedOrMarked() {
        // Without the flag only addstickers links count, and the parentheses around the link are
        // not part of it; a bare domain such as example.com is left out.
        assertEquals(java.util.Arrays.asList("t.me/addstickers/abc"),
                FragmentStickersList.getStickerLinks("see (t.me/addstickers/abc) and example.com", "", false));
        // With the third argument true every link counts, including a bare domain.
        assertEquals(java.util.Arrays.asList("https://t.me/channel", "example.com"),
                FragmentStickersList.getStickerLinks("https://t.me/channel example.com", "", true));
        // With #tgstickers as the second argument, a plain t.me link counts even though the flag
        // is false.
        assertEquals(java.util.Arrays.asList("https://t.me/channel"),
                FragmentStickersList.getStickerLinks("https://t.me/channel", "#tgstickers", false));
        // With neither, a link that is not an addstickers link gives an empty list.
        assertTrue(FragmentStickersList.getStickerLinks("https://t.me/channel", "", false).isEmpty());
    }
}
