package it.taldalor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.Params;
import it.taldalor.ServerRule;
import it.taldalor.downloader.call.CacheDownloader;
import it.taldalor.downloader.call.CallCache;
import it.taldalor.downloader.call.CallHandler;
import it.taldalor.edicola.ActivityEdicola;
import it.taldalor.edicola.ActivityReload;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.Services;
import it.taldalor.standin.StandInServer;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private void setNetwork(boolean connected) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The newsstand loaded as the hub reloads it (ActivityReload, 4001): its result, with ARG_OFFLINE. */
    private Intent load(Intent intent) {
        ActivityReload reload = Robolectric.buildActivity(ActivityReload.class, intent).setup().get();
        ServerRule.waitUntil(reload::isFinishing);
        return shadowOf(reload).getResultIntent();
    }

    @Test
    public void connectivityChangeIsBroadcastWithTheStateAndReloadsTheOfflineHub() throws Exception {
        assertFalse(load(ActivityReload.getIntentReload(context)).getBooleanExtra(ActivityReload.ARG_OFFLINE, true));
        server.stop();
        setNetwork(false);
        assertTrue(load(ActivityReload.getIntentReload(context)).getBooleanExtra(ActivityReload.ARG_OFFLINE, false));
        ActivityEdicola hub = Robolectric.buildActivity(ActivityEdicola.class).setup().get();
        assertTrue(hub.isOffline());
        server.server = StandInServer.start(443);

        List<Boolean> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getBooleanExtra(NetworkChangeReceiver.ARGS_CONNECTIVITY, true));
            }
        }, new IntentFilter(NetworkChangeReceiver.FILTER_ACTION_CONNECTIVITY));
        for (boolean connected : new boolean[] {false, true}) {
            setNetwork(connected);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(false, true), states);
        // the connection is back: the hub reloads the newsstand, which now comes online
        ShadowActivity.IntentForResult toReload = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(4001, toReload.requestCode);
        shadowOf(hub).receiveResult(toReload.intent, Activity.RESULT_OK, load(toReload.intent));
        assertFalse(hub.isOffline());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NetworkChangeReceiver.FILTER_ACTION_CONNECTIVITY)
                .putExtra(NetworkChangeReceiver.ARGS_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(hub).getNextStartedActivityForResult());

        List<Boolean> polled = new ArrayList<>();
        AsyncNetworkCheck check = new AsyncNetworkCheck(context, polled::add);
        check.start();
        ServerRule.waitUntil(() -> !polled.isEmpty());
        check.interrupt();
        assertEquals(true, polled.get(0));
    }

    @Test
    public void cachedCallStartsFromTheCache() {
        String url = Params.getUrlHydra(context);
        HashMap<String, String> params = HydraParams.getParamsService(context);
        // an answer an earlier call stored (CallHandler's cache file of this url and params)
        assertTrue(FileUtility.writeStringAsFile("{\"service\":[{\"name\":\"conf_krux\",\"url\":\"stored\"}]}",
                context.getFilesDir() + "/cache/" + Utility.MD5(url) + Utility.MD5(params.toString())));
        assertEquals("stored", CallHandler.callCached(context, url, params, Services.class).getService("conf_krux"));
        assertEquals("giornale-app", CallHandler.callRetry(context, url, params, Services.class).getService("conf_krux"));

        assertTrue(CacheDownloader.writeCacheFile(context, "testo", "chiave"));
        assertEquals("testo", CacheDownloader.readCacheFile(context, "chiave"));
    }

    @Test
    public void cacheFilesGoInsideTheCacheFolderAndClearingEmptiesIt() {
        File folder = CacheDownloader.getCacheFolder(context);
        assertTrue(folder.isDirectory());
        assertTrue(CacheDownloader.writeCacheFile(context, "testo", "chiave"));
        assertTrue(new File(folder, Utility.MD5("chiave")).isFile());
        assertTrue(CacheDownloader.clearCache(context));
        assertNull(CacheDownloader.readCacheFile(context, "chiave"));
    }

    @Test
    public void callsWorkWhenTheCacheFolderCannotBeMade() throws Exception {
        // the cache folder's place links to a place below a plain file, so no folder can be made there
        assertTrue(FileUtility.writeStringAsFile("", context.getFilesDir() + "/plain"));
        Files.createSymbolicLink(new File(context.getFilesDir(), "cache").toPath(), new File(context.getFilesDir(), "plain/cache").toPath());
        String url = Params.getUrlHydra(context);
        HashMap<String, String> params = HydraParams.getParamsService(context);
        assertEquals("giornale-app", CallHandler.callRetry(context, url, params, Services.class).getService("conf_krux"));
        assertEquals("giornale-app", CallHandler.callCached(context, url, params, Services.class).getService("conf_krux"));
        assertEquals("giornale-app", CallCache.callRetry(context, url, params, Services.class).getService("conf_krux"));
        server.stop();
        assertNull(CallHandler.callRetry(context, url, params, Services.class));
        assertNull(CallCache.callCached(context, url, params, Services.class));
    }

    @Test
    public void postWithOnlyAUrlIsSent() {
        assertTrue(NetworkUtility.post("https://www.publisher.example/pages/info.html").contains("<"));
    }
}
