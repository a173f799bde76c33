/*
 * Loads a Google Mobile Ads publisher banner into a newly created PublisherAdView and reports it
 * through the callback. Each call to loadBanner builds a new view, gives it the configured sizes,
 * the unit ID and a request, then starts the load. The request carries custom targeting only when
 * both identifier and segments are set. Results arrive asynchronously through the AdListener, and
 * loadInterstitial does nothing.
 */
package it.taldalor.utility.adv;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

public class GoogleAdv<T> extends AdView implements AdvInterface {

    public static final String ADV_UNIT_ID = "ADVGoogle.ADV_UNIT_ID";
    private static final String TEST_ADV_UNIT_ID = "/6499/example/banner";
    private static final String testDeviceId = "B3EEABB8EE11C2BE770B684D95219ECB";
    /**
     * When true, every banner uses the test unit ID in place of the one passed in.
     */
    public static final boolean TEST_ADV_MODE = false;

    /**
     * Both stay null with the four-argument constructor, which leaves requests untargeted.
     */
    private String identifier, segments;

    public GoogleAdv(Context context, String unitId, List sizeList, AdvCallBack listener) {
        super(context, unitId, sizeList, listener);
    }

    public GoogleAdv(Context context, String unitId, List<T> sizeList,
                     String identifier, String segments,
                     AdvCallBack listener) {
        super(context, unitId, sizeList, listener);
        this.identifier = identifier;
        this.segments = segments;
    }

    @Override
    public void loadBanner() {
        getAdvBanner();
    }

    private void getAdvBanner() {
        final PublisherAdView adView = new PublisherAdView(context);

        // A null size list falls back to a single standard BANNER size. Every element must be a
        // Google AdSize, or the copy below throws ArrayStoreException.
        List adSizeList = new ArrayList<>();
        if (sizeList != null) {
            adSizeList.addAll(sizeList);
        }
        else {
            adSizeList.add(AdSize.BANNER);
        }

        PublisherAdRequest request;
        if (identifier != null && segments != null) {
            request = getRequest(identifier, segments);
        }
        else {
            request = getRequest();
        }

        adView.setAdSizes((AdSize[]) adSizeList.toArray(new AdSize[0]));
        adView.setAdUnitId((TEST_ADV_MODE ? TEST_ADV_UNIT_ID : unitId));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A view that already has a parent is not reported again, so loads that complete
                // after the caller has attached the view do not trigger a second loadSuccess.
                if (adView.getParent() == null && listener != null) {
                    listener.loadSuccess(adView);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The view is destroyed before the callback runs, so the listener receives a view
                // it cannot reuse.
                adView.destroy();
                if (listener != null) {
                    listener.loadFailed(adView);
                }
            }
        });
        adView.loadAd(request);
    }

    private static PublisherAdRequest getRequest() {
        return getRequest(null, null);
    }

    private static PublisherAdRequest getRequest(String identifier, String segments) {
        // Identifier is sent under key ksg and segments under kuid; if either is null, the request
        // carries no custom targeting.
        return (identifier != null && segments != null ?
                new PublisherAdRequest.Builder()
                        .addCustomTargeting("ksg", identifier)
                        .addCustomTargeting("kuid", segments)
                        .build() :
                new PublisherAdRequest.Builder()
                        .build()
        );
    }

    @Override
    public void loadInterstitial() {}

}
