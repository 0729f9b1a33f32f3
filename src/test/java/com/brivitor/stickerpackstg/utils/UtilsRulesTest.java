/*
 * Checks Utils.pluralValue choosing word forms from plural_new_stickers in English and Russian.
 * Also checks how NetUtils fails: each failed request returns an empty string and keeps the
 * exception for getLastException and isHostNotAvailableException.
 */
package com.brivitor.stickerpackstg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitor.stickerpackstg.AppRun;
import com.brivitor.stickerpackstg.R;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    static String plural(int n) {
        Context context = RuntimeEnvironment.getApplication();
        return Utils.pluralValue(context, R.array.plural_new_stickers, n);
    }

    @Test
    public void englishPluralHasOneAndMany() {
        // English has two forms: 1 takes the singular, and every other count here, 21 included,
        // takes the plural.
        assertEquals("new sticker pack", plural(1));
        assertEquals("new sticker packs", plural(2));
        assertEquals("new sticker packs", plural(21));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianPluralHasOneFewAndMany() {
        // Russian has three forms: 1 and 21 take the first, 3 the second and 5 the third. 12 and
        // 111 also take the third, since last two digits of 11 to 14 override the last digit.
        assertEquals("новый набор стикеров", plural(1));
        assertEquals("новый набор стикеров", plural(21));
        assertEquals("новых набора стикеров", plural(3));
        assertEquals("новых наборов стикеров", plural(5));
        assertEquals("новых наборов стикеров", plural(12));
        assertEquals("новых наборов стикеров", plural(111));
    }

    @Test
    public void netUtilsGivesEmptyTextAndKeepsTheCauseOnErrors() {
        // A path with no page ends in FileNotFoundException, which isHostNotAvailableException
        // counts; an unknown host gives UnknownHostException.
        NetUtils net = new NetUtils();
        assertEquals("", net.getUrlRequest("https://sticker-db.example/no/such/path"));
        assertTrue(net.getLastException() instanceof FileNotFoundException);
        assertTrue(NetUtils.isHostNotAvailableException(net.getLastException()));

        assertEquals("", net.getUrlRequest("https://unknown.example/"));
        assertTrue(net.getLastException() instanceof UnknownHostException);

        // With the network off the failure is a ConnectException, which
        // isHostNotAvailableException does not count, and getRequestXML also answers empty.
        AppRun.networkDown(true);
        try {
            assertEquals("", net.getUrlRequest("https://api.vk.com/method/wall.get"));
            assertTrue(net.getLastException() instanceof ConnectException);
            assertFalse(NetUtils.isHostNotAvailableException(net.getLastException()));
            assertEquals("", NetUtils.getRequestXML("http://tlgrm.ru/stickers"));
        } finally {
            AppRun.networkDown(false);
        }
        assertEquals("", new NetUtils().postRequestAlgola("https://your-algolia-app-id-dsn.algolia.net/1/indexes/stickers/query", "query"));
        // Once the network is back, getRequestXML returns the page JSON, here with last_page 3.
        assertTrue(NetUtils.getRequestXML("http://tlgrm.ru/stickers").contains("\"last_page\":3"));
    }
}
