/*
 * Full-screen loading activity that fetches an issue's timone before the reader opens. onCreate
 * starts a background thread that posts to the URL from Params.getUrlHydra, caches a reply that
 * parses as timone.json in the issue folder, and falls back to that cache when the reply does not
 * parse. It then hands the timone to the Downloader. Download callbacks count finished pages. When
 * the preload count, or the page count of the issue, is reached, the issue is recorded in
 * ConfigurationDB and the activity finishes with RESULT_OK and the timone. A failure or a back
 * press stops loading and finishes with RESULT_CANCELED.
 */
package it.taldalor.flipper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import it.taldalor.Params;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.download.OnDownload;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.network.NetworkUtility;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.FullScreenActivity;
import it.taldalor.utility.SQLiteTimoneHelper;

import java.io.File;
import java.util.HashMap;

public class Starter extends FullScreenActivity implements Runnable {

  public static final String TAG = "Starter";

  public static int REQUEST_CODE = 5002;

  public static final String ARG_PAGE = "ARG_PAGE";
  public static final String ARG_ARTICLE_ID = "ARG_ARTICLE_ID";
  public static final String ARG_TIMONE = "ARG_TIMONE";
  public static final String ARG_PUSH = "ARG_PUSH";

  public static final String ARG_NEWSPAPER = "ARG_NEWSPAPER";
  public static final String ARG_EDITION = "ARG_EDITION";
  public static final String ARG_ISSUE = "ARG_ISSUE";

  private Downloader downloader;

  private boolean push;

  private static final int PAGINE_PRELOAD = 1;

  private Timone timone;
  /**
   * Static, so stopDownloader can interrupt it. onDestroy and stopDownloader set it back to null,
   * so a recreated activity starts its own loader.
   */
  private static Thread loader_thread;
  private ImageView imageView;

  private int nPageCompleted = 0;
  private boolean last_check = false;

  private String newspaper;
  private String edition;
  private String issue;

  /**
   * Copies only the article id, newspaper, edition, issue and push flag from args; a missing push
   * flag becomes false. The caller receives the result under REQUEST_CODE.
   */
  public static void startActivity(Activity activity, Bundle args) {
    Intent i = new Intent(activity, Starter.class);
    i.putExtra(Starter.ARG_ARTICLE_ID, args.getString(Starter.ARG_ARTICLE_ID));
    i.putExtra(Starter.ARG_NEWSPAPER, args.getString(Starter.ARG_NEWSPAPER));
    i.putExtra(Starter.ARG_EDITION, args.getString(Starter.ARG_EDITION));
    i.putExtra(Starter.ARG_ISSUE, args.getString(Starter.ARG_ISSUE));
    i.putExtra(Starter.ARG_PUSH, args.getBoolean(Starter.ARG_PUSH));
    activity.startActivityForResult(i, REQUEST_CODE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_starter);
    newspaper = getIntent().getStringExtra(ARG_NEWSPAPER);
    edition = getIntent().getStringExtra(ARG_EDITION);
    issue = getIntent().getStringExtra(ARG_ISSUE);
    push = getIntent().getBooleanExtra(ARG_PUSH, false);
    imageView = (ImageView) findViewById(R.id.loader_imageview);

    // After a restore, the saved timone and page count are reused, so the network fetch is skipped
    // and only the download resumes. The slide-in transition plays only on first creation.
    if (savedInstanceState != null) {
      timone = (Timone) savedInstanceState.getSerializable(ARG_TIMONE);
      nPageCompleted = savedInstanceState.getInt("npagecompleted", 0);
    } else {
      overridePendingTransition(R.anim.move_in_bottom, R.anim.move_in_bottom);
    }

    // The loader starts only when no loader thread is recorded and no timone was restored.
    if (loader_thread == null && timone == null) {
      Log.d(TAG, "Start Thread Loader");
      loader_thread = new Thread(this);
      loader_thread.start();
    }
    if (timone != null) {
      startDownloader();
    }

    hide();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Interrupts the thread and clears the static field, so a later onCreate without a saved
    // timone starts a new loader; the old thread reports nothing to this destroyed instance.
    if (loader_thread != null) {
      loader_thread.interrupt();
    }
    loader_thread = null;
  }

  @Override
  public void onBackPressed() {
    closeInterrupted();
  }

  /**
   * Runs on loader_thread. Any failure, including one where neither the remote nor the cached
   * timone parses, ends in closeInterrupted. A destroyed instance's thread reports nothing.
   */
  @Override
  public void run() {
    try {
      Context context = getApplicationContext();
      String url_timone = Params.getUrlHydra(this);
      HashMap<String, String> params = HydraParams.getTimone(context, newspaper, edition, issue);

      DSLog.e(TAG, "URL_TIMONE: " + url_timone);
      DSLog.e(TAG, "params: " + params);

      // Example: newspaper "n", issue "i", edition "e" give <filesDir>/issues/n/i/e; issue comes
      // before edition in this path.
      String folder_issue =
          context.getFilesDir()
              .toString()
              + "/issues/"
              + newspaper
              + "/"
              + issue
              + "/"
              + edition;
      File folder = new File(folder_issue);
      if (!folder.exists()) {
        folder.mkdirs();
      }

      String path_timone = folder_issue + "/timone.json";
      File file_timone_old = new File(path_timone);

      // Blocking network call, which is why this work runs on loader_thread and not the main
      // thread.
      String server_res = NetworkUtility.post(url_timone, params);

      try {
        Log.d(TAG, server_res);
        // The reply is written to disk only when it parses to a non-null timone, so the cache
        // keeps the last good reply.
        timone = Timone.parse(server_res);
        if (timone != null) {
          FileUtility.writeStringAsFile(server_res, path_timone);
        }
      } catch (Exception e) {
        DSLog.e(TAG, "Errore nel parse del timone remoto");
      }

      // Fall back to the locally cached timone if the remote one could not be parsed
      if (timone == null) {
        try {
          timone = Timone.parse(FileUtility.readFromFile(file_timone_old));
        } catch (Exception e) {
          DSLog.e(TAG, "Errore nella lettura del timone locale");
        }
      }

      if (isDestroyed()) {
        return;
      }
      if (timone != null) {
        startDownloader();
      } else {
        closeInterrupted();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (!isDestroyed()) {
        closeInterrupted();
      }
    }
  }

  private void startDownloader() {
    // The Downloader comes from a static getInstance and is destroyed statically in
    // stopDownloader. Setting the listener here routes its callbacks to this instance. The
    // immediate check lets a restored count that already meets the threshold finish without
    // waiting for another page.
    downloader = Downloader.getInstance(getApplicationContext(), timone);
    downloader.setOnDownloadListener(onDownload);
    setCoverImg();
    checkDownloadCompleted();
  }

  /**
   * Called from the loader thread and from download callbacks, so the bitmap is decoded inside
   * imageView.post. Nothing is shown until the cover is complete.
   */
  private void setCoverImg() {
    if (downloader.isCoverCompleted()) {
      imageView.post(
          new Runnable() {
            @Override
            public void run() {
              imageView.setImageBitmap(BitmapFactory.decodeFile(downloader.getPathCover()));
            }
          });
    }
  }

  /**
   * With PAGINE_PRELOAD at 1, the first pageCompleted call (count 1) ends loading. An issue with 0
   * pages matches at once with count 0. last_check makes the body run once, even if more pages
   * complete before finish takes effect.
   */
  private void checkDownloadCompleted() {
    if ((nPageCompleted == PAGINE_PRELOAD || nPageCompleted == timone.getNpagine())
        && !last_check) {
      last_check = true;
      Context context = getApplicationContext();
      ConfigurationDB db = ConfigurationDB.getInstance(context);
      Issue downloadedIssue =
          db.getDownloadedIssue(timone.getNewspaper(), timone.getIssue(), timone.getEdition());

      // A stored issue with a different version has its old version folder deleted, and one with
      // the same version is left alone. A missing issue is inserted from the timone.
      if (downloadedIssue != null && !downloadedIssue.getVersion()
          .equals(timone.getVersion())) {
        String folder_old =
            timone.getPathFolderTimone(context) + downloadedIssue.getVersion() + "/";
        FileUtility.deleteFileOrFolder(new File(folder_old));
      } else if (downloadedIssue == null) {
        db.insertIssue(Issue.newFromTimone(context, timone));
      }

      Intent data = new Intent();
      data.putExtra(Starter.ARG_TIMONE, timone);
      data.putExtra(Starter.ARG_ARTICLE_ID, getIntent().getStringExtra(ARG_ARTICLE_ID));
      data.putExtra(Starter.ARG_PUSH, getIntent().getBooleanExtra(ARG_PUSH, false));

      setResult(RESULT_OK, data);

      finish();
      overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_out);
    }
  }
  private OnDownload onDownload = new OnDownload() {

    @Override
    public void started(int progress, int maxProgress) {
    }

    @Override
    public void completed(Timone timone) {
    }

    @Override
    public void pageCompleted(int progress, int maxProgress, Page p) {
      // Each finished page counts toward the threshold checked right after.
      nPageCompleted++;
      checkDownloadCompleted();
    }

    @Override
    public void coverCompleted(int progress, int maxProgress) {
      setCoverImg();
    }

    @Override
    public void sqlCompleted(int progress, int maxProgress) {
      // Fills geometries on the same timone object that checkDownloadCompleted puts in the result,
      // once the SQLite file has arrived.
      String path_sqlite = timone.getPathSQLite(getApplicationContext());
      timone.setGeometries(SQLiteTimoneHelper.loadGeometry(path_sqlite));
    }

    @Override
    public void pdfCompleted(int current, int total, Page p) {
    }

    @Override
    public void thumbCompleted(int current, int total, Page p) {
    }

  };

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate with getInt under the same key.
    outState.putSerializable(Starter.ARG_TIMONE, timone);
    outState.putSerializable("npagecompleted", nPageCompleted);
  }

  /**
   * Static, so it can be called without an activity instance. It interrupts and forgets the loader
   * thread, then destroys the Downloader.
   */
  public static void stopDownloader() {
    if (loader_thread != null) {
      loader_thread.interrupt();
    }

    loader_thread = null;
    Downloader.destroyDownloader();
  }

  /**
   * RESULT_CANCELED lets the caller tell an abandoned load from the RESULT_OK finish.
   */
  public void apriEdicola() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Interrupts this instance's downloader before the static stop destroys the Downloader, then
   * cancels the activity.
   */
  public void closeInterrupted() {
    if (downloader != null) {
      downloader.interrupt();
    }

    stopDownloader();
    apriEdicola();
  }
}
