/*
 * Opens the first item's URL of the intent's Enrichment in an in-app WebView with back, forward,
 * reload and close buttons. loadUrl hides the page behind a spinner until the WebViewClient
 * reports it finished, then shows it. reloadButtons enables back and forward from the WebView
 * history, once as loading starts and again after each finished page. Close and the back key
 * finish the activity; with no items it finishes at once.
 */
package it.taldalor.flipper.enrichments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FullScreenActivity;
import it.taldalor.utility.Utility;

public class ELink extends FullScreenActivity {

    private static final String TAG = "ELink";
    private ProgressBar progress_webchild;
    private WebView webChild;
    private ImageView btn_close;

    private ImageView btn_forw;
    private ImageView btn_prev;
    private ImageView btn_reload;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Enrichment enrichment = (Enrichment) intent.getSerializableExtra("enrichment");
        setContentView(R.layout.activity_elink);
        // No items: leave before any view is bound.
        if (enrichment.getItemCount() == 0) {
            finish();
            return;
        }
        String url = enrichment.getItem(0).getUrl();
        progress_webchild = (ProgressBar) findViewById(R.id.progress_webchild);
        webChild = (WebView) findViewById(R.id.webchild);

        btn_forw = (ImageView) findViewById(R.id.btn_forw);
        btn_prev = (ImageView) findViewById(R.id.btn_prev);
        btn_reload = (ImageView) findViewById(R.id.btn_reload);
        btn_close = (ImageView) findViewById(R.id.btn_close);

        // With a null or empty URL nothing loads and no listeners go on reload, back or forward;
        // only close works.
        if (url != null && !url.equals("")) {
            loadUrl(url);
            DSLog.e(TAG, "URL: " + url);
        }

        btn_close.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_in);
                                             v.startAnimation(animation);
                                             chiudiMaschera();
                                         }
                                     }
        );
        hide();

    }

    /**
     * Does nothing if any needed view is missing from the layout. The client and the reload
     * listener are registered here, so they exist only once a URL is loaded.
     */
    private void loadUrl(String url) {
        if (webChild == null) return;
        if (btn_reload == null) return;
        if (progress_webchild == null) return;
        webChild.getSettings().setJavaScriptEnabled(true);
        webChild.loadUrl(url);
        // Hidden until onPageFinished makes it visible, so a half-drawn page is not shown.
        webChild.setVisibility(View.GONE);
        // Sets the initial button state before any page has finished.
        reloadButtons(webChild);
        webChild.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner change is posted to the view's queue and so runs on the UI thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress_webchild.setVisibility(View.VISIBLE);
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // Runs on each finished page, including after back, forward and reload: show the
                // page, refresh the buttons for the new history, hide the spinner.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.setVisibility(View.VISIBLE);
                            reloadButtons(view);
                            // INVISIBLE, not GONE, so the spinner keeps its layout space.
                            progress_webchild.setVisibility(View.INVISIBLE);
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                });
                super.onPageFinished(view, url);
            }

        });
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
                v.startAnimation(animation);
                webChild.reload();
            }
        });
    }

    /**
     * Enabled means full opacity and a listener; disabled means half opacity and no listener, so a
     * tap does nothing. E.g. after following one link canGoBack() is true, so back is live while
     * forward stays dimmed until the user goes back.
     */
    private void reloadButtons(WebView webView) {
        if (webView.canGoBack()) {
            Utility.setAlpha(btn_prev, 1);
            btn_prev.setOnClickListener(click_prev);
        } else {
            btn_prev.setOnClickListener(null);
            Utility.setAlpha(btn_prev, 0.5f);
        }
        if (webView.canGoForward()) {
            Utility.setAlpha(btn_forw, 1);
            btn_forw.setOnClickListener(click_forw);
        } else {
            Utility.setAlpha(btn_forw, 0.5f);
            btn_forw.setOnClickListener(null);
        }
    }

    /**
     * Attached only by reloadButtons while the history allows going back.
     */
    private View.OnClickListener click_prev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
            v.startAnimation(animation);
            webChild.goBack();
        }
    };

    /**
     * Attached only while the history allows going forward.
     */
    private View.OnClickListener click_forw = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
            v.startAnimation(animation);
            webChild.goForward();

        }
    };

    @Override
    public void onBackPressed() {
        chiudiMaschera();
    }

    /**
     * Shared exit for close and the back key.
     */
    private void chiudiMaschera() {
        finish();
    }
}
