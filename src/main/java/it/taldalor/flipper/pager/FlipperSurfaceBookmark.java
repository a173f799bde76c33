/*
 * Draws a bookmark ribbon at the top right corner of a surface's first page rectangle. The ribbon
 * bitmap is decoded once and shared across all surfaces through a static field.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import it.taldalor.sfogliatore.R;

public class FlipperSurfaceBookmark {

    /**
     * Decoded lazily on the first draw and kept for as long as the class stays loaded.
     */
    private static Bitmap bookmark_bitmap;
    private Rect bookmark_rect;


    /**
     * The rect is inset from the page's right edge by the margin and starts at the page top. For
     * example, with right=1000, width=40 and margin=10, it spans x 950 to 990.
     */
    private static Rect getBookmark_rect(FlipperSurface surface, Rect page_rect1) {

        int height = (int) surface.getResources().getDimension(R.dimen.bookmark_height);
        int width = (int) surface.getResources().getDimension(R.dimen.bookmark_width);
        int margin = (int) surface.getResources().getDimension(R.dimen.bookmark_margin);

        return new Rect(
                page_rect1.right - width - margin,
                page_rect1.top,
                (page_rect1.right - margin),
                (page_rect1.top + height)
        );
    }

    private static Bitmap getBookmarkBitmap(FlipperSurface surface) {

        if (bookmark_bitmap == null) {
            bookmark_bitmap = BitmapFactory.decodeResource(surface.getResources(), R.drawable.bookmark_pg);
        }

        return bookmark_bitmap;
    }

    public static void draw(FlipperSurface flipperSurface, Canvas canvas) {

        // Nothing is drawn until the surface is flagged and its page layout has been computed.
        if (flipperSurface.isHasBookmark() && flipperSurface.getPage_rect_total() != null) {
            Rect page_rect1 = flipperSurface.getPage_rect1();

            // A null source rect scales the whole bitmap into the destination rect.
            canvas.drawBitmap(getBookmarkBitmap(flipperSurface),
                    null,
                    getBookmark_rect(flipperSurface, page_rect1),
                    FlipperSurface.getBitmap_paint());
        }


    }
}
