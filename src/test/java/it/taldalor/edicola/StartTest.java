/*
 * Starts the app as Android would, resolving the manifest's MAIN/LAUNCHER activity to
 * ActivityReload, waiting for it to finish, and building the ActivityEdicola it started. Tests
 * then check the hub's phone and tablet screens, the offline fallback, the newsstand page's links,
 * the edition choice, issue opening through reader, paywall or push, and a GUI bundle update that
 * storage cannot hold. Activities the hub starts are read from its shadow and built by hand only
 * when a test needs them to run, with their results handed back through receiveResult. Stopping
 * the server makes the next start offline, and setting it authorized skips the paywall.
 */
package it.taldalor.edicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.DSApplication;
import it.taldalor.ServerRule;
import it.taldalor.edicola.edicola.AbsActivityEdicola;
import it.taldalor.edicola.push.ParsePushObject;
import it.taldalor.edicola.sceltaedizione.ActivitySceltaEdizione;
import it.taldalor.edicola.smartphone.ActivityProfilo;
import it.taldalor.flipper.Flipper;
import it.taldalor.flipper.Starter;
import it.taldalor.gele.EdicolaGuidHandler;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.newsstand.NewsstandContainer;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The start and the hub's jobs, from the manifest's launcher as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Supplies the server; stop() cuts it off and server.server.setAuthorized(true) lets issues
     * open without the paywall.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Launches the manifest's MAIN/LAUNCHER activity and builds the hub it opens when loaded. */
    private ActivityController<ActivityEdicola> start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Resolving the launcher rather than naming the class checks that the manifest really
        // declares it; setClassName then gives the intent the component Android would.
        ActivityInfo launcher = context.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        ActivityReload reload = Robolectric.buildActivity(ActivityReload.class, main).setup().get();
        ServerRule.waitUntil(reload::isFinishing);
        return Robolectric.buildActivity(ActivityEdicola.class, next(reload, ActivityEdicola.class)).setup();
    }

    /** Waits for the next activity the given one starts and checks its class. */
    private static Intent next(Activity from, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        ServerRule.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && (type == null || started[0].getComponent().getClassName().equals(type.getName())));
        return started[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOnPhoneShowsNewestIssueAsksEditionAndBanner() {
        ActivityEdicola hub = start().get();
        // Online, because the server answered during the reload.
        assertFalse(hub.isOffline());
        assertEquals("Nazionale", text(hub, R.id.editionDescription));
        assertEquals("Lunedì 14 dicembre 2026", text(hub, R.id.issueDescription));
        ImageView cover = hub.findViewById(R.id.cover);
        // The cover loads in the background, so the loop idles in 100 ms steps until the drawable
        // is set.
        ServerRule.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cover.getDrawable() != null;
        });
        // On a phone the hub asks for the edition choice right away, for result with request code
        // 20001.
        ShadowActivity.IntentForResult choice = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(ActivitySceltaEdizione.class.getName(), choice.intent.getComponent().getClassName());
        assertEquals(20001, choice.requestCode);
        // The banner's ad request is logged under this tag with the giornale app unit.
        assertTrue(ShadowLog.getLogsForTag("PublisherAdView").get(0).msg.startsWith("loadAd unit /0000000/giornale/app/edicola "));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void startOnTabletShowsGuiBundleHomeThenOfflineHomeWithoutServer() {
        ActivityEdicola hub = start().get();
        // The tablet home is a page from the unpacked GUI bundle folder, loaded as a file URL with
        // a query string.
        String folder = EdicolaGuidHandler.getFolderEdicola(context);
        assertTrue(new File(folder, "home.html").exists());
        String url = shadowOf((WebView) hub.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///" + folder + "home.html?"));
        assertTrue(((WebView) hub.findViewById(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());

        // With the server gone, the new start falls back to the bundle's offline page.
        server.stop();
        hub = start().get();
        assertTrue(hub.isOffline());
        url = shadowOf((WebView) hub.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///" + folder + "home_offline.html?"));
        // the offline page asks no server: its scripts reach nothing beyond its own file
        assertFalse(((WebView) hub.findViewById(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void newsstandPageLinksOpenTheirScreens() {
        ActivityEdicola hub = start().get();
        WebView page = hub.findViewById(R.id.webview);
        while (shadowOf(hub).getNextStartedActivity() != null) ;
        // Pairs of link and expected activity; a plain https page and an issue link both open
        // ActivityWebview.
        String[][] links = {{"dsh://open.changeEdition", ActivitySceltaEdizione.class.getName()},
                {"dsh://edicola.refresh", ActivityReload.class.getName()},
                {"dsh://edicola.open.profile", ActivityProfilo.class.getName()},
                {"https://www.publisher.example/pages/info.html", ActivityWebview.class.getName()},
                {"dsh://issue.open/giornale/20261214/nazionale", ActivityWebview.class.getName()}};
        for (String[] link : links) {
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link[0]));
            // The link is the failure message, so a failure names the link.
            assertEquals(link[0], link[1], next(hub, null).getComponent().getClassName());
        }
    }

    @Test
    public void guiBundleThatStorageCannotHoldFailsItsUpdate() throws Exception {
        // a file where the bundles' folder goes: no version folder can be made in it
        assertTrue(new File(context.getFilesDir(), "edicola").createNewFile());
        // The update reports FAILED rather than throwing when it cannot create its folder.
        assertEquals(EdicolaGuidHandler.RESULT.FAILED, EdicolaGuidHandler.downloadEdicola(context, null));
    }

    @Test
    public void startWithoutServerShowsCachedNewsstandOffline() {
        // The first start, while online, stores the newsstand that the offline start then shows.
        start();
        server.stop();
        ActivityEdicola hub = start().get();
        assertTrue(hub.isOffline());
        assertEquals("Lunedì 14 dicembre 2026", text(hub, R.id.issueDescription));
    }

    @Test
    public void editionChoiceIsSavedAndReloadsTheNewsstand() {
        ActivityEdicola hub = start().get();
        // The first for-result intent from the hub is the edition choice.
        Intent toChoice = shadowOf(hub).getNextStartedActivityForResult().intent;
        ActivitySceltaEdizione choice = Robolectric.buildActivity(ActivitySceltaEdizione.class, toChoice).setup().get();
        // Item 1 is metropoli; idling 300 ms lets the choice's delayed finish run.
        shadowOf((ListView) choice.findViewById(R.id.list_editions)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(choice.isFinishing());
        assertEquals("metropoli", NewsstandContainer.getCurrentEditionCode(context));

        // The choice's result makes the hub start ActivityReload, for result with request code
        // 4001.
        shadowOf(hub).receiveResult(toChoice, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        ShadowActivity.IntentForResult toReload = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(4001, toReload.requestCode);
        ActivityReload reload = Robolectric.buildActivity(ActivityReload.class, toReload.intent).setup().get();
        ServerRule.waitUntil(reload::isFinishing);
        // Defaulting to true means a missing extra also fails, so the reload must report online
        // explicitly.
        assertFalse(shadowOf(reload).getResultIntent().getBooleanExtra(ActivityReload.ARG_OFFLINE, true));
        // Only after the reload's result reaches the hub does it show the new edition.
        shadowOf(hub).receiveResult(toReload.intent, shadowOf(reload).getResultCode(), shadowOf(reload).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Metropoli", text(hub, R.id.editionDescription));
    }

    @Test
    public void downloadedIssueOpensInReaderWithoutLogin() {
        ActivityEdicola hub = start().get();
        // Marking the hub's newest issue as downloaded makes the cover open the reader directly.
        ConfigurationDB.getInstance(context).insertIssue(DSApplication.getInstance(context).getNewsstandContainer()
                .getCurrentEdition(context).getIssues().getFirst());
        hub.findViewById(R.id.cover).performClick();
        Intent reader = next(hub, Flipper.class);
        assertEquals("20261214", reader.getStringExtra(Starter.ARG_ISSUE));
        assertEquals("nazionale", reader.getStringExtra(Starter.ARG_EDITION));
    }

    @Test
    public void issueNotDownloadedOpensPaywallUnlessAuthorized() {
        ActivityEdicola hub = start().get();
        hub.findViewById(R.id.cover).performClick();
        Intent paywall = next(hub, ActivityWebview.class);
        ActivityWebview page = Robolectric.buildActivity(ActivityWebview.class, paywall).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // Unauthorized, the tap opens the paywall page, with edition and issue appended and the
        // issue written in dashed form.
        assertTrue(url, url.startsWith("https://www.publisher.example/pages/paywall.html?")
                && url.endsWith("&edition=nazionale&issue=2026-12-14"));

        server.server.setAuthorized(true);
        hub.findViewById(R.id.cover).performClick();
        assertEquals("20261214", next(hub, Flipper.class).getStringExtra(Starter.ARG_ISSUE));
    }

    @Test
    public void doubleTapOpensTheIssueAndClosingTheHubMidLoginDoesNotCrash() throws Exception {
        ActivityController<ActivityEdicola> hub = start();
        server.server.setAuthorized(true);
        // Holding the database keeps the logins waiting at their first lookup (getDownloadedIssue);
        // one more reference keeps it open while both then read it at once.
        ConfigurationDB.getInstance(context).getReadableDatabase().acquireReference();
        // Both taps land while the lock is held, so both logins start before either can read the
        // database; one reader then opens for the newest issue.
        synchronized (ConfigurationDB.getInstance(context)) {
            hub.get().findViewById(R.id.cover).performClick();
            hub.get().findViewById(R.id.cover).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the first dialog's dismissal arrives
        }
        assertEquals("20261214", next(hub.get(), Flipper.class).getStringExtra(Starter.ARG_ISSUE));

        Throwable[] crash = new Throwable[1];
        Thread login;
        synchronized (ConfigurationDB.getInstance(context)) {
            // A third tap starts a login that waits on the lock while the hub is destroyed.
            hub.get().findViewById(R.id.cover).performClick();
            hub.pause().stop().destroy();
            // The login thread is read from the hub's private authThread field; its handler is set
            // inside the lock, before the thread can run on and throw.
            login = ReflectionHelpers.getField(hub.get(), "authThread");
            login.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        }
        // Releasing the lock lets the login finish; no recorded throwable means it ran on without
        // the hub.
        login.join();
        assertNull(crash[0]);
    }

    @Test
    public void pushForArticleOpensItInReader() {
        ActivityController<ActivityEdicola> hub = start();
        // The issue must be downloaded for the push to open it in the reader.
        ConfigurationDB.getInstance(context).insertIssue(DSApplication.getInstance(context).getNewsstandContainer()
                .getCurrentEdition(context).getIssues().getFirst());
        // The push names the issue, the edition and the article's uri.
        ParsePushObject push = ParsePushObject.parse("{\"o\":\"da\",\"issue_id\":\"20261214\",\"edizione\":\"nazionale\",\"uri\":\"art7\"}");
        // newIntent delivers the push to the running hub, as a notification tap would.
        hub.newIntent(new Intent(context, ActivityEdicola.class).putExtra(AbsActivityEdicola.ARG_PUSH_OBJECT, push));
        Intent reader = next(hub.get(), Flipper.class);
        assertEquals("art7", reader.getStringExtra(Starter.ARG_ARTICLE_ID));
        assertEquals("nazionale", reader.getStringExtra(Starter.ARG_EDITION));
        // The reader is told it was opened from a push.
        assertTrue(reader.getBooleanExtra(Starter.ARG_PUSH, false));
    }
}
