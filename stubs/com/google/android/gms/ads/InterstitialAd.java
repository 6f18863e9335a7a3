/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt here.
 * It serves no ad: only the members that LoanShark calls exist, and they do no network work.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. No ad is ever loaded unless a test has called setAdAvailableForTesting(true);
 * show() then reports the ad as closed at once.
 */
public class InterstitialAd {

    private static boolean adAvailable = false;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** For tests only: whether the next loadAd() finds an ad. */
    public static void setAdAvailableForTesting(boolean available) {
        adAvailable = available;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = adAvailable;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (adListener != null) adListener.onAdClosed();
    }
}
