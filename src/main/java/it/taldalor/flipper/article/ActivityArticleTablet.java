/*
 * Shows an article inside a WebView through ArticleWebview, which sends page events back to this
 * activity. A progress bar stays visible until completedLoading hides it along with a background
 * view, marks favorites and applies the stored font size. Settings, mail, delete and read-aloud
 * state are all forwarded to the page, and the inherited destroyTextToSpeech runs whenever the
 * activity pauses.
 */
package it.taldalor.flipper.article;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import it.taldalor.sfogliatore.R;

public class ActivityArticleTablet extends AbsActivityArticle implements ArticleWebviewEvents, SettingsView.SettingsViewEvents {

    private static final String TAG = "ActivityArticleTablet";

    private ProgressBar progressBar;
    private View background;

    private ArticleWebview articleWebview;
    
    private SettingsView settingsView;

    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);

        final WebView webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        background = findViewById(R.id.background);

        // Creo una istanza della webview
        articleWebview = new ArticleWebview(webView, favorite);
        articleWebview.setEvents(this);
        // Starts the page's audio control in step with the shared engine, which may still be
        // speaking from an earlier screen.
        articleWebview.setSpeaking(textToSpeech.isSpeaking());

        settingsView = new SettingsView();
        settingsView.onCreate(this);
        settingsView.setOnSettingsViewEvents(this);

        // A no-argument Handler binds to the thread that creates it, here the main thread, so the
        // delayed mail action in shareEmail runs there.
        handler = new Handler();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        overridePendingTransition(R.anim.move_in_bottom, R.anim.move_in_bottom);
    }

    @Override
    protected void onPause() {
        articleWebview.onPause();

        // The inherited destroyTextToSpeech runs on every pause, before super.onPause.
        destroyTextToSpeech();

        super.onPause();
    }

    @Override
    protected void onResume() {
        articleWebview.onResume();
        // Clears the mail flag that shareEmail raised, once the activity is back in front.
        articleWebview.setEmail(false);

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        settingsView.onDestroy();
        articleWebview.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void completedLoading() {
        background.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Only a saved favorite gets the page's favorite state set; the stored font size is loaded
        // next, before it is read and passed to the page.
        if (isFavorite) {
            articleWebview.setFavorite();
        }

        // Imposto il font size salvato in memoria
        settingsView.loadFontSize();

        articleWebview.setDefaultFontSize(settingsView.getCurrentFontSize());
    }

    @Override
    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void openSettings(int y) {
        // y is relative to the page content; subtracting the current scroll gives the on-screen
        // position.
        settingsView.show(y - articleWebview.getCurrentScrollY());

        // Puts the page into settings mode while the panel is open; close turns it off again.
        articleWebview.setSettings(true);
    }

    @Override
    public void fullscreen() {

    }

    @Override
    public void shareEmail() {
        // Imposta a true se inviare mail
        articleWebview.setEmail(true);

        // The mail action starts 50 ms after the mail flag is sent to the page, not in the same
        // step.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArticleWebview.shareEmail(favorite, ActivityArticleTablet.this);
            }
        }, 50);
    }

    @Override
    public void delete() {
        deleteFavorite(this, favorite);
    }

    @Override
    protected void setSpeaking(final boolean speaking) {
        articleWebview.setSpeaking(speaking);
    }

    @Override
    public void close() {
        articleWebview.setSettings(false);
    }

    @Override
    public void textSizeChanged(int currentFontSize) {
        // Font changes from the panel go straight to the page rather than to native views.
        articleWebview.setFontSize(currentFontSize);
    }

    @Override
    public void finish() {
        super.finish();

        // Eseguo animazione closed
        overridePendingTransition(R.anim.move_out_bottom, R.anim.move_out_bottom);
    }

}
