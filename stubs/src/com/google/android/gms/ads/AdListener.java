/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), which is not
 * available here: the callbacks the app overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's, lacks onAdOpened, onAdClosed, onAdClicked.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
