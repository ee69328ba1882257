/*
 * Keeps one shared interstitial and gates it per placement: callers set the ad, ask shouldShow,
 * then call show, which logs the placement and shows the stored ad without a null check.
 */
package com.ht.commons;

import com.google.android.gms.ads.InterstitialAd;

/** Shows the current interstitial at a placement, with the placement's remote percent chance. */
public class AdPlacements {
    private static AdPlacements instance;
    InterstitialAd interstitialAd;

    public static synchronized AdPlacements getInstance() {
        if (instance == null) {
            instance = new AdPlacements();
        }
        return instance;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    /**
     * Premium users and an unset or unloaded ad never pass. Otherwise a draw of 0 to 99 must fall
     * below the placement's Data value, so a value of 30 passes draws 0 to 29, and a missing key
     * reads as 0 and never passes.
     */
    public boolean shouldShow(String placement) {
        return !CommonUtils.isPremium() && interstitialAd != null && interstitialAd.isLoaded()
                && CommonUtils.random.nextInt(100) < RemoteConfig.getInstance().getInt(0, "Data", placement);
    }

    public void show(String placement) {
        CommonUtils.logEvent("Interstitial_Show_" + placement);
        interstitialAd.show();
    }
}
