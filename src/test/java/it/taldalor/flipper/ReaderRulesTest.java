/*
 * Checks, with no network, the rules the reader rests on. These are how FlipperAdapter and
 * Flipper.convertPosition map zero-based pages to pager screens in portrait and landscape, how a
 * stored bookmark turns into a screen, and how GeometryElement and Enrichment decide whether a tap
 * hits. Issues are built in memory by timone, so the mapping depends on nothing but the page
 * count.
 */
package it.taldalor.flipper;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.GeometryElement;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.hydra.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reader's jobs rest on: page/screen mapping and the tap hit-tests. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * Builds one pages entry per page, numbered from 1, with a comma before every entry but the
     * first, and sets npagine to the same count; for example, pages = 2 gives pgnum "1" and "2"
     * and npagine 2.
     */
    private static Timone timone(int pages) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int p = 1; p <= pages; p++)
            list.append(p > 1 ? "," : "").append("{\"pgnum\":\"").append(p).append("\",\"pdf\":\"\",\"thumb\":\"\",\"secret\":\"\"}");
        return Timone.parse("{\"timone\":{\"newspaper\":\"g\",\"newspaper_description\":\"\",\"edition\":\"e\",\"edition_description\":\"\","
                + "\"issue\":\"1\",\"issue_description\":\"\",\"version\":\"1\",\"npagine\":" + pages + ",\"cover_low\":\"\",\"cover_high\":\"\","
                + "\"sqlite\":\"\",\"sections\":[],\"pages\":[" + list + "]}}");
    }

    /** Every page has one screen, that screen starts at it or (landscape spread) one before, and every screen holds a page. */
    @Test
    public void pageAndScreenPositionsMapBothWaysInBothOrientations() throws Exception {
        for (int pages = 1; pages <= 7; pages++) {
            for (int orientation : new int[] {ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE}) {
                FlipperAdapter adapter = new FlipperAdapter(timone(pages), orientation);
                int shown = 0;
                for (int screen = 0; screen < adapter.getCount(); screen++) {
                    // first is the zero-based page at the left of the screen. shown counts the
                    // pages of all earlier screens, so the check below proves the screens cover
                    // the pages in order, with no gap or overlap.
                    int first = adapter.getRealPosition(screen);
                    boolean single = adapter.isSinglePage(first, screen);
                    assertEquals(screen, Flipper.convertPosition(first, orientation));
                    if (!single)
                        assertEquals(screen, Flipper.convertPosition(first + 1, orientation));
                    assertEquals(shown, first);
                    shown += single ? 1 : 2;
                }
                // The last screen must end exactly at the final page, for odd and even counts
                // alike.
                assertEquals(pages + " pages, orientation " + orientation, pages, shown);
            }
        }
        // Worked case: 3 pages in landscape give two screens, with the cover alone on screen 0 and
        // pages 1 and 2 as a spread on screen 1.
        FlipperAdapter landscape = new FlipperAdapter(timone(3), ORIENTATION_LANDSCAPE);
        assertEquals(2, landscape.getCount());
        assertTrue(landscape.isSinglePage(0, 0));
        assertFalse(landscape.isSinglePage(1, 1));
    }

    @Test
    public void bookmarkedPageOpensItsScreen() {
        Bookmark bookmark = new Bookmark();
        bookmark.setPage("3");
        // Page "3" is zero-based page 2. That is screen 2 in portrait and, in landscape, the
        // spread of pages 1 and 2 on screen 1. pageIsBookmark takes the same zero-based page.
        assertEquals(2, FlipperBookmark.loadBookmarkPosition(bookmark, ORIENTATION_PORTRAIT));
        assertEquals(1, FlipperBookmark.loadBookmarkPosition(bookmark, ORIENTATION_LANDSCAPE));
        assertTrue(FlipperBookmark.pageIsBookmark(bookmark, 2));
        assertFalse(FlipperBookmark.pageIsBookmark(bookmark, 1));
    }

    @Test
    public void hitTestsTakeTheAreaEdgesAndTheEnrichmentTapArea() {
        GeometryElement area = new GeometryElement();
        area.setReal_x(10);
        area.setReal_y(100);
        area.setReal_width(20);
        area.setReal_height(5);
        // Edges count as hits: x runs from 10 to 30 and y from 100 to 105, both inclusive, so x =
        // 31 is past the right edge and y = 99 is above the top.
        assertTrue(area.checkClick(10, 100));
        assertTrue(area.checkClick(30, 105));
        assertFalse(area.checkClick(31, 102));
        assertFalse(area.checkClick(20, 99));

        // A 32 px icon at 10..42 with a 48 px tap area around its centre (26): 2..50.
        Enrichment icon = new Enrichment();
        icon.setIcon_left(10);
        icon.setIcon_top(10);
        icon.setIcon_right(42);
        icon.setIcon_bottom(42);
        icon.setClickable_area(48);
        assertTrue(icon.checkClick(26, 26));
        // (49, 3) lies outside the icon but inside 2..50 on both axes, so it hits; 51 is one past
        // the tap area's right edge.
        assertTrue(icon.checkClick(49, 3));
        assertFalse(icon.checkClick(51, 26));
    }
}
