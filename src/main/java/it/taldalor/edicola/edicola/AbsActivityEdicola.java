/*
 * Base activity for the newsstand screens that opens an issue in the Flipper viewer once access is
 * confirmed. Every apriIssue and startFlipper overload ends in authIssue, which stores the request
 * in fields, shows a cancelable progress dialog and runs run() on a new thread. run() opens a
 * downloaded issue directly, otherwise asks the "sso_login" service, and compleAction posts the
 * outcome to the handler: open the flipper, open the subclass's paywall, or only close the dialog.
 * Push payloads arriving through onCreate or onNewIntent go through openPush, and the offline flag
 * and edition list survive recreation through the saved state.
 */
package it.taldalor.edicola.edicola;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import it.taldalor.DSApplication;
import it.taldalor.downloader.call.CallHandler;
import it.taldalor.edicola.ActivityReload;
import it.taldalor.edicola.R;
import it.taldalor.edicola.push.ParsePushObject;
import it.taldalor.edicola.sceltaedizione.ActivitySceltaEdizione;
import it.taldalor.flipper.Flipper;
import it.taldalor.gele.GeleParams;
import it.taldalor.gele.models.LoginResponse;
import it.taldalor.gele.stats.Stats;
import it.taldalor.gele.stats.StatsWebtrekk;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.EditionList;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.FullScreenActivity;
import it.taldalor.utility.Utility;

public abstract class AbsActivityEdicola extends FullScreenActivity implements Runnable {

private static final String TAG = AbsActivityEdicola.class.getSimpleName();
/** Extra of the hub's Intent carrying a ParsePushObject, handed to openPush. */
public static final String ARG_PUSH_OBJECT = "ARG_PUSH_OBJECT";

/**
 * Request fields written by authIssue and read later by run() on the worker thread and by the
 * posted completion; onResume clears the first four.
 */
private String newspaper;
private String edition;
private String issue;
private String page;
private String articleId;
private boolean push;
/**
 * Created in onCreate on the thread that runs it; null after onDestroy, which stops any further
 * result from being posted.
 */
private Handler handler;
private Thread authThread;

/**
 * Taken from the application on first creation and from the bundle afterwards; when true, the
 * edition chooser is not shown.
 */
protected boolean offline = false;

/**
 * Non-null only while a request is pending; run() applies nothing once it is null.
 */
private ProgressDialog progressDialog;


public void apriIssue(final Issue i) {

    startFlipper(i.getNewspaper(), i.getIssue(), i.getEdition(), null);

}


public void apriIssue(final String newspaper, final String issue, final String edition) {

    startFlipper(newspaper, issue, edition, null);

}

/**
 * Posts to the handler, so onCreate must have run; when called from openPush in onCreate, the
 * request starts only after onCreate returns.
 */
public void apriIssueArticolo(final String newspaper, final String issue, final String edition, final String articleId, final boolean push){
    handler.post(new Runnable() {

        @Override
        public void run() {
            startFlipper(newspaper, issue, edition, null, articleId, push);

        }
    });
}

public void apriIssueArticolo(final String newspaper, final String issue, final String edition, final String articleId){
    apriIssueArticolo(newspaper, issue, edition, articleId, false);
}

public void apriIssue(final String newspaper, final String issue, final String edition, final String page) {

    startFlipper(newspaper, issue, edition, page);

}


public void startFlipper(final String newspaper, final String issue, final String edition, final String page, String articleId) {

    startFlipper(newspaper, issue, edition, page, articleId, false);

}

/**
 * All startFlipper overloads end here; page and articleId may be null.
 */
public void startFlipper(final String newspaper, final String issue, final String edition, final String page, String articleId, boolean push) {

    authIssue(newspaper, issue, edition, page, articleId, push);

}

public void startFlipper(final String newspaper, final String issue, final String edition, final String page) {

    startFlipper(newspaper, issue, edition, page, null, false);

}

public void openIssue(final String newspaper, final String issue, final String edition, final String page, String articleId) {

    openIssue(newspaper, issue, edition, page, articleId, false);

}

/**
 * Launches the viewer without any check; compleAction calls it after a successful check.
 */
public void openIssue(final String newspaper, final String issue, final String edition, final String page, String articleId, boolean push) {

    Flipper.startActivity(this, newspaper, issue, edition, page, articleId, push);

}

/**
 * Autentica l'utente su sso e, se autorizzato, apre il flipper.
 *
 * @param app
 *            sigla app
 */
private void authIssue(final String app, final String output, final String date, final String page, final String articleId) {

    authIssue(app, output, date, page, articleId, false);

}

/**
 * Overwriting the fields means the latest request is the one completed.
 */
private void authIssue(final String app, final String output, final String date, final String page, final String articleId, final boolean push) {

    newspaper = app;
    issue = output;
    edition = date;
    this.page = page;
    this.articleId = articleId;
    this.push = push;

    // progressbar
    if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
    }
    progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(true);
    progressDialog.setMessage("Caricamento in corso...");
    progressDialog.show();

    // Cancelling the dialog nulls the reference, which makes run() skip opening anything. The
    // dialog of an earlier request, dismissed above, leaves the newer request alone.
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (progressDialog != null && progressDialog != dialog)
                return;
            progressDialog = null;
            if (!Utility.isNormalScreen(AbsActivityEdicola.this))
                Utility.releaseOrientation(AbsActivityEdicola.this);
        }
    });

    // Orientation stays locked while the request runs; the dismiss listener releases it only when
    // Utility.isNormalScreen is false.
    Utility.lockOrientation(this);

    // A new thread is started for each request.
    authThread = new Thread(this);
    authThread.start();

}

@Override
protected void onCreate(Bundle savedInstanceState) {

    handler = new Handler();
    DSApplication app = DSApplication.getInstance(this);

    // A null bundle means first creation.
    if(savedInstanceState == null) {
        offline = app.isOffline();
    } else {
        offline = savedInstanceState.getBoolean("ARG_OFFLINE", false);
        // The edition list is put back into the application before the chooser check below reads
        // it.
        app.setEditionLists((EditionList)savedInstanceState.getSerializable(DSApplication.ARG_EDITIONS_LIST));
    }

    // Bisogna scegliere l'edicola da offrire all'utente
    if(!NewsstandContainer.isChoosen(this) && !offline && app.getEditionLists()!= null && app.getEditionLists().getSize() > 1) {
        startActivityForResult(ActivitySceltaEdizione.getIntent(this, true), ActivitySceltaEdizione.REQUEST_CODE);
        NewsstandContainer.setChoosen(this);
    }
    super.onCreate(savedInstanceState);
    // Only on first creation, so a recreated activity does not replay the same push.
    if (savedInstanceState == null && getIntent().getSerializableExtra(ARG_PUSH_OBJECT) != null)
        openPush((ParsePushObject) getIntent().getSerializableExtra(ARG_PUSH_OBJECT));

}


/**
 * Sets the tracking origin before branching; the paywall opens with null newspaper, edition and
 * issue, the article uses the app's main masthead string, and other actions do nothing.
 */
private void openPush(ParsePushObject parsePushObject) {
    StatsWebtrekk.OriginTrack = "app_push";
    switch (parsePushObject.getAction()) {
        case PAYWALL:
            openPaywall(null, null, null);
            break;
        case ARTICOLO_DIGITALE:
            apriIssueArticolo(this.getString(R.string.testata_principale), parsePushObject.getIssueId(), parsePushObject.getEdition(), parsePushObject.getArticleId(), true);
            break;
        case WEBVIEW:
            openWebview(parsePushObject.getUri(), false);
            break;

    }
}

/**
 * Outcomes: downloaded issue or authorized login opens the flipper; a non-null unauthorized reply
 * opens the paywall; a null reply sets only someError, so nothing opens and the dialog closes.
 */
@Override
public void run() {

    boolean openFlipper = false;
    boolean openPaywall = false;
    boolean someError = false;

    Issue issue = ConfigurationDB.getInstance(this).getDownloadedIssue(newspaper, this.issue, edition);

    if (issue != null)
        openFlipper = true;

    // tento l'autenticazione
    if (!openFlipper) {

        // Blocking network call, which is why run() executes on the worker thread; only the issue
        // and edition are sent.
        LoginResponse h = CallHandler.call(this, DSApplication.getInstance(this).getService("sso_login"), GeleParams.getJSONIssue(this, this.issue, edition), LoginResponse.class);

        if (h != null && h.isAuth())
            openFlipper = true;
        openPaywall = h != null && !h.isAuth();

        if (h == null)
            someError = true;

        if (openFlipper) {
            // Counted only after a successful login, not for an issue already on the device.
            Stats.openDownloadCompleted(this, newspaper, edition);
        }

    }
    // A null dialog means the user cancelled or onResume cleared it, so the result is dropped.
    if (progressDialog != null)
        compleAction(openFlipper, openPaywall, someError);

}

/**
 * x azione chiusura
 * @param openFlipper
 * @param openPaywall
 * @param someError
 */
private void compleAction(final boolean openFlipper, final boolean openPaywall,
        final boolean someError) {
    // Results are applied on the handler's thread; opening the flipper takes precedence over the
    // paywall. onDestroy nulls the handler, so a login ending after it applies nothing.
    final Handler handler = this.handler;
    // A local copy keeps the null check and the post on the same reference.
    if (handler != null) handler.post(new Runnable() {

        @Override
        public void run() {

            if (openFlipper) {

                // The fields are read when this runnable runs, not when it was posted.
                openIssue(newspaper, issue, edition, page, articleId, push);

            } else if (openPaywall) {
                // The stored issue is converted with GeleParams.issueToIssueID before reaching the
                // paywall.
                openPaywall(newspaper, edition, GeleParams.issueToIssueID(issue));
            }

            if (progressDialog != null) {
                // Dismissing fires the listener, which clears the reference and may release the
                // orientation.
                progressDialog.dismiss();
            }
        }
    });
}

/**
 * Receives nulls from a push and the request's values after a refused login.
 */
public abstract void openPaywall(String newspaper, String edition, String issue);

public boolean isOffline() {
    return offline;
}

public void setOffline(boolean offline) {
    this.offline = offline;
}


@Override
protected void onNewIntent(Intent intent) {
    if (intent.getSerializableExtra(ARG_PUSH_OBJECT) != null)
        openPush((ParsePushObject) intent.getSerializableExtra(ARG_PUSH_OBJECT));

    super.onNewIntent(intent);
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    // Same key that onCreate reads back.
    outState.putBoolean("ARG_OFFLINE",offline);
    outState.putSerializable(DSApplication.ARG_EDITIONS_LIST, DSApplication.getInstance(this).getEditionLists());

    super.onSaveInstanceState(outState);
}

@Override
protected void onResume() {
    // The dialog reference is dropped without dismissing it, so a login still running when the
    // activity resumes applies nothing.
    newspaper = null;
    edition = null;
    issue = null;
    page = null;
    progressDialog = null;
    super.onResume();
}

@Override
protected void onDestroy() {
    if (handler != null) {
        // Drops pending posts such as a queued completion.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
    super.onDestroy();
}

protected void reload() {

    // Opens the reload screen with request code 4001.
    startActivityForResult(ActivityReload.getIntentReload(this), 4001);

}

/**
 * Push payloads call this with isExternalLink false.
 */
protected abstract void openWebview(String url, boolean isExternalLink);
}
