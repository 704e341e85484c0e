/*
 * Stand-in for the outside ad service (interstitial and exit ads). The real service is not
 * rebuilt: this stand-in never has an ad ready and shows nothing, so every caller's
 * "if an ad is ready, show it" branch falls through.
 */
package com.ads.client;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public static void initAds(Application application) {
    }

    public static boolean shouldShowExitAd(Application application) {
        return false;
    }

    public static void showExitAd(Activity activity) {
    }

    public static boolean isInterstitialReady(Application application) {
        return false;
    }

    public static void showInterstitial() {
    }
}
