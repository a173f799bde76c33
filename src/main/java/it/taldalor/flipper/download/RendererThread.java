/*
 * Renders one page as a task for Renderer's pool: run() calls PDFUtility.saveImage with the paths
 * and page given to the constructor, then reports the page through the optional IRendererEvents
 * callback. An interrupted thread skips the work, and both interruption and I/O failures are only
 * printed.
 */
package it.taldalor.flipper.download;

import android.util.Log;

import it.taldalor.flipper.models.Page;
import it.taldalor.utility.PDFUtility;

import java.io.IOException;

public class RendererThread extends Thread implements Runnable {

    private String pathFileTemp, pathPDF, pathLow;
    private Page page;
    private IRendererEvents iRendererEvents;

    public RendererThread(String pathFileTemp, Page page, String pathPDF, String pathLow) {
        this.pathFileTemp = pathFileTemp;
        this.page = page;
        this.pathPDF = pathPDF;
        this.pathLow = pathLow;
    }

    public void setiRendererEvents(IRendererEvents iRendererEvents) {
        this.iRendererEvents = iRendererEvents;
    }

    @Override
    public void run() {
        try {
            // interrupted() here is the static Thread.interrupted(): it tests and clears the flag
            // of the thread executing run(), such as a pool worker hit by shutdownNow, not of this
            // object.
            if (!interrupted()) {
                PDFUtility.saveImage(pathFileTemp, page, pathPDF, pathLow);
                if (iRendererEvents != null) {
                    // Reached only when saveImage returned without an IOException, so a failed
                    // page reports nothing.
                    iRendererEvents.PDFCompleted(page);
                }
            } else {
                throw new InterruptedException("Interrupted");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void interrupt() {
        Log.wtf("RendererThread", "Interrupted");
        super.interrupt();
    }
}
