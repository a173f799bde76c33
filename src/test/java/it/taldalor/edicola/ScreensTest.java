/*
 * Drives the app through Robolectric against the ServerRule's server, from the launcher start into
 * the hub's archive and back-issue lists, the storage manager, the profile pages and the
 * favourites. Each test checks both the screens and the database rows and issue folders left
 * behind. download() must run before start() when a test needs issues on disk, because it drives
 * the reader's Starter to completion and then stops its downloader. start() and openProfile() keep
 * their controllers in fields, so a test can later cycle the same activity through pause, stop,
 * restart and resume. Most checks idle the main looper first, because adapters, dialogs and
 * fragment changes update through posted work.
 */
package it.taldalor.edicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.DSApplication;
import it.taldalor.ServerRule;
import it.taldalor.edicola.gestionememoria.FragmentDetailMemory;
import it.taldalor.edicola.smartphone.ActivityProfilo;
import it.taldalor.edicola.smartphone.profilo.FragmentGestioneMemoria;
import it.taldalor.edicola.tablet.ActivityGestioneMemoria;
import it.taldalor.flipper.Flipper;
import it.taldalor.flipper.Starter;
import it.taldalor.flipper.article.ActivityArticleSmartphone;
import it.taldalor.flipper.article.ArticleBuilder;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.gele.MemoryDB;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.MemoryUtils;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Downloaded issues, back issues, storage, profile and favourites, opened from the hub as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The rule supplies the server the app talks to; tests grant authorization through
     * server.server and poll background work with ServerRule.waitUntil.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The Robolectric application, passed to every ConfigurationDB, DSApplication and MemoryUtils
     * lookup so they all see the same storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and kept so a test can replay lifecycle steps on the hub it already holds
     * instead of building a new one.
     */
    private ActivityController<ActivityEdicola> hubController;
    /**
     * Set by openProfile() for the same reason; the favourites test resumes it after changing the
     * database behind it.
     */
    private ActivityController<ActivityProfilo> profileController;

    /** The launcher's start (ActivityReload, ACTION_MAIN) and the hub it opens. */
    private ActivityEdicola start() {
        // A bare ACTION_MAIN intent, as the launcher sends; the reload must finish its loading
        // before the hub is taken.
        ActivityReload reload = Robolectric.buildActivity(ActivityReload.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ServerRule.waitUntil(reload::isFinishing);
        // Building the hub from the intent the reload started gives it exactly the extras the
        // reload passed.
        hubController = Robolectric.buildActivity(ActivityEdicola.class, next(reload, ActivityEdicola.class)).setup();
        return hubController.get();
    }

    /** Downloads an issue of giornale as the reader does (Starter), to its end. */
    private void download(String issue, String edition) throws InterruptedException {
        Intent intent = new Intent(context, Starter.class).putExtra(Starter.ARG_NEWSPAPER, "giornale")
                .putExtra(Starter.ARG_ISSUE, issue).putExtra(Starter.ARG_EDITION, edition);
        // isFinishing covers only the Starter's handoff; join() then waits for the downloader's
        // work, and stopDownloader ends it before the next download or start.
        Starter starter = Robolectric.buildActivity(Starter.class, intent).setup().get();
        ServerRule.waitUntil(starter::isFinishing);
        Downloader.getInstance(context, null).join();
        Starter.stopDownloader();
    }

    /**
     * The issue's folder under files/issues/giornale/<issue>/<edition>; tests check it to prove
     * deletion removes files and not only rows.
     */
    private static File folder(String issue, String edition) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/giornale/" + issue + "/" + edition);
    }

    private static Intent next(Activity from, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so intents for other activities
        // are dropped while polling; the one-element array lets the lambda hand the match out.
        ServerRule.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** The hub's FragmentArchive, downloaded issues (true) or back issues (false). */
    private static View openArchive(ActivityEdicola hub, boolean isArchive) {
        // The menu click swaps the hub's fragment; idling lets the transaction and first bind run
        // before the caller reads views from the decor view.
        shadowOf(hub).clickMenuItem(isArchive ? R.id.menu_archivio : R.id.menu_arretrati);
        shadowOf(Looper.getMainLooper()).idle();
        return hub.getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View item(Activity activity, int recycler, int position) {
        // Idling 100 ms also runs work posted with short delays; findViewHolderForAdapterPosition
        // returns null for a row not yet laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) activity.findViewById(recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(Activity activity, int recycler) {
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the adapter's items, so rows off screen count too.
        return ((RecyclerView) activity.findViewById(recycler)).getAdapter().getItemCount();
    }

    /**
     * Acts on the most recent dialog only; the idle runs the work posted by the positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityProfilo openProfile(ActivityEdicola hub) {
        shadowOf(hub).clickMenuItem(R.id.menu_profilo);
        ShadowActivity.IntentForResult intent = shadowOf(hub).getNextStartedActivityForResult();
        // The profile menu item may start other activities for result first; the loop drops them
        // until ActivityProfilo's intent appears.
        while (!intent.intent.getComponent().getClassName().equals(ActivityProfilo.class.getName()))
            intent = shadowOf(hub).getNextStartedActivityForResult();
        // The request code is checked because the hub routes the profile's result by it, as the
        // info-page test relies on.
        assertEquals(ActivityProfilo.REQUEST_CODE, intent.requestCode);
        profileController = Robolectric.buildActivity(ActivityProfilo.class, intent.intent).setup();
        return profileController.get();
    }

    /** Live cover loaders: each Picasso has one dispatcher thread. */
    private static long coverLoaders() {
        // Counts over every thread in the JVM, so callers compare a before and after value rather
        // than an absolute one.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void downloadedIssuesListedWithStorageBar_markedTwoDeleted_thenAllOfTheEdition() throws Exception {
        // Gives StatFs block counts for the data directory (1000 total, 500 free, 500 available)
        // so the storage bar has figures to show.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        // Three nazionale issues and one metropoli issue; the archive lists only the current
        // edition, hence three rows below.
        for (String issue : new String[]{"20261214", "20261213", "20261212"})
            download(issue, "nazionale");
        download("20261214", "metropoli");
        ActivityEdicola hub = start();
        View screen = openArchive(hub, true);
        assertEquals("Archivio", text(screen, R.id.title));
        assertEquals(3, count(hub, R.id.recyler));
        // The expected label is computed with the same MemoryUtils calls, so this checks the
        // wiring while the next line pins the exact text.
        assertEquals("Giornali scaricati: " + MemoryUtils.formatSize(MemoryUtils.getIssuesSize(context)), text(screen, R.id.txtMemoryTotal));
        // Size value and unit sit in separate views and are joined with a space here.
        assertEquals("3.9 MB", text(screen, R.id.txtMemoryTotalSize) + " " + text(screen, R.id.txtMemoryTotalSizeUnit));
        screen.findViewById(R.id.btnGestioneArchivio).performClick();
        // The storage button starts ActivityGestioneMemoria; building it from the captured intent
        // keeps its extras.
        ActivityController<ActivityGestioneMemoria> storage = Robolectric.buildActivity(ActivityGestioneMemoria.class, next(hub, ActivityGestioneMemoria.class)).setup();
        // Row 2 of the storage list is the metropoli edition, as the title then shows.
        item(storage.get(), R.id.recyclerview, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Metropoli", storage.get().getSupportActionBar().getTitle());
        storage.recreate(); // rotation: the detail page stays, and back returns to the list
        assertTrue(storage.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentDetailMemory);
        storage.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storage.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentGestioneMemoria);

        // Tapping row 0's cover icon starts selection with that row marked; tapping row 1's
        // container then adds it, shown by its check mark.
        item(hub, R.id.recyler, 0).findViewById(R.id.coverIcon).performClick();
        item(hub, R.id.recyler, 1).findViewById(R.id.coverContainer).performClick();
        assertEquals(View.VISIBLE, item(hub, R.id.recyler, 1).findViewById(R.id.coverCheck).getVisibility());
        // Nothing is removed until confirm() presses the dialog's positive button.
        hub.findViewById(R.id.btn_delete).performClick();
        confirm();
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        assertNull(db.getDownloadedIssue("giornale", "20261214", "nazionale"));
        assertNull(db.getDownloadedIssue("giornale", "20261213", "nazionale"));
        assertFalse(folder("20261214", "nazionale").exists());
        assertFalse(folder("20261213", "nazionale").exists());
        // The unmarked issue keeps its folder, so deletion covers only the marked rows.
        assertTrue(folder("20261212", "nazionale").exists());
        assertEquals(1, count(hub, R.id.recyler));

        // With one row marked, delete-all still removes every nazionale issue, while the metropoli
        // issue survives and the list keeps one row.
        item(hub, R.id.recyler, 0).findViewById(R.id.coverIcon).performClick();
        hub.findViewById(R.id.btn_deleteall).performClick();
        confirm();
        assertTrue(db.getDownloadedIssues("giornale", "nazionale").isEmpty());
        assertFalse(folder("20261212", "nazionale").exists());
        assertNotNull(db.getDownloadedIssue("giornale", "20261214", "metropoli"));
        assertEquals(1, count(hub, R.id.recyler));
    }

    @Test
    public void backIssuesOfChosenEditionListedAndOneOpens() {
        ActivityEdicola hub = start();
        // Taken after start(), so only loaders created by the back-issue list count in the final
        // check.
        long loaders = coverLoaders();
        // Saving the edition after start but before opening the list makes the spinner open on
        // metropoli, position 1.
        DSApplication.getInstance(context).getNewsstandContainer().saveCurrentEdition(context, "metropoli");
        openArchive(hub, false);
        // Two back issues for metropoli; choosing position 0 (nazionale) gives three.
        assertEquals(2, count(hub, R.id.recyler));
        Spinner spinner = hub.findViewById(R.id.spinner);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        assertEquals(3, count(hub, R.id.recyler));
        // Row 2 is the oldest nazionale back issue, identified by its description.
        assertEquals("Sabato 12 dicembre 2026", text(item(hub, R.id.recyler, 2), R.id.issueDescription));

        // Authorized, so a cover tap opens the reader and not the paywall shown in StartTest.
        server.server.setAuthorized(true);
        item(hub, R.id.recyler, 2).findViewById(R.id.coverContainer).performClick();
        // The reader's intent is consumed by next(); the reader itself is never built.
        assertEquals("20261212", next(hub, Flipper.class).getStringExtra(Starter.ARG_ISSUE));
        hubController.pause().stop().restart().resume(); // Back from the reader
        // After returning, the spinner keeps the edition chosen by hand rather than the saved
        // metropoli, and the list keeps its three rows.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(3, count(hub, R.id.recyler));
        item(hub, R.id.recyler, 2).findViewById(R.id.coverContainer).performClick();
        Intent reader = next(hub, Flipper.class);
        assertEquals("20261212", reader.getStringExtra(Starter.ARG_ISSUE));
        // The reader is given the spinner's edition, not the saved one.
        assertEquals("nazionale", reader.getStringExtra(Starter.ARG_EDITION));
        assertTrue(coverLoaders() - loaders <= 1); // one loader for every row bound
    }

    @Test
    public void phoneArchiveSurvivesChosenEditionRemovedElsewhereAndBackIssuesMissing() {
        ActivityEdicola hub = start();
        NewsstandContainer newsstand = DSApplication.getInstance(context).getNewsstandContainer();
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        // Marks the first issue of each edition as downloaded, leaving metropoli as the saved
        // edition.
        db.insertIssue(newsstand.getCurrentEdition(context).getIssues().getFirst());
        newsstand.saveCurrentEdition(context, "metropoli");
        db.insertIssue(newsstand.getCurrentEdition(context).getIssues().getFirst());
        openArchive(hub, true);
        // The archive spinner opens on the saved edition.
        assertEquals(1, ((Spinner) hub.findViewById(R.id.spinner)).getSelectedItemPosition());
        db.deleteDownloadedIssue(db.getDownloadedIssue("giornale", "20261214", "metropoli")); // elsewhere
        hubController.pause().stop().restart().resume();
        // Resuming rereads the database, so the removed metropoli row no longer shows and one row
        // remains.
        assertEquals(1, count(hub, R.id.recyler));

        DSApplication.getInstance(context).setArchiveList(null); // the back issues' call gave nothing
        View screen = openArchive(hub, false);
        // With no back-issue list the screen shows the empty-list message in its error view.
        assertEquals(context.getString(R.string.arretrati_vuoto), text(screen, R.id.error));
        hubController.saveInstanceState(new Bundle()); // rotation or background
    }

    @Test
    public void autoDeleteSettingSavedAndExpiredIssuesRemovedAtNextStart() throws Exception {
        // Two nazionale issues and one metropoli issue on disk before the automatic deletion is
        // set.
        download("20261212", "nazionale");
        download("20261213", "nazionale");
        download("20261213", "metropoli");
        ActivityProfilo profile = openProfile(start());
        profile.findViewById(R.id.btn_gestionememoria).performClick();
        // Storage list row 2 is Metropoli; row 1, opened next, is nazionale, as the saved item
        // confirms.
        assertEquals("Metropoli", text(item(profile, R.id.recyclerview, 2), R.id.textGestioneMemoria));
        item(profile, R.id.recyclerview, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) profile.findViewById(R.id.toggleCancellazione)).performClick();
        ((Spinner) profile.findViewById(R.id.spinnerDays)).setSelection(0);
        // The idle lets the checkbox and spinner changes reach MemoryDB before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // One saved rule: nazionale, enabled, one day, from spinner position 0.
        MemoryItem saved = MemoryDB.getEditionList(context).getFirst();
        assertEquals("nazionale", saved.getEdition());
        assertTrue(saved.isEnabled());
        assertEquals(1, saved.getDays());

        // A second start applies the saved rule: both nazionale issues lose their rows and
        // folders, while the metropoli issue, whose edition has no rule set, stays.
        start();
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        assertNull(db.getDownloadedIssue("giornale", "20261212", "nazionale"));
        assertFalse(folder("20261212", "nazionale").exists());
        assertNull(db.getDownloadedIssue("giornale", "20261213", "nazionale"));
        assertFalse(folder("20261213", "nazionale").exists());
        assertNotNull(db.getDownloadedIssue("giornale", "20261213", "metropoli"));
        assertTrue(folder("20261213", "metropoli").exists());
    }

    @Test
    public void profileInfoPageHasPlaceholdersFilledAndCloseReloadsTheHub() {
        ActivityEdicola hub = start();
        ActivityProfilo profile = openProfile(hub);
        profile.findViewById(R.id.btn_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = profile.findViewById(R.id.webview);
        // The exact URL shows the page's app and version placeholders filled in.
        assertEquals("https://www.publisher.example/pages/info.html?app=it.taldalor&version=1.0", shadowOf(webView).getLastLoadedUrl());

        // The close scheme is handled by the page's WebViewClient, which returns true and finishes
        // the profile.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "paperlit://close"));
        assertTrue(profile.isFinishing());
        Intent toProfile = ActivityProfilo.getIntent(hub, false);
        // Hands the profile's result code back to the hub under a profile intent, as Android would
        // on return; the hub answers by starting ActivityReload for result.
        shadowOf(hub).receiveResult(toProfile, shadowOf(profile).getResultCode(), null);
        ShadowActivity.IntentForResult reload = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(4001, reload.requestCode);
        assertEquals(ActivityReload.class.getName(), reload.intent.getComponent().getClassName());
    }

    /**
     * A nazionale favourite of the newest issue, version "1"; only the article id and texts vary
     * between calls.
     */
    private static Favorite favorite(int articleId, String headline, String subheading, String text) {
        Favorite favorite = new Favorite();
        favorite.setNewspaper("giornale");
        favorite.setEdition("nazionale");
        favorite.setIssue("20261214");
        favorite.setVersion("1");
        favorite.setIssue_description("Lunedì 14 dicembre 2026");
        favorite.setEdition_description("Nazionale");
        favorite.setArticle_id(articleId);
        favorite.setHeadline(headline);
        favorite.setSubheading(subheading);
        favorite.setText(text);
        return favorite;
    }

    @Test
    public void favouriteMarkedReadThenDeletedByIssueNewspaperEditionAndArticle() {
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        db.insertFavorite(favorite(2, "Nuovo ponte", null, "Aperto al traffico il nuovo ponte."));
        // The arguments are version and article id, matching the favourite above; afterwards the
        // favourite reports isRead true.
        db.setPreferitoUnread("1", "2");
        assertTrue(db.loadFavorites().getFirst().isRead());
        // The key order here is issue, newspaper, edition, article id.
        db.deletePreferito("20261214", "giornale", "nazionale", "2");
        assertTrue(db.loadFavorites().isEmpty());
    }

    @Test
    public void favouritesListedReadAloudInTurnAndOneOpens() {
        String longText = "<p>Il consiglio comunale ha approvato il bilancio dopo una lunga seduta notturna.</p>";
        // The headline carries HTML tags and the text is an HTML paragraph; the spoken list below
        // shows both read without markup.
        ArticleBuilder.saveFavorite(context, favorite(1, "<b>Bilancio approvato</b>", "Seduta notturna", longText));
        ArticleBuilder.saveFavorite(context, favorite(2, "Nuovo ponte", null, "Aperto al traffico il nuovo ponte."));
        ActivityProfilo profile = openProfile(start());
        profile.findViewById(R.id.btn_preferiti).performClick();
        assertEquals(2, count(profile, R.id.recyclerPreferiti));

        shadowOf(profile).clickMenuItem(R.id.btn_speak);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Each favourite is read as headline, subheading and text in list order; the second
        // favourite's null subheading adds no part.
        assertEquals(Arrays.asList("Bilancio approvato", "Seduta notturna",
                "Il consiglio comunale ha approvato il bilancio dopo una lunga seduta notturna.",
                "Nuovo ponte", "Aperto al traffico il nuovo ponte."), shadowOf(tts).getSpokenTextList());
        // The bottom toolbar shows only while reading.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.toolbar_bottom).getVisibility());
        profile.findViewById(R.id.btn_back).performClick(); // no favourite current yet: from the first
        // Back re-queues all five parts from the first favourite, so the list reaches ten and its
        // sixth entry is the first headline again.
        assertEquals(10, shadowOf(tts).getSpokenTextList().size());
        assertEquals("Bilancio approvato", shadowOf(tts).getSpokenTextList().get(5));
        shadowOf(Looper.getMainLooper()).idle(); // the engine reads the queue to its last part
        assertEquals(View.GONE, profile.findViewById(R.id.toolbar_bottom).getVisibility());

        // Row 1 is the second favourite, so its intent carries that favourite's headline.
        item(profile, R.id.recyclerPreferiti, 1).performClick();
        Intent article = next(profile, ActivityArticleSmartphone.class);
        assertEquals("Nuovo ponte", ((Favorite) article.getSerializableExtra("SAVE_FAVORITE")).getHeadline());
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        for (Favorite favorite : db.loadFavorites())
            db.deleteFavorite(favorite); // removed in the article screen, then back to the list
        profileController.pause().stop().restart().resume();
        // Resuming reloads the list from the database; with no favourites left the error message
        // shows instead.
        assertEquals(0, count(profile, R.id.recyclerPreferiti));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.error_message).getVisibility());
    }
}
