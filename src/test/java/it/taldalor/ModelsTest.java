/*
 * Robolectric tests that download an issue's timone and SQLite from the local server run by
 * ServerRule, then check how the flipper models read them: a geometry hit leading to a favourite,
 * per-page geometries and enrichments, article search, the issue's folder layout and stored
 * bookmarks. loadTimone must run first in each download-based test, because every path check and
 * SQLite query reads the files it writes. The rule gives each test fresh app files and a fresh
 * ConfigurationDB.
 */
package it.taldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import it.taldalor.flipper.FlipperBookmark;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.Geometry;
import it.taldalor.flipper.models.geometry.GeometryElement;
import it.taldalor.flipper.models.geometry.GeometryJump;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.model.Bookmark;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.SQLiteTimoneHelper;
import it.taldalor.utility.UUIDHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The flipper models driving the first commit's code on the stand-in server's issue giornale/20261214/nazionale. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * The server is started before each test and stopped after it, so every test fetches from a
     * live server.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** What Starter and Downloader do: the server's timone, then its issue SQLite to the path the timone gives. */
    private Timone loadTimone() throws Exception {
        Timone timone = Timone.parse(NetworkUtility.post(Params.getUrlHydra(context),
                HydraParams.getTimone(context, "giornale", "nazionale", "20261214")));
        // The SQLite path lies inside the version folder, which must exist before the download
        // writes there.
        new File(timone.getPathFolderVersion(context)).mkdirs();
        assertTrue(NetworkUtility.downloadFile(context, "https://download.newspaper.example/files/" + timone.getSqllite(),
                timone.getPathSQLite(context), false));
        return timone;
    }

    @Test
    public void tapOnPage1Geometry_opensItsArticleAsFavorite() throws Exception {
        Timone timone = loadTimone();
        timone.setGeometries(SQLiteTimoneHelper.loadGeometry(timone.getPathSQLite(context)));

        // As FlipperSurface.resizeGeometries on a 1000x1000 page, then FlipperSurfaceListener's first hit.
        Geometry hit = null;
        // Geometry coordinates are fractions of the page, so multiplying by 1000 gives pixels on a
        // 1000x1000 page; the tap at (500, 190) is half way across and 19% down, and only the
        // first geometry it hits is kept.
        for (Geometry geometry : timone.getGeometries(1)) {
            geometry.setReal_x((int) (geometry.getX() * 1000));
            geometry.setReal_y((int) (geometry.getY() * 1000));
            geometry.setReal_width((int) (geometry.getWidth() * 1000));
            geometry.setReal_height((int) (geometry.getHeight() * 1000));
            if (hit == null && geometry.checkClick(500, 190))
                hit = geometry;
        }
        // If no geometry was hit, hit is null and this cast fails the test with a
        // NullPointerException.
        int articleId = ((GeometryElement) hit).getArticleId();

        // Pages are indexed from 0, while geometries are looked up by 1-based page number; page 0
        // yields page_number 1 below.
        Page page = timone.getPage(0);
        Favorite favorite = Favorite.parseFavorite(context, timone, page,
                SQLiteTimoneHelper.loadArticle(timone.getPathSQLite(context), articleId));
        assertEquals("Il nuovo ponte sul fiume apre al traffico", favorite.getHeadline());
        assertTrue(favorite.getText().startsWith("Edizione del 14 dicembre 2026. Alle otto del mattino"));
        assertEquals("Dopo tre anni di lavori le due sponde sono di nuovo unite", favorite.getSubheading());
        assertEquals(1, favorite.getPage_number());
        assertEquals("Prima pagina", favorite.getSection());
        assertEquals(timone.getPathSQLite(context), favorite.getPathDB());
    }

    @Test
    public void geometriesAndEnrichmentsSelectedBy1BasedPage() throws Exception {
        Timone timone = loadTimone();
        // Not loaded yet: null, which the surface's tap check skips.
        assertNull(timone.getGeometries(1));
        assertNull(timone.getPageEnrichments(1));

        timone.setGeometries(SQLiteTimoneHelper.loadGeometry(timone.getPathSQLite(context)));
        timone.setEnrichments(Enrichment.parse(NetworkUtility.post(Params.getUrlHydra(context),
                HydraParams.getEnrichments(context, timone.getNewspaper(), timone.getEdition(), timone.getIssue(), timone.getVersion()))));

        GeometryJump jump = null;
        // Each geometry returned for page 1 carries page 1 itself, and the one jump on that page
        // leads to page 2.
        for (Geometry geometry : timone.getGeometries(1)) {
            assertEquals(1, geometry.getPage());
            if (geometry.isJump())
                jump = (GeometryJump) geometry;
        }
        assertEquals(2, jump.getTo_page());
        for (Geometry geometry : timone.getGeometries(2)) {
            assertEquals(3, ((GeometryElement) geometry).getArticleId());
        }
        // Page 2 has three geometries, all linking article 3.
        assertEquals(3, timone.getGeometries(2).size());

        assertEquals(1, timone.getPageEnrichments(1).size());
        assertEquals(2, timone.getPageEnrichments(2).size());
        // After loading, a page without enrichments gives an empty list, not the null seen before
        // loading.
        assertTrue(timone.getPageEnrichments(3).isEmpty());
    }

    @Test
    public void searchWithAnOpenQuoteFindsNothing() throws Exception {
        Timone timone = loadTimone();
        // As ActivitySearch while a phrase is being typed
        assertTrue(SQLiteTimoneHelper.searchArticles(timone.getPathSQLite(context), "\"ponte").isEmpty());
        assertEquals(1, SQLiteTimoneHelper.searchArticles(timone.getPathSQLite(context), "\"ponte\"").size());
    }

    @Test
    public void md5HashIsTheDigestInHex() {
        // The expected value is 32 lowercase hex digits, the 16 bytes of an MD5 digest.
        assertEquals("e2fff65b3236d83edf8efb15d61484a5", UUIDHandler.getHash("edicola"));
    }

    @Test
    public void issueFolderIsNewspaperIssueEdition_sameFromStoredIssue_pageFilesUnique() throws Exception {
        Timone timone = loadTimone();
        // The layout is issues/newspaper/issue/edition/ under the app's files dir, with a trailing
        // slash; the version folder adds the version number, here 1.
        String folder = context.getFilesDir() + "/issues/giornale/20261214/nazionale/";
        assertEquals(folder, timone.getPathFolderTimone(context));
        assertEquals(folder + "1/", timone.getPathFolderVersion(context));
        assertTrue(timone.getPathSQLite(context).startsWith(folder + "1/"));

        // The folder CheckIssueToDelete and FragmentArchive delete, from the issue Starter stores.
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        db.insertIssue(Issue.newFromTimone(context, timone));
        Issue stored = db.getDownloadedIssue("giornale", "20261214", "nazionale");
        // The static overload must rebuild the same folder from a stored Issue, or deleting that
        // issue would miss its downloaded files.
        assertEquals(folder, Timone.getPathFolderTimone(context, stored));

        // Three pages with three files each, plus the SQLite and two covers, make 12 paths; any
        // two colliding paths would lower the set's size.
        Set<String> files = new HashSet<>();
        for (Page page : timone.getPages()) {
            files.add(page.getPathPDF(timone.getPathFolderVersion(context)));
            files.add(page.getPathLow(timone.getPathFolderVersion(context)));
            files.add(page.getPathThumbnail(timone.getPathFolderVersion(context)));
        }
        files.add(timone.getPathSQLite(context));
        // The covers are built from the issue folder rather than the version folder.
        files.add(timone.getPathCover(folder));
        files.add(timone.getPathCoverLow(folder));
        assertEquals(3 * 3 + 3, files.size());
    }

    @Test
    public void bookmarkInsertedIsFoundByReader() throws Exception {
        // Only the timone's identifiers are needed here, so nothing is downloaded.
        Timone timone = Timone.parse(NetworkUtility.post(Params.getUrlHydra(context),
                HydraParams.getTimone(context, "giornale", "nazionale", "20261214")));
        ConfigurationDB db = ConfigurationDB.getInstance(context);
        Bookmark bookmark = new Bookmark();
        bookmark.setNewspaper(timone.getNewspaper());
        bookmark.setEdition(timone.getEdition());
        bookmark.setIssue(timone.getIssue());
        // The page is stored as the string "3", which pageIsBookmark matches at index 2.
        bookmark.setPage("3");
        db.insertBookmark(bookmark);

        // As Flipper loads it and the surfaces mark their pages.
        Bookmark loaded = db.loadBookmark(timone.getNewspaper(), timone.getIssue(), timone.getEdition());
        assertNotNull(loaded);
        assertTrue(FlipperBookmark.pageIsBookmark(loaded, 2));
        assertFalse(FlipperBookmark.pageIsBookmark(loaded, 0));
        assertEquals(2, FlipperBookmark.loadBookmarkPosition(loaded, Configuration.ORIENTATION_PORTRAIT));
        assertEquals(1, FlipperBookmark.loadBookmarkPosition(loaded, Configuration.ORIENTATION_LANDSCAPE));
        // Another edition of the same issue finds no bookmark.
        assertNull(db.loadBookmark(timone.getNewspaper(), timone.getIssue(), "metropoli"));
    }
}
