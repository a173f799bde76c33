package it.taldalor.flipper.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.SizeConverter;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ArticleWebview {

  private static final String TAG = "ArticleWebview";
  private WebView webView;
  private Handler handler;
  private ArticleWebviewEvents events;
  private Favorite currentFavorite;
  /**
   * Chooses the URL in startLoading. The one-argument constructor clears it so the favorite URL is
   * used; the two-argument constructor keeps the article URL.
   */
  private boolean isArticle = true;
  /**
   * Last speaking state. It is replayed to the page on article.load, so a freshly loaded page
   * shows the current state.
   */
  private boolean isSpeaking;

  /**
   * Loads nothing by itself: the caller must call startLoading. currentFavorite stays null until
   * setCurrentFavorite is called.
   */
  public ArticleWebview(WebView webview) {
    this.webView = webview;
    isArticle = false;
    init();
  }

  public ArticleWebview(WebView webview, Favorite favorite) {
    this.currentFavorite = favorite;
    this.webView = webview;
    init();
    startLoading();
  }

  public void startLoading() {
    String url = isArticle ? ArticleBuilder.getUrlArticle(webView.getContext()) : ArticleBuilder.getUrlFavorite(webView.getContext());
    webView.loadUrl(url);
  }

  private void init() {
    // Main-looper handler, so the speaking update and the delayed trash reset run their WebView
    // calls on the UI thread.
    handler = new Handler(webView.getContext().getMainLooper());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        DSLog.d(TAG, "onConsoleMessage " + message);
        if (message.startsWith("settings ")) {
          openSettings(message);
        }
        super.onConsoleMessage(message, lineNumber, sourceID);
      }
    });

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

        events.startLoading();

        super.onPageStarted(view, url, favicon);
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        DSLog.d(TAG, "shouldOverrideUrlLoading " + url);
        if (url.startsWith("dsh://")) {
          if (url.startsWith("dsh://article.load")) {
            // The page signals it is ready: inject the article content, then the speaking and
            // favorite states, and only then report completion.
            String loadArticleUrl = ArticleBuilder.getLoadArticle(currentFavorite, 0);
            setSpeaking(isSpeaking);
            view.loadUrl(loadArticleUrl);
            view.loadUrl(ArticleBuilder.setFavorite(currentFavorite));
            events.completedLoading();
          } else if (url.startsWith("dsh://article.audio")) {
            events.speak();
          } else if (url.startsWith("dsh://article.settings")) {
            // Asks the page for the settings button position. The reply arrives in
            // onConsoleMessage and is parsed by openSettings.
            view.loadUrl("javascript:console.log('settings ' + dsh.getButtonSettingsPreferitiPosition());");
          } else if (url.startsWith("dsh://article.fullscreen")) {
            events.fullscreen();
          } else if (url.startsWith("dsh://article.share.email")) {
            events.shareEmail();
          } else if (url.startsWith("dsh://article.favorite")) {
            ArticleBuilder.saveFavorite(view.getContext(), currentFavorite);
            view.loadUrl(ArticleBuilder.setFavorite(currentFavorite));
          } else if (url.startsWith("dsh://article.trash")) {
            // Shows the trash state at once. 50 ms later, on the main thread, it reports the
            // deletion and resets the button.
            view.loadUrl(ArticleBuilder.setTrash(true));
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                events.delete();
                view.loadUrl(ArticleBuilder.setTrash(false));
              }
            }, 50);
          }

          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

      }
    });
  }

  /**
   * Builds an ACTION_SEND chooser. The headline has its markup stripped by Jsoup, and the body is
   * rendered with Html.fromHtml. For example, a 250-character text is cut to its first 200.
   */
  public static void shareEmail(Favorite favorite, Context context) {
    Stats.openShareEmail(context);
    // A null headline or body becomes empty text. The body is cut to at most 200 characters.
    String headline = Jsoup.parse(favorite.getHeadline() != null ? favorite.getHeadline() : "").text();
    String text = favorite.getText() != null ? favorite.getText() : "";

    if (text.length() > 200) {
      text = text.substring(0, 200);
    }

    // The subject is formatted from the raw headline, and its markup is removed afterwards on the
    // subject line.
    String defaultSubject = String.format(context.getString(R.string.share_object), favorite.getHeadline(), context.getString(R.string.app_name));
    String defaultText = String.format(context
      .getString(R.string.share_text), context.getString(R.string.app_name), headline, headline, text, context.getString(R.string.app_name));

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/html");
    intent.putExtra(Intent.EXTRA_SUBJECT, Jsoup.parse(defaultSubject).text());
    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(defaultText));

    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
  }

  /**
   * Removes the prefix, parses the JSON, reads "y" as a string, converts it from dp to pixels and
   * truncates it. For example, "100.5" at density 2 gives 201. On a JSONException the stack trace
   * is printed and no event is sent.
   */
  private void openSettings(String message) {
    try {
      JSONObject jsonObject = new JSONObject(message.replace("settings ", ""));
      float y = Float.parseFloat(jsonObject.getString("y"));
      y = SizeConverter.convertDpToPixel(y);
      events.openSettings((int) y);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getCurrentScrollY() {
    return webView.getScrollY();
  }

  /**
   * Posts to the handler so it can be called from any thread. The runnable reads isSpeaking when
   * it runs, so rapid calls all apply the last value.
   */
  public void setSpeaking(boolean speaking) {
    isSpeaking = speaking;
    handler.post(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl(ArticleBuilder.setSpeaking(isSpeaking));
      }
    });
  }

  public void setEvents(ArticleWebviewEvents events) {
    this.events = events;
  }

  public void onResume() {
    if (webView != null) {
      webView.onResume();
    }
  }

  public void onPause() {
    if (webView != null) {
      webView.onPause();
    }
  }

  /**
   * Afterwards webView and handler are null. Only onResume and onPause check for that, so other
   * methods must not be called after this.
   */
  public void onDestroy() {
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    // Drops pending speaking updates and the delayed trash reset, so they never reach the
    // destroyed view.
    handler.removeCallbacksAndMessages(null);
    handler = null;
  }

  public void setCurrentFavorite(Favorite currentFavorite) {
    this.currentFavorite = currentFavorite;
  }

  /**
   * Turns an absolute size into an offset from the default, the same offset SettingsView reports.
   * For example, 8 becomes +3.
   */
  public void setDefaultFontSize(int fontSize) {
    setFontSize(fontSize - SettingsView.DEFAULT_FONT_SIZE);
  }

  public void setFontSize(int fontSizeOffset) {
    webView.loadUrl(ArticleBuilder.getChangeFontSize(fontSizeOffset));
  }

  public void setSettings(boolean visible) {
    webView.loadUrl(ArticleBuilder.setSettings(visible));
  }

  public void setFullScreen(boolean visible) {
    webView.loadUrl(ArticleBuilder.setFullScreen(visible));
  }

  public void setEmail(boolean visible) {
    webView.loadUrl(ArticleBuilder.setEmail(visible));
  }

  /**
   * Switches the buttons after saving: the favorite button is hidden and the trash button is
   * shown.
   */
  public void setFavorite() {
    webView.loadUrl(ArticleBuilder.hideFavouriteButton());
    webView.loadUrl(ArticleBuilder.showTrashButton());
  }
}
