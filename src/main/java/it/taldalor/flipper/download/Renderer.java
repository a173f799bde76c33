package it.taldalor.flipper.download;

import android.util.Log;

import it.taldalor.flipper.models.Page;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs page renders on a fixed thread pool. After interrupt() the instance drops every later
 * request.
 */
public class Renderer {

    private LinkedList<ExecutorService> executorService;
    private boolean interrupted = false;

    public Renderer() {
        executorService = new LinkedList<>();
    }

    public void addPDFRender(String pathFileTemp, Page page, String pathPDF, String pathLow, IRendererEvents iRendererEvents) {
        if (interrupted) {
            return;
        }
        RendererThread newFixedThreadPool;
        try {
            // A new pool is created only when there is none or the newest one has been shut down.
            // Otherwise tasks pile up on the existing pool.
            if ((executorService.size() == 0 || executorService.getLast() == null || executorService.getLast().isShutdown())) {
                Log.wtf("Renderer", "Aggiunto executor");
                // One render thread when the heap limit is at most 100000000 bytes, two otherwise
                int add = 1;
                if (Runtime.getRuntime().maxMemory() >= 100000000 && Runtime.getRuntime().maxMemory() > 100000000) {
                    add = 2;
                }
                executorService.addLast(Executors.newFixedThreadPool(add));
            }
            newFixedThreadPool = new RendererThread(pathFileTemp, page, pathPDF, pathLow);
            newFixedThreadPool.setiRendererEvents(iRendererEvents);
            executorService.getLast().execute(newFixedThreadPool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down every pool created so far and interrupts running renders. Tasks still queued are
     * never run.
     */
    public void interrupt() {
        interrupted = true;
        if (executorService.size() > 0) {
            for (ExecutorService executorService : executorService) {
                executorService.shutdownNow();
            }
        }
    }
}
