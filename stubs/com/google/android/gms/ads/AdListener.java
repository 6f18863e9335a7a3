/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt here.
 * It serves no ad: only the members that LoanShark calls exist, and they do no network work.
 */
package com.google.android.gms.ads;

/** Receives ad events; only the close of a shown ad is reported. */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
