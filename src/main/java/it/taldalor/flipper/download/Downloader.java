/*
 * Single background thread that fetches one issue. It posts for the enrichments, then downloads
 * the low and high covers and the SQLite file, then each page's thumbnail and PDF, and finally
 * queues a Renderer job that draws the page's low image from its PDF. Progress counts finished
 * steps out of pages times three plus three. The listener hears each step and hears completed once
 * progress reaches that maximum after a download has started. Each download retries until it
 * succeeds or the thread is interrupted. The thread starts before setOnDownloadListener can run,
 * so events raised while the listener is still null are skipped.
 */
package it.taldalor.flipper.download;

import android.content.Context;

import it.taldalor.Params;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.hydra.HydraParams;
import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class Downloader extends Thread implements Serializable {

  private static final String TAG = "Downloader";
  private OnDownload onDownloadListener;
  private Timone timone;
  private Renderer renderer;
  private Context context;
  private String pathFolderVersion;
  private String pathFolderTimone;
  private String pathCover;
  /**
   * Set by the first page file that actually needs downloading. If every page file is already on
   * disk, started and completed are never reported.
   */
  private boolean started = false;
  private boolean coverCompleted = false;
  private boolean dbCompleted = false;
  private int progress = 0;
  private int maxProgress = 0;
  private long starting_time;

  /**
   * Static instance, so getInstance hands every caller the same running download.
   */
  private static Downloader downloader;

  private Downloader() {

  }

  private Downloader(Context context, String pathFolderTimone, String pathFolderVersion, Timone timone) {
    this.context = context;
    this.timone = timone;
    this.pathFolderVersion = pathFolderVersion;
    this.pathFolderTimone = pathFolderTimone;
  }

  public static Downloader getInstance(Context context, Timone timone) {
    // A thread is created only when none exists. With no instance and a null timone, the result is
    // null.
    if (downloader == null && timone != null) {
      start(context, timone.getPathFolderTimone(context), timone.getPathFolderVersion(context), timone);
    }
    return downloader;
  }

  public static void start(Context context, String pathFolderTimone, String pathFolderVersion, Timone currentTimone) {
    downloader = new Downloader(context, pathFolderTimone, pathFolderVersion, currentTimone);
    downloader.start();
  }

  public int getProgress() {
    return progress;
  }

  public int getMaxProgress() {
    return maxProgress;
  }

  public boolean isStarted() {
    return started;
  }

  public long getStarting_time() {
    return starting_time;
  }

  @Override
  public void run() {
    starting_time = System.currentTimeMillis();
    renderer = new Renderer();
    File folder = new File(pathFolderVersion);
    if (!folder.exists()) {
      folder.mkdirs();
    }

    progress = 0;
    // For example, 10 pages give a maximum of 33.
    maxProgress = timone.getPages().size() * 3 + 3;// 3 per page (thumb, pdf, low) + 3 (enrichments, cover, sql)

    String path = pathFolderTimone + "enrichments";

    boolean download_enrichments = false;

    File enrFile = new File(path);
    // Old enrichments are deleted before the request. Any non-empty reply is parsed, a null or
    // empty reply leaves timone unchanged, and the step counts either way.
    if (enrFile.exists()) {
      FileUtility.deleteFileOrFolder(enrFile);
    }
    String enr = NetworkUtility.post(Params.getUrlHydra(context),
      HydraParams.getEnrichments(context, timone.getNewspaper(), timone.getEdition(), timone.getIssue(), timone.getVersion()));
    if (enr != null && !enr.equals("")) {
      download_enrichments = true;
    }

    if (download_enrichments) {
      timone.setEnrichments(Enrichment.parse(enr));
    }

    DSLog.d(TAG, "DOWNLOAD ENRICHMENTS " + download_enrichments + " URL: " + timone.getUrl_enrichments() + " PATH: " + path);
    progress++;

    File cover = new File(timone.getFolderCover(pathFolderTimone));
    if (!cover.exists()) {
      cover.mkdirs();
    }

    String urllow = timone.getCoverLow();
    pathCover = timone.getPathCoverLow(pathFolderTimone);


    File file = new File(pathCover);
    if (!file.exists()) {
      try {
        // Each attempt gets a new timestamped temp path. The loop ends only on success or, after a
        // failed attempt, on interruption.
        while (!NetworkUtility.downloadFile(getPathFileTemp("cover_low"), "https://download.newspaper.example/files/" + urllow, pathCover)) {
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    String urlhigh = timone.getCoverHigh();
    // pathCover ends up holding the high cover path, which is what getPathCover returns and what
    // coverCompleted checks.
    pathCover = timone.getPathCover(pathFolderTimone);
    file = new File(pathCover);

    if (!file.exists()) {
      try {
        while (!NetworkUtility.downloadFile(getPathFileTemp("cover_high"), "https://download.newspaper.example/files/" + urlhigh, pathCover)) {
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
        }

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Set only when the cover is on disk: a loop ended by interrupt or IOException leaves it unset.
    coverCompleted = file.exists();
    progress++;
    if (onDownloadListener != null && coverCompleted) {
      onDownloadListener.coverCompleted(progress, getMaxProgress());
    }
    String url = "https://download.newspaper.example/files/" + timone.getSqllite();
    String pathSQLite = timone.getPathSQLite(context);
    file = new File(pathSQLite);
    if (!file.exists()) {
      try {
        while (!NetworkUtility.downloadFile(getPathFileTemp("sql"), url,
          pathSQLite)) {
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
        }
        DSLog.d(TAG, "Scaricato SQLITE ");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    DSLog.d(TAG, "Url SQLITE " + url);
    // This step is counted whether or not the database reached the disk.
    progress++;
    // Only a file on disk is reported: a loop ended by interrupt or IOException reports nothing.
    dbCompleted = file.exists();
    if (onDownloadListener != null && dbCompleted) {
      onDownloadListener.sqlCompleted(progress, getMaxProgress());
    }
    for (Page page : timone.getPages()) {
      // Snapshot taken when the page starts. For example, if progress is 3 here and an IOException
      // hits after the thumbnail (4), progress becomes 6.
      int pageProgress = progress;
      String localPath_pdf = page.getPathPDF(pathFolderVersion);
      String localPath_low = page.getPathLow(pathFolderVersion);
      String localPath_thumb = page.getPathThumbnail(pathFolderVersion);
      try {
        File file_thumb = new File(localPath_thumb);
        File file_low = new File(localPath_low);
        File file_pdf = new File(localPath_pdf);

        if (!file_thumb.exists()) {
          setStarted();
          while (!NetworkUtility.downloadFile(getPathFileTemp(page.getPgnum() + "_thumb"), "https://download.newspaper.example/files/" + page.getThumb(), localPath_thumb)) {
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
          }
          // A loop left by interruption is turned into InterruptedException, which ends the page
          // loop.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
        }
        progress++;
        if (onDownloadListener != null) {
          onDownloadListener.thumbCompleted(progress, getMaxProgress(), page);
        }
        if (!file_pdf.exists()) {
          setStarted();
          while (!NetworkUtility.downloadFile(getPathFileTemp(page.getPgnum() + "_pdf"), "https://download.newspaper.example/files/" + page.getPdf(),
            localPath_pdf)) {
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
          }
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
        }
        progress++;
        if (onDownloadListener != null) {
          onDownloadListener.pdfCompleted(progress, getMaxProgress(), page);
        }
        // This step is counted, reported through pdfCompleted and checked for completion before
        // the render is queued. On the last page, completed can therefore fire while that render
        // is still pending.
        if (!file_low.exists()) {
          setStarted();
          progress++;
          if (onDownloadListener != null) {
            onDownloadListener.pdfCompleted(progress, getMaxProgress(), page);
          }
          checkCompleted();
          // Queues rendering of the page's PDF into its low image. The callback marks the page
          // ready and reports pageCompleted with whatever progress holds at that moment.
          renderer.addPDFRender(getPathFileTemp(page.getPgnum() + "_low"), page, localPath_pdf, page.getPathLow(pathFolderVersion), new IRendererEvents() {
            @Override
            public void PDFCompleted(Page rendered_page) {
              rendered_page.setReady(true);
              if (onDownloadListener != null) {
                onDownloadListener.pageCompleted(progress, getMaxProgress(), rendered_page);
              }
            }
          });
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
        } else {
          // The low image already exists, so the page is reported complete at once.
          progress++;
          if (onDownloadListener != null) {
            onDownloadListener.pageCompleted(progress, getMaxProgress(), page);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        // The page's steps not reached are counted, so the progress can still reach maxProgress.
        progress = pageProgress + 3;
      } catch (InterruptedException e) {
        e.printStackTrace();
        break;

      } catch (NullPointerException e) {
        e.printStackTrace();
        // Calls the overriding interrupt, so the renderer stops too before the loop ends.
        interrupt();
        break;
      }
      // Checked after every page and once more at the end. completed fires once, because
      // checkCompleted clears started.
      checkCompleted();
    }
    checkCompleted();
  }

  private void checkCompleted() {

    // Needs an exact match. A run that never called setStarted never reports completed.
    if (started && getProgress() == getMaxProgress()) {
      if (onDownloadListener != null) {
        onDownloadListener.completed(timone);
      }
      started = false;
    }
  }

  /**
   * Reports started once, with the progress reached so far.
   */
  private void setStarted() {
    if (!started) {
      started = true;
      if (onDownloadListener != null) {
        onDownloadListener.started(getProgress(), getMaxProgress());
      }
    }
  }

  /**
   * Stops the renderer as well, so queued page renders are interrupted along with the downloads.
   */
  @Override
  public void interrupt() {
    if (renderer != null) {
      renderer.interrupt();
    }
    super.interrupt();

  }

  public boolean isCoverCompleted() {
    return coverCompleted;
  }

  public String getPathCover() {
    return pathCover;
  }

  /**
   * Temp folder, then the current milliseconds, then the tag, then "_temp". For example, tag
   * "3_pdf" gives "<millis>3_pdf_temp".
   */
  private String getPathFileTemp(String tag) {
    return NetworkUtility.getPathFolderTemp(context) + System.currentTimeMillis() + tag + "_temp";
  }

  public void setOnDownloadListener(OnDownload onDownloadListener) {
    this.onDownloadListener = onDownloadListener;
  }

  /**
   * Interrupts the thread and its renderer, then clears the instance, so the next getInstance
   * starts a fresh download.
   */
  public static void destroyDownloader() {
    if (downloader != null) {
      downloader.interrupt();
      if (downloader.renderer != null) {
        downloader.renderer.interrupt();
        downloader.renderer = null;
      }
      downloader = null;
    }
  }
}
