package it.taldalor.edicola;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.taldalor.DSApplication;
import it.taldalor.Params;
import it.taldalor.downloader.call.CallHandler;
import it.taldalor.gele.CheckIssueToDelete;
import it.taldalor.gele.EdicolaGuidHandler;
import it.taldalor.gele.GeleParams;
import it.taldalor.gele.MemoryDB;
import it.taldalor.gele.models.LoginResponse;
import it.taldalor.hydra.ArchiveList;
import it.taldalor.hydra.EditionList;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.Services;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.DSLog;

import java.io.IOException;

/**
 * Loads what DSApplication holds for the newsstand (services, edition list, newsstand, archive,
 * login, the newsstand GUI bundle) on a background thread. The Hydra calls go through
 * CallHandler.callRetry, so without network the last stored answers are used.
 * Started by the launcher (ACTION_MAIN) it then opens the hub; started through getIntentReload it
 * returns RESULT_OK with ARG_OFFLINE.
 */
public class ActivityReload extends AppCompatActivity implements Runnable {
    private static final String TAG = "ActivityReload";

    public static final String ARG_OFFLINE = "ARG_OFFLINE";

    public static Intent getIntentReload(Context context) {
        return new Intent(context, ActivityReload.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reload);

        new Thread(this).start();
    }

    @Override
    public void run() {
        DSApplication app = DSApplication.getInstance(this);
        String urlHydra = Params.getUrlHydra(this);

        app.setService(CallHandler.callRetry(this, urlHydra, HydraParams.getParamsService(this), Services.class));

        EditionList editionList = CallHandler.callRetry(this, urlHydra, HydraParams.getEditionList(this), EditionList.class);
        app.setEditionLists(editionList);

        app.setNewsstandContainer(CallHandler.callRetry(this, urlHydra, HydraParams.getNewsstand(this), NewsstandContainer.class));
        app.setArchiveList(CallHandler.callRetry(this, urlHydra, HydraParams.getArchive(this), ArchiveList.class));

        // The login is never cached: without an answer the app is offline (DSApplication.isOffline).
        app.setLoginResponse(CallHandler.call(this, app.getService("sso_login"), GeleParams.getJSONLogin(this), LoginResponse.class));

        try {
            EdicolaGuidHandler.RESULT result = EdicolaGuidHandler.downloadEdicola(this, null);
            DSLog.d(TAG, "downloadEdicola " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MemoryDB.insertEditionList(this, editionList);
        CheckIssueToDelete.deleteIssues(this);

        final boolean offline = app.isOffline();
        DSLog.d(TAG, "Caricamento completato offline " + offline);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                    startActivity(new Intent(ActivityReload.this, ActivityEdicola.class));
                } else {
                    Intent data = new Intent();
                    data.putExtra(ARG_OFFLINE, offline);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
    }
}
