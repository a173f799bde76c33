/*
 * Drives the reader end to end under Robolectric against the issue ServerRule serves, starting
 * each job the way the hub does. startReader starts Flipper from a plain activity, runs the
 * Starter it asks for until that finishes and feeds the result back. open then waits until the
 * current FlipperSurface has laid out its low-res page. Gestures are sent as raw MotionEvents and
 * the main looper is advanced by hand, since nothing else runs frames or timers. Each activity a
 * test builds goes into screens or reader so tearDown can destroy it. The ConfigurationDB
 * singleton is shared, so tests reset or count only the rows they touch.
 */
package it.taldalor.flipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.taldalor.Params;
import it.taldalor.ServerRule;
import it.taldalor.flipper.article.AbsActivityArticle;
import it.taldalor.flipper.article.ActivityArticleSmartphone;
import it.taldalor.flipper.article.ActivityArticleTablet;
import it.taldalor.flipper.article.ArticleBuilder;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.download.OnDownload;
import it.taldalor.flipper.enrichments.EGallery;
import it.taldalor.flipper.enrichments.ELink;
import it.taldalor.flipper.enrichments.EVideo;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.flipper.search.ActivitySearch;
import it.taldalor.flipper.thumbnail.Thumbnail;
import it.taldalor.gele.EdicolaGuidHandler;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.network.NetworkUtility;
import it.taldalor.sfogliatore.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The reader's jobs, each started as the hub starts it: Flipper.startActivity on giornale/20261214/nazionale. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Tests that call stop on this rule check what the reader does once nothing answers, including
     * reopening from what an earlier opening stored.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The Flipper under test. closeReader sets it to null so tearDown does not destroy it a second
     * time.
     */
    private ActivityController<Flipper> reader;
    /**
     * Every other activity a test builds; tearDown finishes and destroys each so no screen
     * outlives its test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts the reader as the hub does, runs the Starter it asks for and hands its result back. */
    private Flipper startReader(String page, String articleId) {
        Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is true only when an article id is given, telling the reader to open
        // that article over its page.
        Flipper.startActivity(hub, "giornale", "20261214", "nazionale", page, articleId, articleId != null);
        // The reader's intent is taken from the hub's shadow; setup runs the reader through
        // create, start and resume.
        reader = Robolectric.buildActivity(Flipper.class, shadowOf(hub).getNextStartedActivity()).setup();
        Flipper flipper = reader.get();
        // During setup Flipper must have started Starter for a result; the assertion fails if the
        // next activity it started for a result was anything else.
        Intent toStarter = shadowOf(flipper).getNextStartedActivityForResult().intent;
        assertEquals(Starter.class.getName(), toStarter.getComponent().getClassName());
        ActivityController<Starter> starter = Robolectric.buildActivity(Starter.class, toStarter).setup();
        // Starter finishes by itself once loading ends, so the wait polls isFinishing instead of
        // idling the looper once.
        ServerRule.waitUntil(starter.get()::isFinishing);
        // Hands Starter's result code and data to Flipper. Robolectric matches the result to the
        // request through the intent that was started, so the same intent is passed back.
        shadowOf(flipper).receiveResult(toStarter, shadowOf(starter.get()).getResultCode(), shadowOf(starter.get()).getResultIntent());
        // Starter is not kept in screens, so it is destroyed here.
        starter.pause().stop().destroy();
        // With no article, the started-activity queue is emptied so that later next and assertNull
        // calls see only what the test triggers. With an article, the article screen's intent
        // stays queued for next.
        if (articleId == null)
            shadowOf(flipper).clearNextStartedActivities();
        return flipper;
    }

    /** startReader, then waits until the current screen shows its low-res page. */
    private Flipper open(String page) {
        Flipper flipper = startReader(page, null);
        // A non-null first page rectangle is taken as the sign that the low-res page is laid out;
        // surface is null until the pager has an adapter.
        ServerRule.waitUntil(() -> surface(flipper) != null && surface(flipper).getPage_rect1() != null);
        return flipper;
    }

    private void closeReader() {
        // finish comes first so the activity is marked as finishing before the controller runs
        // pause, stop and destroy.
        reader.get().finish();
        reader.pause().stop().destroy();
        reader = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        if (reader != null)
            closeReader();
    }

    private static ViewPager pager(Activity flipper) {
        return flipper.findViewById(R.id.flipper_pager);
    }

    private static FlipperSurface surface(Activity flipper) {
        FlipperAdapter adapter = (FlipperAdapter) pager(flipper).getAdapter();
        // Null while the pager has no adapter yet, which lets open's wait poll from the very
        // start.
        return adapter == null ? null : adapter.getCurrent_surface();
    }

    /** A finger swipe towards the next screen; the frames that would settle the pager are run by hand. */
    private static void swipe(Flipper flipper) {
        ViewPager pager = pager(flipper);
        // The finger crosses the middle height from right to left. x goes 0.9, 0.75, 0.6, 0.45,
        // 0.3, 0.15 of the width, three quarters of it in 60 ms.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * w, y, 0));
        for (int i = 1; i <= 5; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (0.9f - 0.15f * i) * w, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 0.15f * w, y, 0));
        // Sixty 16 ms frames, about one second. Each one moves the looper's clock on and lets the
        // pager's scroller advance, as a drawn frame would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static void swipeToNext(Flipper flipper) {
        int next = pager(flipper).getCurrentItem() + 1;
        swipe(flipper);
        // The pager must have settled exactly on the next screen; for example, with width 480,
        // screen 2 means scrollX 960.
        assertEquals(next * pager(flipper).getWidth(), pager(flipper).getScrollX());
        // The new screen's surface must then report that position and lay out its page.
        ServerRule.waitUntil(() -> surface(flipper).getPosition() == next && surface(flipper).getPage_rect1() != null);
    }

    /** Finger taps on the pager at a point of a page given in fractions of its width and height. */
    private static void tap(Flipper flipper, Rect page, double x, double y, int taps) {
        // Fractions are mapped into the page rectangle; for example, left 40, width 400 and x 0.5
        // give px 240. Taps are 100 ms apart with 50 ms from down to up, so two of them make a
        // double tap.
        float px = (float) (page.left + x * page.width()), py = (float) (page.top + y * page.height());
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, t += 100) {
            pager(flipper).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
            pager(flipper).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        }
        // 500 ms is past the platform's double-tap timeout, so a lone tap is confirmed as a single
        // tap before the method returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Builds the activity the given one started, checking its class. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call consumes one started
        // screen; a null intent fails the test at once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Registered so that tearDown destroys it.
        screens.add(screen);
        return screen.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The saved favourites of this issue's first article. */
    private int favourites() {
        int n = 0;
        // Counts only favourites of article 1 of this issue, edition and version "1", so rows left
        // by other tests leave the result unchanged.
        for (Favorite f : ConfigurationDB.getInstance(context).loadFavorites())
            if (f.getArticle_id() == 1 && "20261214".equals(f.getIssue()) && "nazionale".equals(f.getEdition()) && "1".equals(f.getVersion()))
                n++;
        return n;
    }

    private static View item(Activity activity, int recycler, int position) {
        // Idles first so the RecyclerView has laid out and bound its holders. A position without a
        // holder yields null, and reading itemView would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void issueDownloadsShowsFirstPageThenNext() {
        // Deleting the issue's record makes the reader download the issue again in this test.
        ConfigurationDB.getInstance(context).deleteDownloadedIssue("giornale", "nazionale", "20261214");
        Flipper flipper = open(null);
        // Files are kept per newspaper, issue, edition and version; here that is version 1.
        File version = new File(context.getFilesDir(), "issues/giornale/20261214/nazionale/1");
        assertTrue(new File(version, "issue.sqlite").exists());
        assertTrue(new File(version, "1.pdf").exists());
        assertTrue(new File(version, "1_low.jpg").exists());
        assertEquals("1", ConfigurationDB.getInstance(context).getDownloadedIssue("giornale", "20261214", "nazionale").getVersion());
        // Three portrait screens, one for each page of the served issue.
        assertEquals(3, pager(flipper).getAdapter().getCount());
        assertEquals(0, surface(flipper).getRealPosition());
        assertNotNull(surface(flipper).getPage_bitmap1());
        swipeToNext(flipper);
        assertEquals(1, surface(flipper).getRealPosition());
        assertNotNull(surface(flipper).getPage_bitmap1());
    }

    @Test
    public void doubleTapZoomsWithHighResPatchAndHoldsThePage() {
        Flipper flipper = open(null);
        FlipperSurface page = surface(flipper);
        // A double tap in the page centre must zoom the surface to 2.5.
        tap(flipper, page.getPage_rect1(), 0.5, 0.5, 2);
        ServerRule.waitUntil(() -> page.getScale() == 2.5f);
        // A frame: drawing gives the visible part of the page the patch is rendered for.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        ServerRule.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return page.getPatch_bitmap1() != null;
        });
        // The patch is rendered wider than the page rectangle, that is, sharper than the low-res
        // page.
        assertTrue(page.getPatch_bitmap1().getWidth() > page.getPage_rect1().width());
        swipe(flipper);
        // While zoomed, the same swipe does not turn the page: the pager stays on screen 0.
        assertEquals(0, pager(flipper).getCurrentItem());
    }

    @Test
    public void issueThatCannotLoadClosesTheReader() {
        // With the server stopped, Starter cannot load the issue, and once the reader gets its
        // result it is already finishing.
        server.stop();
        Flipper flipper = startReader(null, null);
        assertTrue(flipper.isFinishing());
    }

    @Test
    public void pushedArticleOpensOverItsPage() {
        // Article "3" with no page given moves the reader to that article's screen, screen 1, and
        // opens the phone article screen over it.
        Flipper flipper = startReader(null, "3");
        assertEquals(1, pager(flipper).getCurrentItem());
        assertEquals("Biblioteca civica, orari estesi per l'inverno", text(next(flipper, ActivityArticleSmartphone.class), R.id.txtHeading));
    }

    @Test
    public void turningTheDeviceKeepsThePage() {
        Flipper flipper = open("3");
        // Page "3" is on screen 2 in portrait. In landscape it is on screen 1, sharing a spread
        // with page 2 at real position 1.
        assertEquals(2, pager(flipper).getCurrentItem());
        RuntimeEnvironment.setQualifiers("+land");
        reader.configurationChange().visible();
        Flipper turned = reader.get();
        assertTrue(turned != flipper);
        // Recreating after the turn must not start Starter again.
        assertNull(shadowOf(turned).getNextStartedActivity());
        // A second page rectangle exists only once the landscape spread is laid out.
        ServerRule.waitUntil(() -> surface(turned) != null && surface(turned).getPage_rect2() != null);
        assertEquals(1, pager(turned).getCurrentItem());
        assertEquals(1, surface(turned).getRealPosition());
    }

    @Test
    public void tapOnArticleOpensItOnPhone() {
        Flipper flipper = open(null);
        // 19% down the middle of page 1 falls inside the first article's area in the served issue.
        tap(flipper, surface(flipper).getPage_rect1(), 0.5, 0.19, 1);
        ActivityArticleSmartphone article = next(flipper, ActivityArticleSmartphone.class);
        assertEquals("Il nuovo ponte sul fiume apre al traffico", text(article, R.id.txtHeading));
        assertTrue(text(article, R.id.txtText).contains("sessanta operai"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tapOnArticleOpensItInTabletWebScreen() throws Exception {
        // Fetches the GUI bundle that the tablet article screen builds its URL from, before the
        // reader opens.
        EdicolaGuidHandler.downloadEdicola(context, null);
        Flipper flipper = open(null);
        tap(flipper, surface(flipper).getPage_rect1(), 0.5, 0.19, 1);
        ActivityArticleTablet article = next(flipper, ActivityArticleTablet.class);
        WebView webView = article.findViewById(R.id.webview);
        // The page the web screen loads: the GUI bundle's articolo.html, with the bundle's version.
        String url = ArticleBuilder.getUrlArticle(article);
        String folder = EdicolaGuidHandler.getFolderEdicola(context);
        // The URL must point at articolo.html inside that folder and carry guiversion 1.0.1 among
        // its parameters.
        assertTrue(url, url.startsWith("file://" + folder + "/articolo.html?") && url.contains("guiversion=1.0.1&"));
        assertTrue(new File(folder, "articolo.html").exists());

        // The page asks for its article; what the web screen then runs in it is recorded.
        List<String> scripts = new ArrayList<>();
        // A WebView whose loadUrl only records the URL, so the scripts the client runs in it can
        // be read back.
        WebView page = new WebView(article) {
            @Override
            public void loadUrl(String u) {
                scripts.add(u);
            }
        };
        // Plays the page asking for its article through the dsh scheme; the client must answer
        // with a setArticolo call holding the heading and the text.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(page, "dsh://article.load");
        assertTrue(scripts.get(0).startsWith("javascript:dsh.setArticolo("));
        assertTrue(scripts.get(0).contains("Il nuovo ponte sul fiume apre al traffico"));
        assertTrue(scripts.get(0).contains("sessanta operai"));
    }

    @Test
    public void articleFontSizeFavouriteShareAndReadAloud() {
        Flipper flipper = open(null);
        tap(flipper, surface(flipper).getPage_rect1(), 0.5, 0.19, 1);
        // peek leaves the intent queued for next and keeps it, so the same article can be opened
        // again below.
        Intent toArticle = shadowOf(flipper).peekNextStartedActivity();
        ActivityArticleSmartphone article = next(flipper, ActivityArticleSmartphone.class);

        TextView body = article.findViewById(R.id.txtText);
        float size = body.getTextSize();
        article.findViewById(R.id.btn_font).performClick();
        // The seek bar is looked up from the window's decor view rather than from the activity's
        // content.
        SeekBar bar = article.getWindow().getDecorView().findViewById(R.id.progressText);
        assertTrue(bar.isShown());
        bar.setProgress(8);
        assertTrue(body.getTextSize() > size);
        // Two seconds of looper time let any delayed work queued by the size change run before the
        // screen is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ActivityController<ActivityArticleSmartphone> reopened = Robolectric.buildActivity(ActivityArticleSmartphone.class, toArticle).setup();
        screens.add(reopened);
        Activity again = reopened.get();
        // A fresh screen opened with the same intent must use the new size.
        assertEquals(body.getTextSize(), ((TextView) again.findViewById(R.id.txtText)).getTextSize(), 0.01);

        // Other tests may keep favourites in the shared database: only this article's are counted.
        int before = favourites();
        article.findViewById(R.id.btn_favorite).performClick();
        // The first click toggles the favourite: with 0 before, one row is saved (1); with 1
        // before, it is removed (0).
        assertEquals(1 - before, favourites());
        article.findViewById(R.id.btn_favorite).performClick();
        // A second click brings back the earlier count.
        assertEquals(before, favourites());

        article.findViewById(R.id.btn_mail).performClick();
        // Sharing goes through a chooser that wraps a send intent; its subject holds the heading
        // and its text names the issue date.
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Il nuovo ponte sul fiume"));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Edizione del 14 dicembre"));

        article.findViewById(R.id.btn_textspeech).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine must have been given the article body.
        assertTrue(shadowOf(tts).getLastSpokenText().contains("sessanta operai"));
    }

    @Test
    public void eachEnrichmentKindOpensItsScreen() {
        Flipper flipper = open(null);
        tap(flipper, surface(flipper).getPage_rect1(), 0.725, 0.67, 1);
        ELink link = next(flipper, ELink.class);
        String url = shadowOf((WebView) link.findViewById(R.id.webchild)).getLastLoadedUrl();
        assertEquals("https://download.newspaper.example/files/giornale/20261214/nazionale/1/enrichments/link.html", url);

        swipeToNext(flipper);
        tap(flipper, surface(flipper).getPage_rect1(), 0.275, 0.65, 1);
        EGallery gallery = next(flipper, EGallery.class);
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getAdapter().getCount());

        tap(flipper, surface(flipper).getPage_rect1(), 0.725, 0.65, 1);
        EVideo video = next(flipper, EVideo.class);
        VideoView player = video.findViewById(R.id.media_video);
        ServerRule.waitUntil(() -> shadowOf(player).getVideoURIString() != null);
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/enrichments/video.mp4"));
    }

    /** The phone article screen as the favourites open it, for a favourite of this issue with the given body. */
    private ActivityController<ActivityArticleSmartphone> favouriteArticle(String text) {
        Favorite favorite = new Favorite();
        favorite.setNewspaper("giornale");
        favorite.setIssue("20261214");
        favorite.setEdition("nazionale");
        favorite.setHeadline("Il nuovo ponte sul fiume apre al traffico");
        favorite.setText(text);
        ActivityController<ActivityArticleSmartphone> screen = Robolectric.buildActivity(ActivityArticleSmartphone.class, AbsActivityArticle.getIntent(context, favorite, false)).setup();
        screens.add(screen);
        return screen;
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readAloudTakesItalianOnceTheEngineIsReadyAndEndsOnPlay() {
        // setup creates the screen's TextToSpeech; the engine's init is then played by hand below.
        ActivityArticleSmartphone article = favouriteArticle("Sessanta operai al lavoro.").get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An engine takes a language only once it is bound, that is when its init ends.
        assertNull(shadowOf(tts).getCurrentLanguage());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ITALIAN, shadowOf(tts).getCurrentLanguage());

        ImageButton button = article.findViewById(R.id.btn_textspeech);
        button.performClick();
        // The button shows pause right after the click and shows play again once the looper has
        // idled.
        assertEquals(R.drawable.ic_btn_text_speech_pause, icon(button));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_btn_text_speech_play, icon(button));
    }

    @Test
    public void turningAnArticleKeepsNoEngineOfTheClosedScreen() {
        ActivityController<ActivityArticleSmartphone> screen = favouriteArticle("Sessanta operai al lavoro.");
        Activity closed = screen.get();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity inside the same controller, so get now
        // returns the new screen.
        screen.configurationChange();
        assertNotSame(closed, screen.get());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The newest engine must belong to the new screen, and that screen's button must speak the
        // body through it.
        assertNotSame(closed, shadowOf(tts).getContext());
        screen.get().findViewById(R.id.btn_textspeech).performClick();
        assertEquals("Sessanta operai al lavoro.", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void favouriteWithoutTextIsSharedByEmail() {
        // With no text, the share must still build a subject from the headline.
        ActivityArticleSmartphone article = favouriteArticle(null).get();
        article.findViewById(R.id.btn_mail).performClick();
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Il nuovo ponte sul fiume"));
    }

    /** An enrichment screen opened as the reader opens it, for an enrichment with the given items. */
    private <T extends Activity> T enrichment(Class<T> type, String items) {
        // type_name is the class's simple name without its first letter, upper-cased: ELink gives
        // LINK, EGallery gives GALLERY and EVideo gives VIDEO. items is inserted as given.
        String json = "{\"enrichment\":[{\"page\":\"1\",\"type_name\":\"" + type.getSimpleName().substring(1).toUpperCase()
                + "\",\"x\":0.1,\"y\":0.1,\"width\":0.3,\"height\":0.2,\"items\":" + items + "}]}";
        // The screen reads the parsed enrichment from the "enrichment" extra.
        Intent intent = new Intent(context, type).putExtra("enrichment", Enrichment.parse(json).get(0));
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void enrichmentWithoutItemsClosesItsScreen() {
        assertTrue(enrichment(ELink.class, "[]").isFinishing());
        assertTrue(enrichment(EGallery.class, "[]").isFinishing());
        assertTrue(enrichment(EVideo.class, "[]").isFinishing());
        // One of the screens must have created a dialog, since the latest one is read here, and it
        // must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoWithoutUrlTakesItsLoadingDialogAway() {
        // An item whose url is empty must still end with the loading dialog dismissed.
        enrichment(EVideo.class, "[{\"url\":\"\"}]");
        ServerRule.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchFindsArticleByWordOfItsTextAndOpensIt() {
        Flipper flipper = open(null);
        // The search menu item starts ActivitySearch for a result.
        shadowOf(flipper).clickMenuItem(R.id.action_search);
        Intent toSearch = shadowOf(flipper).getNextStartedActivityForResult().intent;
        ActivityController<ActivitySearch> search = Robolectric.buildActivity(ActivitySearch.class, toSearch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = search.get().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("acquerelli", true);
        assertEquals(1, ((RecyclerView) search.get().findViewById(R.id.search_recycler)).getAdapter().getItemCount());
        item(search.get(), R.id.search_recycler, 0).performClick();
        // Clicking the result ends the search screen with that result.
        assertTrue(search.get().isFinishing());

        shadowOf(flipper).receiveResult(toSearch, shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
        // The result moves the pager to that article's screen, screen 2, and opens the article.
        assertEquals(2, pager(flipper).getCurrentItem());
        ActivityArticleSmartphone article = next(flipper, ActivityArticleSmartphone.class);
        assertEquals("Acquerelli al museo del porto", text(article, R.id.txtHeading));
    }

    @Test
    public void thumbnailsAndSectionsMoveThePager() {
        Flipper flipper = open(null);
        shadowOf(flipper).clickMenuItem(R.id.action_thumbnails);
        // The thumbnail strip's third item moves the pager to screen 2.
        item(flipper, R.id.flipper_thumbnails, 2).performClick();
        assertEquals(2, pager(flipper).getCurrentItem());

        // Lets the strip's delayed work run before the menu item is clicked again to show the
        // sections.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(flipper).clickMenuItem(R.id.action_thumbnails);
        // Section 1, "Cronaca", leads to screen 1.
        View section = item(flipper, R.id.flipper_sections, 1);
        assertEquals("Cronaca", ((TextView) section).getText().toString());
        section.performClick();
        assertEquals(1, pager(flipper).getCurrentItem());

        shadowOf(flipper).clickMenuItem(R.id.action_pages);
        // The pages menu item opens the Thumbnail screen for a result. Choosing item 0 finishes it
        // after a short delay, and its result returns the pager to screen 0.
        Intent toThumbnail = shadowOf(flipper).getNextStartedActivityForResult().intent;
        Thumbnail overlay = Robolectric.buildActivity(Thumbnail.class, toThumbnail).setup().get();
        item(overlay, R.id.thumbnail_recyclerview, 0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(overlay.isFinishing());
        shadowOf(flipper).receiveResult(toThumbnail, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        assertEquals(0, pager(flipper).getCurrentItem());
    }

    @Test
    public void bookmarkSurvivesClosingAndReopeningTheIssueOffline() {
        Flipper flipper = open(null);
        swipeToNext(flipper);
        // Bookmarks the page on screen 1.
        shadowOf(flipper).clickMenuItem(R.id.action_bookmark);
        assertTrue(surface(flipper).isHasBookmark());
        closeReader();

        // Reopening offline must find the issue and the bookmark in what the first opening stored,
        // and start on the bookmarked screen.
        server.stop();
        Flipper reopened = open(null);
        assertEquals(1, pager(reopened).getCurrentItem());
        assertTrue(surface(reopened).isHasBookmark());
        shadowOf(reopened).clickMenuItem(R.id.action_bookmark);
        assertFalse(surface(reopened).isHasBookmark());
        // Removing the bookmark also deletes its stored row.
        assertNull(ConfigurationDB.getInstance(context).loadBookmark("giornale", "20261214", "nazionale"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSpreadHitTestsEachPage() {
        // In landscape, page "3" is on the spread of screen 1 at real position 1; page_rect2 is
        // its right-hand page, page 3.
        Flipper flipper = open("3");
        assertEquals(1, pager(flipper).getCurrentItem());
        assertEquals(1, surface(flipper).getRealPosition());
        assertFalse(surface(flipper).isSinglePage());

        tap(flipper, surface(flipper).getPage_rect2(), 0.5, 0.19, 1);
        assertEquals("Acquerelli al museo del porto", text(next(flipper, ActivityArticleSmartphone.class), R.id.txtHeading));
        tap(flipper, surface(flipper).getPage_rect1(), 0.5, 0.19, 1);
        assertEquals("Biblioteca civica, orari estesi per l'inverno", text(next(flipper, ActivityArticleSmartphone.class), R.id.txtHeading));
        // Near the bottom of the right-hand page no article is hit, so nothing is started.
        tap(flipper, surface(flipper).getPage_rect2(), 0.5, 0.95, 1);
        assertNull(shadowOf(flipper).getNextStartedActivity());
    }

    @Test
    public void newVersionOfADownloadedIssueDeletesTheOldVersionFolder() {
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        db.deleteDownloadedIssue("giornale", "nazionale", "20261214");
        // A stored record for version 0 of the same issue, with a folder on disk.
        Issue old = new Issue();
        old.setNewspaper("giornale");
        old.setIssue("20261214");
        old.setEdition("nazionale");
        old.setVersion("0");
        db.insertIssue(old);
        File oldVersion = new File(context.getFilesDir(), "issues/giornale/20261214/nazionale/0");
        assertTrue(new File(oldVersion, "pages").mkdirs());

        // Opening must download version 1 and delete the old version's folder.
        open(null);
        assertFalse(oldVersion.exists());
        assertTrue(new File(context.getFilesDir(), "issues/giornale/20261214/nazionale/1/1_low.jpg").exists());
    }

    @Test
    public void starterTurnedWhileLoadingStillReturnsTheIssue() throws Exception {
        // The first opening stores the timone and files that the later offline load uses; the
        // reader is then closed and the server stopped.
        open(null);
        closeReader();
        server.stop();
        Intent toStarter = new Intent(context, Starter.class).putExtra(Starter.ARG_NEWSPAPER, "giornale")
                .putExtra(Starter.ARG_ISSUE, "20261214").putExtra(Starter.ARG_EDITION, "nazionale");
        ActivityController<Starter> starter;
        // A server that takes the connection and never answers: the timone is still loading when the screen turns.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")))) {
            starter = Robolectric.buildActivity(Starter.class, toStarter).setup().recreate();
        }
        screens.add(starter);
        // Now offline, the issue loads from the timone and files kept by the first opening.
        ServerRule.waitUntil(starter.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(starter.get()).getResultCode());
        // Stops Starter's downloader so it does not outlive the test.
        Starter.stopDownloader();
    }

    @Test
    public void pageBitmapRecycledAfterLoadingIsLoadedAgain() {
        Flipper flipper = open(null);
        FlipperSurface page = surface(flipper);
        // The bitmap is recycled by hand; the next draw must notice this and load the page again.
        page.getPage_bitmap1().recycle();
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        ServerRule.waitUntil(() -> page.getPage_bitmap1() != null && !page.getPage_bitmap1().isRecycled());
    }

    @Test
    public void readerRestoredWithAPageMissingShowsItsDownload() {
        open(null);
        File version = new File(context.getFilesDir(), "issues/giornale/20261214/nazionale/1");
        // Waits until the download has reached the third page's low-res image.
        ServerRule.waitUntil(() -> new File(version, "3_low.jpg").exists());
        // As after the app's process ended: the reader comes back from its saved state, with no download running.
        assertTrue(new File(version, "3_thumb.jpg").delete());
        Downloader.destroyDownloader();
        server.stop();
        reader.recreate();
        // The restored reader must show its download panel for the missing file.
        ServerRule.waitUntil(() -> reader.get().findViewById(R.id.downloadContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void filesThatCannotBeSavedSkipTheIssueDatabaseAndStillEndTheDownload() throws Exception {
        // A file where the download folder goes: every file download fails with an IOException.
        assertTrue(new File(context.getFilesDir(), "temp").createNewFile());
        // The timone is fetched straight from the server rather than through Starter.
        Timone timone = Timone.parse(NetworkUtility.post(Params.getUrlHydra(context), HydraParams.getTimone(context, "giornale", "nazionale", "20261214")));
        List<String> calls = new ArrayList<>();
        Downloader downloader = Downloader.getInstance(context, timone);
        // A proxy listener that records the name of every callback and returns null.
        downloader.setOnDownloadListener((OnDownload) Proxy.newProxyInstance(OnDownload.class.getClassLoader(), new Class<?>[] {OnDownload.class},
                (proxy, method, arguments) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // Waits up to 30 seconds for the download thread to end.
        downloader.join(30000);
        Downloader.destroyDownloader();
        // Since no file could be saved, the issue database step never reports done, yet completed
        // is still called.
        assertFalse(calls.contains("sqlCompleted"));
        assertTrue(calls.contains("completed"));
    }
}
