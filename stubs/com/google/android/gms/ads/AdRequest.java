/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt here.
 * It serves no ad: only the members that LoanShark calls exist, and they do no network work.
 */
package com.google.android.gms.ads;

/** An ad request; it carries nothing in this stand-in. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
