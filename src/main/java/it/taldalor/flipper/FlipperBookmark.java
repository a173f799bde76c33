/*
 * Static helpers that keep one issue bookmark in step with the pager. A bookmark stores its page
 * as a 1-based string, while the pager uses 0-based positions, so each method adds or subtracts
 * one when comparing. toggleBookmark changes the database and returns the bookmark that now holds,
 * or null. That result can be passed to notifyBookmarkChange, which refreshes the surfaces
 * currently attached to the pager.
 */
package it.taldalor.flipper;

import android.content.res.Configuration;

import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperPager;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Bookmark;
import it.taldalor.utility.DSLog;

public class FlipperBookmark {

  private static final String TAG = "FlipperBookmark";

  /**
   * Turns the stored 1-based page string into a 0-based index, so page "5" gives 4. Only landscape
   * passes it through Flipper.convertPosition. A non-numeric page throws NumberFormatException.
   */
  public static int loadBookmarkPosition(Bookmark bookmark, int orientation) {
    int new_bookmark_position = Integer.parseInt(bookmark.getPage()) - 1;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      new_bookmark_position = Flipper.convertPosition(new_bookmark_position, orientation);
    }
    DSLog.d(TAG, "NEW BOOKMARK POSITION: " + new_bookmark_position);
    return new_bookmark_position;
  }

  /**
   * Compares strings, so position 4 matches only a page stored exactly as "5"; a value such as
   * "05" does not match. A null bookmark means no page is bookmarked.
   */
  public static boolean pageIsBookmark(Bookmark bookmark, int page_position) {
    boolean page_is_bookmark = false;
    if (bookmark != null) {
      String page_number = String.valueOf(page_position + 1);
      page_is_bookmark = bookmark.getPage().equals(page_number);
      DSLog.e(TAG, "BOOK: " + bookmark.getPage() + " PAGE: " + page_number);
    }
    return page_is_bookmark;
  }

  /**
   * Updates only the pager's current child views, and casts each one to FlipperSurface, so every
   * child must be of that type.
   */
  public static void notifyBookmarkChange(FlipperPager pager, Bookmark bookmark) {
    if (pager != null) {
      for (int i = 0; i < pager.getChildCount(); i++) {
        FlipperSurface surface = (FlipperSurface) pager.getChildAt(i);
        surface.updateBookmark(bookmark);
      }
    }
  }

  /**
   * Works on the adapter's current surface. If the existing bookmark is on this page (position 2
   * against page "3"), it is deleted and null is returned. If it is on another page, it is deleted
   * and a new one is made here. When a matching bookmark fails to delete, the old bookmark is
   * returned.
   */
  public static Bookmark toggleBookmark(ConfigurationDB db, Timone timone, Bookmark bookmark, FlipperAdapter adapter) {
    boolean saveBookmark = true;
    int position = adapter.getCurrent_surface()
        .getRealPosition();
    int pagina = position + 1;
    if (bookmark != null) {
      DSLog.e(TAG, "Existing bookmark found " + bookmark);
      if (bookmark.getPage()
              .equals(String.valueOf(pagina))) {
        saveBookmark = false;
      }

      if (db.deleteBookmark(bookmark)) {
        bookmark = null;
      }
    }

    if (saveBookmark) {
      bookmark = new Bookmark();
      bookmark.setNewspaper(timone.getNewspaper());
      bookmark.setEdition(timone.getEdition());
      bookmark.setIssue(timone.getIssue());
      bookmark.setPage(String.valueOf(pagina));

      db.insertBookmark(bookmark);
      // An ID of -1 after the insert counts as a failure, and null is returned in its place.
      if (bookmark.getID() == -1) {
        DSLog.e(TAG, "Error: Failed to insert bookmark");
        bookmark = null;
      }
    } else {
      DSLog.e(TAG, "Bookmark removed");
    }
    DSLog.e(TAG, "BOOKMARK: : " + bookmark);
    return bookmark;
  }
}
