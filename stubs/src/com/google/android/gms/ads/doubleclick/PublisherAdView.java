/*
 * Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdView (Google Mobile Ads SDK),
 * which is not available here. No ad server is reached: loadAd logs the request and reports a
 * failed load (no fill) to the listener on the main thread.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends FrameLayout {

    private static final String TAG = "PublisherAdView";
    /** AdRequest.ERROR_CODE_NO_FILL: no ad was returned. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        // Nothing checks that the ad unit and sizes were set first, whereas the SDK throws
        // IllegalStateException when either is unset.
        Log.d(TAG, "loadAd unit " + adUnitId + " sizes " + Arrays.toString(adSizes)
                + " targeting " + request.customTargeting + ": no ad served");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        // A failure already posted then finds no listener.
        adListener = null;
        removeAllViews();
    }
}
