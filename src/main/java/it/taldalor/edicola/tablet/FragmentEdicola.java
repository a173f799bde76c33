package it.taldalor.edicola.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.taldalor.DSApplication;
import it.taldalor.edicola.ActivityEdicola;
import it.taldalor.edicola.ActivityReload;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.AbsActivityEdicola;
import it.taldalor.edicola.sceltaedizione.ActivitySceltaEdizione;
import it.taldalor.gele.EdicolaGuidHandler;
import it.taldalor.gele.stats.Stats;
import it.taldalor.gele.stats.StatsKrux;
import it.taldalor.gele.stats.StatsWebtrekk;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;
import it.taldalor.utility.adv.AdvCallBack;
import it.taldalor.utility.adv.AdvType;
import it.taldalor.utility.adv.FactoryAdv;

import java.util.ArrayList;
import java.util.List;

public class FragmentEdicola extends Fragment {
    private static final String TAG = "FragmentEdicola";


    private WebView webView;
    private View overlay;
    private RelativeLayout advContainer;
    /**
     * Set when an edition was picked; consumed in onResume, which then launches the reload
     * activity rather than reloading the page itself.
     */
    private boolean reloadEdicola = false;

    public FragmentEdicola() {
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edicola, container, false);

        // Inits.
        webView = rootView.findViewById(R.id.webview);
        overlay = rootView.findViewById(R.id.overlay);
        advContainer = rootView.findViewById(R.id.advContainer);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Enabled here for the first load setup; loadEdicola overrides it on every load according
        // to the offline state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // The overlay covers the WebView until onPageFinished fades it out.
        overlay.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DSLog.d(TAG, "onPageStarted " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DSLog.d(TAG, "onPageFinished " + url);
                AnimationUtils.fadeOut(overlay);
                // Runs dsh.sendStats() in the page after every load and logs its return value to
                // the console, where onConsoleMessage parses it if it starts with edicola_.
                view.loadUrl("javascript:console.log(dsh.sendStats());");

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DSLog.e(TAG, "shouldOverrideUrlLoading " + url);
                if (url.startsWith("dsh://")) {
                    if (url.startsWith("dsh://open.changeEdition")) {
                        startActivityForResult(ActivitySceltaEdizione.getIntent(getContext()), ActivitySceltaEdizione.REQUEST_CODE);
                    }
                    else if (url.startsWith("dsh://issue.open/")) {
                        String[] parts = url.replace("dsh://issue.open/", "").split("/");
                        String editionId = (parts.length > 3) ? parts[3] : "-1";
                        if (editionId.equals("-1")) { StatsWebtrekk.OriginTrack = "app_homepage_copertina"; }
                        else { StatsWebtrekk.OriginTrack = "app_homepage_box-edizione"; }
                        ((AbsActivityEdicola) getActivity()).apriIssue(parts[0], parts[1], parts[2], editionId);
                    }
                    else if (url.startsWith("dsh://edicola.loadADV")) {
                        loadAdv();
                    }
                    else if (url.startsWith("dsh://edicola.refresh")) {
                        // 4001 is the request code onActivityResult matches to apply the reload's
                        // offline result.
                        startActivityForResult(ActivityReload.getIntentReload(getContext()), 4001);
                    }
                    else if (url.startsWith("dsh://edicola.open.profile")) {
                        ((ActivityEdicola) getActivity()).openProfile();
                    }
                    else if (url.startsWith("dsh://edicola.open.paywall")) {
                        ((ActivityEdicola) getActivity()).openPaywall(null, null, null);
                    }
                    return true;
                }
                else if (url.startsWith("http")) {
                    ((ActivityEdicola) getActivity()).openWebview(url);
                    return true;
                }
                // Other schemes get the default result, false, so the WebView loads them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                DSLog.e(TAG, "onReceivedSslError " + error.toString());
                // Only logs; the base implementation then cancels the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DSLog.e(TAG, "onReceivedError " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            public boolean onConsoleMessage(ConsoleMessage cm) {
                // A null message becomes an empty string, so the prefix check fails instead of
                // throwing.
                String message = (cm.message() != null) ? cm.message() : "" ;
                DSLog.d(TAG, message);
                if (message != null && message.startsWith("edicola_")) {
                    // One message can carry several pipe-separated events, e.g.
                    // "edicola_banner_editoriale_click|edicola_x" sends the editorial-banner stat
                    // and only logs the second.
                    String[] events = message.split("\\|");
                    for (String event : events) {
                        if (event.equals("edicola_banner_comunicazione_click")) {
                            Stats.openBannerComunicazione(getContext());
                        }
                        else if (event.equals("edicola_banner_editoriale_click")) {
                            Stats.openBannerEditoriale(getContext());
                        }
                        DSLog.d(TAG, "LOG Event " + event);
                    }
                }
                return super.onConsoleMessage(cm);
            }
        });
        loadEdicola();
        // A recreated fragment reloads the page but does not count another newsstand open.
        if (savedInstanceState == null) {
            Stats.openEdicola(getContext());
        }
        return rootView;
    }

    private void loadEdicola() {
        // Only the online page, which asks the server for its newsstand, reaches beyond its file.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(!((ActivityEdicola)getActivity()).isOffline());
        if (((ActivityEdicola)getActivity()).isOffline()) {
            webView.loadUrl(EdicolaGuidHandler.getPathOffline(getContext()));
        }
        else {
            webView.loadUrl(EdicolaGuidHandler.getPathHtml(getContext()));
        }
    }

    @Override
    public void onPause() {
        // Pauses and resumes the WebView's own processing together with the fragment's lifecycle.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Starting the reload here defers it until the fragment is resumed after the edition
        // picker closes, instead of launching from inside onActivityResult.
        if (reloadEdicola) {
            startActivityForResult(ActivityReload.getIntentReload(getContext()), 4001);
            reloadEdicola = false;
        }
        webView.onResume();
        super.onResume();
    }

    private void reloadWebview() {
        // Shows the overlay again so it covers the page until onPageFinished fades it out for the
        // reloaded content.
        overlay.setVisibility(View.VISIBLE);
        loadEdicola();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling either activity leaves the
        // current page as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivitySceltaEdizione.REQUEST_CODE) {
                reloadEdicola = true;
            }
            else if (requestCode == 4001) {
                // Storing the reload's offline answer on the activity first makes loadEdicola
                // choose the matching page and file-access setting.
                boolean offline = data.getBooleanExtra(ActivityReload.ARG_OFFLINE, false);
                ((ActivityEdicola) getActivity()).setOffline(offline);
                reloadWebview();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The WebView belongs to this view hierarchy, so it is destroyed with it and must not be
        // used after this.
        webView.destroy();
        super.onDestroyView();
    }


    public void loadAdv() {
        // The ad unit ID comes from the app's service configuration; with none, no ad is
        // requested.
        String unitId = DSApplication
                .getInstance(getContext())
                .getService("dfp_banner_edicola_unitid");

        if (unitId != null) {
            // A smallest width under 700 asks for 320x50 or 300x50 banners; anything wider asks
            // for a single 728x90 size.
            boolean smartLayout = Utility.getSmallestWidth(getContext()) < 700;
            List<AdSize> adSizes = new ArrayList<>();
            if (!smartLayout) {
                adSizes.add(new AdSize(728, 90));
            }
            else {
                adSizes.add(new AdSize(320, 50));
                adSizes.add(new AdSize(300, 50));
            }

            String identifier = StatsKrux.getIdentifierForAdvertising();
            String segments = StatsKrux.getSegments();
            FactoryAdv.
                    getAdv(AdvType.GOOGLE,
                            getContext(), unitId, adSizes, identifier, segments, new AdvCallBack<PublisherAdView>() {
                                @Override
                                public void loadSuccess(PublisherAdView banner) {
                                    try {
                                        advContainer.addView(banner);
                                        advContainer.setVisibility(View.VISIBLE);
                                        boolean smartLayout = Utility.getSmallestWidth(getContext()) < 700;
                                        // The slide distance matches the requested banner height,
                                        // 50 for the smaller layout and 90 otherwise, converted to
                                        // pixels.
                                        AnimationUtils.showBottom(advContainer, AnimationUtils.convertDpToPixel(smartLayout ? 50 : 90));
                                        // Tells the page through dsh.addADVEdicola() that a banner
                                        // is now shown.
                                        webView.loadUrl("javascript:dsh.addADVEdicola();");
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void loadFailed(PublisherAdView banner) {
                                    advContainer.setVisibility(View.INVISIBLE);
                                }
                            }
                    )
                    .loadBanner();
            // The container stays invisible until loadSuccess shows it; loadFailed keeps it that
            // way.
            advContainer.setVisibility(View.INVISIBLE);
        }
    }
}
