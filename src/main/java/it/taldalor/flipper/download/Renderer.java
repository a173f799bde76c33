/*
 * Runs page renders on a fixed thread pool and can stop them all at once. addPDFRender wraps each
 * request in a RendererThread and submits it to the last executor in the list, creating a new pool
 * when there is none or the last one is shut down. interrupt() sets a flag that turns later adds
 * into no-ops and calls shutdownNow on every pool.
 */
package it.taldalor.flipper.download;

import android.util.Log;

import it.taldalor.flipper.models.Page;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Renderer {

    private LinkedList<ExecutorService> executorServices;
    /**
     * Once true it stays true; this Renderer accepts no more work.
     */
    private boolean interrupted = false;

    public Renderer() {
        executorServices = new LinkedList<>();
    }

    public void addPDFRender(String pathFileTemp, Page page, String pathPDF, String pathLow, IRendererEvents iRendererEvents) {
        if (interrupted) {
            return;
        }
        RendererThread rendererThread;
        try {
            if ((executorServices.size() == 0 || executorServices.getLast() == null || executorServices.getLast().isShutdown())) {
                Log.wtf("Renderer", "Aggiunto executor");
                // One render thread when the heap limit is at most 100000000 bytes, two otherwise
                int threads = 1;
                if (Runtime.getRuntime().maxMemory() >= 100000000 && Runtime.getRuntime().maxMemory() > 100000000) {
                    threads = 2;
                }
                // One or two renders run at the same time, per the heap check above; further tasks
                // wait in the pool's queue.
                executorServices.addLast(Executors.newFixedThreadPool(threads));
            }
            rendererThread = new RendererThread(pathFileTemp, page, pathPDF, pathLow);
            rendererThread.setiRendererEvents(iRendererEvents);
            executorServices.getLast().execute(rendererThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts running renders and drops queued ones, so the queued pages never
     * report completion.
     */
    public void interrupt() {
        interrupted = true;
        if (executorServices.size() > 0) {
            for (ExecutorService executorService : executorServices) {
                executorService.shutdownNow();
            }
        }
    }
}
