/*
 * Stand-in for the outside banner-ad service. No banner is ever loaded: the container the
 * caller hands in stays empty.
 */
package com.ads.client;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAds {

    public static void loadBanner(Activity activity, FrameLayout container, int code) {
    }
}
