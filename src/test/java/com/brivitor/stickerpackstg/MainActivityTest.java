/*
 * A first start opens the sticker list in the drawer layout, fills the total-count label, shows
 * the dialog with gdpr_text, counts one start and stores a notification hour.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brivitor.stickerpackstg.utils.Sets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToTheStickerListWithTheDrawer() throws Exception {
        MainActivity activity = AppRun.start().get();

        assertEquals(activity.getString(R.string.fragment_stickers_title), activity.mToolbar.getTitle());
        assertEquals(12, activity.drawer.getDrawerItems().size());
        assertTrue(AppRun.list(activity).isAdded());
        assertTrue(AppRun.grid(activity).getOriginalAdapter().getCount() > 10);
        String label = ((TextView) activity.findViewById(R.id.textViewTotalCount)).getText().toString();
        // The label is passed as the failure message so a mismatch shows the actual text.
        assertTrue(label, label.matches("Sticker packs: \\d+"));
        assertEquals(1, Sets.getInteger("starts", 0));
        int hour = Sets.getInteger(ServiceAutoChecker.SETTING_NOTIFICATION_HOUR, -1);
        // Both bounds are inclusive, so 12 and 19 are accepted.
        assertTrue(hour >= 12 && hour <= 19);
        assertEquals(activity.getString(R.string.gdpr_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
