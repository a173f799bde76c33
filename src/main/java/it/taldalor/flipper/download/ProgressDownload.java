/*
 * Connects a Downloader's progress callbacks to a download overlay in the given activity and to
 * per-page broadcasts. start() builds the instance, registers its listener with the downloader and
 * binds the overlay views. The listener moves every UI change onto the UI thread with
 * runOnUiThread. The bound views are shared state: while view_maschera is null, callbacks skip the
 * overlay, and completed() hides it and clears the references. Thumbnail and page-render
 * completions are broadcast whether or not the overlay is showing.
 */
package it.taldalor.flipper.download;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

public class ProgressDownload {

    private static final String TAG = "ProgressDownload";
    /**
     * Base action only: sendBroadcast appends an underscore and the page number, so page 5 goes
     * out as RENDERCOMPLETED_5 and a receiver must register for that exact per-page action.
     */
    public static String ACTION_RENDER_COMPLETED = "RENDERCOMPLETED";
    /**
     * Per-page base action as well, e.g. THUMBCOMPLETED_5 for the thumbnail of page 5.
     */
    public static String ACTION_THUMB_COMPLETED = "THUMBCOMPLETED";
    private TextView textView;
    private ProgressBar progressBar;
    /**
     * Overlay container; null means the views are not bound or were released by nascondiMaschera,
     * and each callback tests it before touching the UI.
     */
    private View view_maschera;
    private Activity activity;

    /**
     * Private so that instances come only from start(), which wires the listener.
     */
    private ProgressDownload(Activity activity) {
        this.activity = activity;
    }

    private OnDownload onDownloadlistener = new OnDownload() {
        @Override
        public void started(final int progress, final int maxProgress) {
            // Shows the overlay once init() has bound its views; before that, start() shows it.
            if (view_maschera == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mostraMaschera(progress, maxProgress);
                }
            });
        }

        @Override
        public void thumbCompleted(final int progress, final int maxProgress, Page page) {
            // The broadcast goes out before the overlay check, so page receivers hear of
            // thumbnails even after the overlay is hidden.
            sendBroadcast(ACTION_THUMB_COMPLETED, page);
            if (view_maschera == null) {
                return;
            }
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update(progress, maxProgress);
                    }
                });
            }
        }

        // Moves the bar like the other callbacks but sends no broadcast.
        @Override
        public void pdfCompleted(final int progress, final int maxProgress, Page page) {
            if (view_maschera != null) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update(progress, maxProgress);
                        }
                    });
                }
            }
        }

        @Override
        public void pageCompleted(final int progress, final int maxProgress, Page page) {
            sendBroadcast(ACTION_RENDER_COMPLETED, page);
            if (view_maschera != null) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update(progress, maxProgress);
                        }
                    });
                }
            }
        }

        // Cover and SQL steps do not move the overlay.
        @Override
        public void coverCompleted(int progress, int maxProgress) {

        }

        @Override
        public void sqlCompleted(int progress, int maxProgress) {

        }

        // nascondiMaschera also drops the view references, so later progress callbacks do nothing
        // until init() runs again.
        @Override
        public void completed(Timone timone) {
            if (view_maschera != null) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nascondiMaschera();
                        }
                    });
                }
            }
        }

    };

    /**
     * If the download is already running, the overlay shows its current progress at once;
     * mostraMaschera binds the views itself, so the following init() finds view_maschera set and
     * does nothing. Otherwise init() binds the views and hides the overlay until the first
     * started() callback.
     */
    public static ProgressDownload start(Activity activity, Downloader downloader) {
        ProgressDownload progressDownload = new ProgressDownload(activity);
        downloader.setOnDownloadListener(progressDownload.onDownloadlistener);
        if (downloader.isStarted()) {
            progressDownload.mostraMaschera(downloader.getProgress(), downloader.getMaxProgress());
        }
        progressDownload.init();
        Log.i(TAG, "INIT downloader ISSTARTED: " + downloader.isStarted());
        return progressDownload;
    }

    /**
     * Binds only when nothing is bound, so repeated calls are harmless, and starts with the
     * overlay hidden; the three ids must exist in the activity's layout.
     */
    public void init() {
        if (view_maschera == null) {
            textView = (TextView) activity.findViewById(R.id.download_text);
            progressBar = (ProgressBar) activity.findViewById(R.id.download_progress);
            view_maschera = activity.findViewById(R.id.downloadContainer);
            view_maschera.setVisibility(View.GONE);
        }
    }

    /**
     * E.g. progress 3 of 8 gives 37.5, rounded to 38 and shown as "Download: 38 %". The null
     * checks let it run after the views were released.
     */
    public void update(int progress, int maxProgress) {
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
        }
        // Double division, so 3 / 8 yields 0.375 rather than the integer 0.
        double percent = (double) progress / (double) maxProgress * 100;
        double round = Math.round(percent);
        if (textView != null)
            textView.setText("Download: " + (int) round + " %");
        Log.i(TAG, String.format("PROGRESS UPDATE: %s / %s PERCENTAGE: %s", progress, maxProgress, round) );
    }

    /**
     * Binds the views first, so it works before init() has run, as start() relies on.
     */
    public void mostraMaschera(int progress, int maxProgress) {
        init();
        view_maschera.setVisibility(View.VISIBLE);
        update(progress, maxProgress);
    }

    /**
     * Clearing the three fields is what makes the listener's view_maschera checks skip further
     * updates.
     */
    public void nascondiMaschera() {
        if (activity != null && view_maschera != null) {
            view_maschera.setVisibility(View.GONE);
            textView = null;
            progressBar = null;
            view_maschera = null;
        }
    }

    /**
     * The action carries the page number, e.g. RENDERCOMPLETED_12, and the int extra "page"
     * repeats it; page must not be null.
     */
    private void sendBroadcast(String baseAction, Page page) {
        Intent in = new Intent();
        String action = baseAction + "_" + page.getPgnum();
        in.setAction(action);
        in.putExtra("page", page.getPgnum());
        DSLog.d(TAG, "SEND BROADCAST - PAGE: " + page.getPgnum());
        if (activity != null) {
            activity.sendBroadcast(in);
        }
    }


}
