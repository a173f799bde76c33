/*
 * Renders, on a background thread, the bitmap patches for the visible part of one or two PDF pages
 * and hands them to the FlipperSurface. The constructor starts the thread at once, so run reads
 * the surface's page, visible and total rectangles, page numbers, PDF paths and scale while the UI
 * may still change them. Each page is fetched in its own retry loop. After an OutOfMemoryError
 * that loop frees the old patch, pauses and tries again. The results are set on the surface only
 * if the thread has not been interrupted by then.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import it.taldalor.utility.PDFUtility;

/**
 * Questa classe è un thread di update del Patch. Dunque si occupa di richiedere tramite PDFUtility il patch richiesto.
 */
public class FlipperThreadPatch extends Thread implements Runnable {
    private final static String TAG = "FlipperThreadBitmap";

    private FlipperSurface flipperSurface;
    private boolean completed = false;
    private boolean errorCompleted = false;

    /**
     * Costruttore: avvia subito il thread.
     * @param flipperSurface superficie di cui aggiornare i patch
     */
    public FlipperThreadPatch(FlipperSurface flipperSurface) {
        // Assigned before start() because run reads it as soon as the thread begins.
        this.flipperSurface = flipperSurface;
        start();
    }

    /**
     * Mette in esecuzione il thread di update del patch. Richiede i patch delle pagine visibili e li imposta sulla superficie.
     */
    @Override
    public void run() {
        try {

            Bitmap patch1 = null, patch2 = null;

            Rect visibleRect1 = flipperSurface.getVisible_rect1();
            // Copies are taken so that the offsets below never move the surface's own rectangles.
            Rect pag_rect1 = new Rect(flipperSurface.getPage_rect1());
            Rect vis_rect1 = new Rect(visibleRect1);

            // Coordinate relative alla pagina
            pag_rect1.offsetTo(0, 0);
            // Shifts the visible rect from surface coordinates into page coordinates. For example,
            // with the total page rect at left 40 and top 10, a visible rect at (100, 50) becomes
            // (60, 40).
            vis_rect1.offset(-flipperSurface.getPage_rect_total().left, -flipperSurface.getPage_rect_total().top);

            int i = 0;

            boolean repeat = true;
            // Loops until a call to getPatch returns. A null result also ends the loop, since
            // repeat is cleared either way; only an OutOfMemoryError or an interruption causes
            // another pass.
            while (patch1 == null && repeat) {
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    // Throwing here leaves the interrupt flag set, so the check at the top of the
                    // next pass breaks out of the loop.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();

                    Log.e(TAG, "TRY GET PATCH 1: " + i);

                    patch1 = PDFUtility.getPatch(flipperSurface.getPage1(), flipperSurface.getPathPDF1(), pag_rect1, vis_rect1, flipperSurface.getScale());

                    // Restores surface coordinates, turning (60, 40) back into (100, 50), for the
                    // rect later passed to setPatch_bitmap1. This line is skipped when getPatch
                    // throws, so a retry still requests the page-relative rect.
                    vis_rect1.offset(flipperSurface.getPage_rect_total().left, flipperSurface.getPage_rect_total().top);
                    Log.e(TAG, "TRY GET PATCH 1: BITMAP - " + patch1);

                    repeat = false;

                } catch (OutOfMemoryError e) {
                    // Frees the patch currently shown and asks for a redraw without it, so its
                    // memory can be reclaimed before the next attempt after a 100 ms pause.
                    if (flipperSurface.getPatch_bitmap1() != null)
                        flipperSurface.getPatch_bitmap1().recycle();
                    flipperSurface.setPatch_bitmap1(null);
                    flipperSurface.postInvalidate();
                    System.gc();

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        // Kept, so the loop and the final check see the cancellation.
                        Thread.currentThread().interrupt();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Rect vis_rect2 = null;
            // The second page exists only in two-page mode; otherwise vis_rect2 and patch2 stay
            // null.
            if (!flipperSurface.isSinglePage()) {
                Rect visibleRect2 = flipperSurface.getVisible_rect2();
                Rect pag_rect2 = new Rect(flipperSurface.getPage_rect2());
                vis_rect2 = new Rect(visibleRect2);

                // Coordinate relative alla seconda pagina
                pag_rect2.offsetTo(0, 0);
                // The second page starts where the first ends, so its left edge is the total left
                // plus the first page's width. For example, left 40 and width 500 turn a visible
                // left of 700 into 160.
                vis_rect2.offset(-flipperSurface.getPage_rect_total().left - flipperSurface.getPage_rect1().width(), -flipperSurface.getPage_rect_total().top);

                i = 0;
                boolean repeat2 = true;
                while (patch2 == null && repeat2) {
                    if (Thread.currentThread().isInterrupted())
                        break;

                    try {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException();

                        Log.e(TAG, "TRY GET PATCH 2: " + i);
                        patch2 = PDFUtility.getPatch(flipperSurface.getPage2(), flipperSurface.getPathPDF2(), pag_rect2, vis_rect2, flipperSurface.getScale());

                        // Undoes the shift above, so vis_rect2 is back in surface coordinates.
                        vis_rect2.offset(flipperSurface.getPage_rect_total().left + flipperSurface.getPage_rect1().width(), flipperSurface.getPage_rect_total().top);
                        Log.e(TAG, "TRY GET PATCH 2: BITMAP - " + patch2);

                        repeat2 = false;
                    } catch (OutOfMemoryError e) {
                        if (flipperSurface.getPatch_bitmap2() != null)
                            flipperSurface.getPatch_bitmap2().recycle();
                        flipperSurface.setPatch_bitmap2(null);
                        flipperSurface.postInvalidate();
                        System.gc();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            Thread.currentThread().interrupt();
                        }

                    } catch (InterruptedException e) {
                        // Unlike the first loop, this one stops at once instead of waiting for the
                        // check at the top of the loop.
                        break;
                    }

                    i++;
                }
            }

            // A cancelled thread sets no patch on the surface. Otherwise each patch is set
            // together with its visible rect in surface coordinates.
            if (!Thread.currentThread().isInterrupted()) {
                flipperSurface.setPatch_bitmap1(patch1, vis_rect1);

                if (!flipperSurface.isSinglePage()) {
                    flipperSurface.setPatch_bitmap2(patch2, vis_rect2);
                }
            }
        } catch (Exception e) {
            // Exceptions from the surface getters or from getPatch end the thread here. Errors
            // other than OutOfMemoryError still propagate out of run.
            e.printStackTrace();
        }

    }

    public boolean isErrorCompleted() {
        return errorCompleted;
    }

    public boolean isCompleted() {
        return completed;
    }

}
