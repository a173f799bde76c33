/*
 * Positions and draws the gallery, link and video icons for the enrichments on a surface's one or
 * two pages. resizeEnrichment turns each enrichment's page-relative size and position into pixels
 * and icon bounds, using the surface's page rectangles. draw then paints the matching cached
 * bitmap into those stored bounds, so resizeEnrichment has to run after the page rects are known
 * and before drawing. Each icon bitmap is decoded once and shared statically across surfaces.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.sfogliatore.R;

public class FlipperSurfaceEnrichment {

    /**
     * Each icon is decoded on first use by its getter, then reused by every surface.
     */
    private static Bitmap enrichment_link_bitmap;
    private static Bitmap enrichment_gallery_bitmap;
    private static Bitmap enrichment_video_bitmap;

    private static Bitmap getEnrichment_link_bitmap(FlipperSurface surface) {
        if (enrichment_link_bitmap == null) {
            enrichment_link_bitmap = BitmapFactory.decodeResource(surface.getResources(), R.drawable.flipper_enrichment_link);
        }

        return enrichment_link_bitmap;
    }

    private static Bitmap getEnrichment_gallery_bitmap(FlipperSurface surface) {
        if (enrichment_gallery_bitmap == null) {
            enrichment_gallery_bitmap = BitmapFactory.decodeResource(surface.getResources(), R.drawable.flipper_enrichment_gallery);
        }

        return enrichment_gallery_bitmap;
    }

    private static Bitmap getEnrichment_video_bitmap(FlipperSurface surface) {
        if (enrichment_video_bitmap == null) {
            enrichment_video_bitmap = BitmapFactory.decodeResource(surface.getResources(), R.drawable.flipper_enrichment_video);
        }

        return enrichment_video_bitmap;
    }

    /**
     * Matching is exact and case sensitive, and the type name must not be null. Any other type
     * returns null, and drawEnrichment then skips it.
     */
    public static Bitmap getBitmap(FlipperSurface surface, Enrichment enrichment) {
        if (enrichment.getType_name().equals("GALLERY")) {
            return getEnrichment_gallery_bitmap(surface);
        }

        if (enrichment.getType_name().equals("LINK")) {
            return getEnrichment_link_bitmap(surface);
        }

        if (enrichment.getType_name().equals("VIDEO")) {
            return getEnrichment_video_bitmap(surface);
        }

        return null;
    }


    /**
     * Page 1 enrichments are drawn first and then page 2, so page 2 icons paint on top where they
     * overlap. A null list is skipped.
     */
    public static void draw(FlipperSurface flipperSurface, Canvas canvas, Paint paint) {

        if (flipperSurface.getEnrichmentsPage1() != null) {
            for (Enrichment enrichment : flipperSurface.getEnrichmentsPage1()) {
                drawEnrichment(canvas, enrichment, flipperSurface, paint);
            }
        }

        if (flipperSurface.getEnrichmentsPage2() != null) {
            for (Enrichment enrichment : flipperSurface.getEnrichmentsPage2())
                drawEnrichment(canvas, enrichment, flipperSurface, paint);
        }
    }


    /**
     * The destination rect comes from the icon bounds last stored by resizeEnrichment.
     */
    private static void drawEnrichment(Canvas canvas, Enrichment enrichment, FlipperSurface flipperSurface, Paint paint) {

        Rect rect = new Rect(enrichment.getIcon_left(),
                enrichment.getIcon_top(),
                enrichment.getIcon_right(),
                enrichment.getIcon_bottom()
        );

        Bitmap bitmap = getBitmap(flipperSurface, enrichment);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, FlipperSurface.getBitmap_paint());
        }

    }

    /**
     * Does nothing until page_rect_total exists, so the enrichments keep their previous pixel
     * values until the layout is known.
     */
    public static void resizeEnrichment(FlipperSurface flipperSurface) {

        // Calcolo in anticipo la posizione necessaria
        if (flipperSurface.getPage_rect_total() != null) {

            int icon_dimension = (int) flipperSurface.getResources().getDimension(R.dimen.enrichment);
            int clickable_area = (int) flipperSurface.getResources().getDimension(R.dimen.enrichment_area);

            Rect page_rect1 = flipperSurface.getPage_rect1();
            Rect page_rect2 = flipperSurface.getPage_rect2();
            Rect page_rect_total = flipperSurface.getPage_rect_total();

            if (flipperSurface.getEnrichmentsPage1() != null && page_rect1 != null) {

                for (Enrichment enrichment : flipperSurface.getEnrichmentsPage1()) {

                    // Height, width, x and y are fractions of the page size. For example, a width
                    // of 0.25 on an 800 px page gives a real width of 200.
                    enrichment.setReal_height((int) (enrichment.getHeight() * (double) page_rect1.height()));
                    enrichment.setReal_width((int) (enrichment.getWidth() * (double) page_rect1.width()));

                    // Page 1 positions are offset by the origin of the total page area, while page
                    // 2 positions use page 2's own origin.
                    enrichment.setReal_x((int) (enrichment.getX() * (double) page_rect1.width()) + page_rect_total.left);
                    enrichment.setReal_y((int) (enrichment.getY() * (double) page_rect1.height()) + page_rect_total.top);

                    // Centers the square icon in the enrichment area, and integer division rounds
                    // down. For example, with getLeft 100, real width 200 and an icon of 48, the
                    // left is 100 + 76 = 176.
                    int icon_left = enrichment.getLeft() + ((enrichment.getReal_width() - icon_dimension) / 2);
                    int icon_top = enrichment.getTop() + ((enrichment.getReal_height() - icon_dimension) / 2);

                    enrichment.setIcon_left(icon_left);
                    enrichment.setIcon_top(icon_top);
                    enrichment.setIcon_right(icon_left + icon_dimension);
                    enrichment.setIcon_bottom(icon_top + icon_dimension);

                    // Every enrichment gets the same clickable area size from the dimension
                    // resource.
                    enrichment.setClickable_area(clickable_area);
                }
            }

            // Page 2 is laid out only when both page rects are present, which happens only on
            // surfaces with two pages.
            if (flipperSurface.getEnrichmentsPage2() != null && page_rect2 != null && page_rect1 != null) {

                for (Enrichment enrichment : flipperSurface.getEnrichmentsPage2()) {

                    enrichment.setReal_height((int) (enrichment.getHeight() * (double) page_rect2.height()));
                    enrichment.setReal_width((int) (enrichment.getWidth() * (double) page_rect2.width()));

                    // x and y are offset by page_rect2's left and top, so the icons land on the
                    // second page.
                    enrichment.setReal_x((int) (enrichment.getX() * (double) page_rect2.width()) + page_rect2.left);
                    enrichment.setReal_y((int) (enrichment.getY() * (double) page_rect2.height()) + page_rect2.top);

                    int icon_left = enrichment.getLeft() + ((enrichment.getReal_width() - icon_dimension) / 2);
                    int icon_top = enrichment.getTop() + ((enrichment.getReal_height() - icon_dimension) / 2);

                    enrichment.setIcon_left(icon_left);
                    enrichment.setIcon_top(icon_top);
                    enrichment.setIcon_right(icon_left + icon_dimension);
                    enrichment.setIcon_bottom(icon_top + icon_dimension);

                    enrichment.setClickable_area(clickable_area);
                }
            }
        }
    }
}
