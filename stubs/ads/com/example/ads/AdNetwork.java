package com.example.ads;

import android.app.Activity;

/**
 * Stand-in for the ad network SDK that AdUtils drives (the SDK itself is not part of the
 * sources). It starts, remembers the consent it was given and never has an ad to show.
 */
public class AdNetwork {

    private static boolean sStarted;
    private static boolean sPersonalized;

    public static void start(Activity activity, boolean personalized) {
        sStarted = true;
        sPersonalized = personalized;
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public static boolean isPersonalized() {
        return sPersonalized;
    }

    public static boolean hasBanner() {
        return false;
    }

    public static boolean hasInterstitial() {
        return false;
    }

    public static void showBanner(Activity activity) {
    }

    public static void hideBanner(Activity activity) {
    }

    public static void showInterstitial(Activity activity) {
    }
}
