/*
 * Decides when ad network calls happen: the network starts with the stored consent flag, banners
 * show when an activity is shown, and interstitials are driven by two persisted counters, one for
 * opened packs and one for closed screens.
 */
package com.brivitor.stickerpackstg.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.example.ads.AdNetwork;

/**
 * The app's ad rules. Consent comes from "can_personalize_ad"; a banner shows when the network
 * has one, an interstitial after every third opened pack or closed screen.
 */
public class AdUtils {

    /**
     * Counts of 3, 6, 9 and so on show an interstitial.
     */
    static final int INTERSTITIAL_EVERY = 3;

    public static void init(Activity activity) {
        AdNetwork.start(activity, Sets.getBoolean("can_personalize_ad", false));
    }

    public static void setBanner(Activity activity) {
        if (activity != null && AdNetwork.hasBanner()) AdNetwork.showBanner(activity);
    }

    public static void hideBanner(Activity activity) {
        AdNetwork.hideBanner(activity);
    }

    public static void onResume(Activity activity) {
        setBanner(activity);
    }

    public static void showInterstitialAfterAddSticker(Activity activity) {
        showWhenDue("ads.opened_count", activity);
    }

    public static void onCloseActivity(Activity activity) {
        showWhenDue("ads.closed_count", activity);
    }

    public static void showInterstitialDelayed(final Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the 500 ms delay ends, so a screen that began finishing in the
                // meantime gets no ad.
                if (activity != null && !activity.isFinishing() && AdNetwork.hasInterstitial()) {
                    AdNetwork.showInterstitial(activity);
                }
            }
        }, 500);
    }

    private static void showWhenDue(String counter, Activity activity) {
        // The raised count is saved before the check, so a due turn with no loaded interstitial is
        // used up: count 2 becomes 3, nothing shows, and the next chance comes at 6.
        int count = Sets.getInteger(counter, 0) + 1;
        Sets.set(counter, count);
        if (count % INTERSTITIAL_EVERY == 0 && activity != null && AdNetwork.hasInterstitial()) {
            AdNetwork.showInterstitial(activity);
        }
    }

    public static void onExit(Activity activity) {
        activity.finish();
    }
}
