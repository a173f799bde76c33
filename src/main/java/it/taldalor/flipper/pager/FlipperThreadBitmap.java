/*
 * Background loader, started by its own constructor, that fetches bitmaps for the surface's
 * current one or two pages and stores them on the surface. A page is attempted only if the file at
 * its getPathLow path in the version folder exists. Each attempt is retried every second until it
 * yields a bitmap or the thread is interrupted. Afterwards it sets completed or errorCompleted
 * from the bitmaps held by the surface, posts resizeImages to the view's UI thread and requests a
 * redraw. Callers can poll isCompleted and isErrorCompleted.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;

import it.taldalor.flipper.models.Page;
import it.taldalor.utility.DSLog;

import java.io.File;

public class FlipperThreadBitmap extends Thread implements Runnable{

    private static final String TAG = "FlipperThreadBitmap" ;

    private FlipperSurface flipperSurface;

    private boolean completed = false;
    private boolean errorCompleted = false;

    public FlipperThreadBitmap(FlipperSurface flipperSurface) {
        this.flipperSurface = flipperSurface;
        // Starting in the constructor means run begins as soon as the object exists; the surface
        // is assigned first, so run always sees it.
        start();
    }

    @Override
    public void run() {
        Bitmap bitmap1 = null;
        Bitmap bitmap2 = null;

        Page page1 = flipperSurface.getPage1();
        Page page2 = flipperSurface.getPage2();

        DSLog.e(TAG, "CheckImageBitmap Page1: " + page1 + " Page2: " + page2);

        boolean low1_exists = false, low2_exists = false;
        if (page1 != null){
            low1_exists = new File(page1.getPathLow(flipperSurface.getTimone().getPathFolderVersion(flipperSurface.getContext()))).exists();
        }
        if (page2 != null){
            low2_exists = new File(page2.getPathLow(flipperSurface.getTimone().getPathFolderVersion(flipperSurface.getContext()))).exists();
        }

        DSLog.e(TAG, "PDF1 Exist: " + low1_exists + ", PDF2 Exist: " + low2_exists);

        // The loop exits on a non-null bitmap or on interruption. An OutOfMemoryError is printed
        // and the load is retried after a one-second sleep. The setter is called with whatever
        // getBitmap returned, including null.
        while ((bitmap1 == null) && low1_exists && !Thread.currentThread().isInterrupted()) {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                bitmap1 = flipperSurface.getBitmap(page1, flipperSurface.getPage_bitmap1());
                flipperSurface.setPage_bitmap1(bitmap1);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
                break;
            }

            if ((bitmap1 == null)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    break;
                }
            }
        }

        // In single-page mode the second page is never loaded, even if its file exists.
        if (!flipperSurface.isSinglePage()) {

            while ((bitmap2 == null) && low2_exists && !Thread.currentThread().isInterrupted()) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    bitmap2 = flipperSurface.getBitmap(page2, flipperSurface.getPage_bitmap2());
                    flipperSurface.setPage_bitmap2(bitmap2);
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                    break;
                }

                if ((bitmap2 == null)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exception) {
                        break;
                    }
                }
            }
        }

        // The flags read the surface's bitmaps rather than the local results, and they are exact
        // opposites: page 1 plus, in two-page mode, page 2 present means completed, otherwise
        // errorCompleted.
        errorCompleted = (flipperSurface.getPage_bitmap1() == null || (flipperSurface.getPage_bitmap2() == null && !flipperSurface.isSinglePage()));
        if (flipperSurface.getPage_bitmap1() != null && (flipperSurface.isSinglePage() || flipperSurface.getPage_bitmap2() != null)) {
            completed = true;
        }

        DSLog.d(TAG, "CheckImageBitmap Page_bitmap1: " + flipperSurface.getPage_bitmap1() + " Page_bitmap2: " + flipperSurface.getPage_bitmap2());

        // View.post runs resizeImages on the UI thread after this worker has finished touching the
        // bitmaps.
        flipperSurface.post(new Runnable() {

            public void run() {
                flipperSurface.resizeImages();
            }
        });
        flipperSurface.postInvalidate();
    }


    public boolean isErrorCompleted() {
        return errorCompleted;
    }

    public boolean isCompleted() {
        return completed;
    }
}
