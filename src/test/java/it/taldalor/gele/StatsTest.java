package it.taldalor.gele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.webtrekk.android.tracking.Webtrekk;

import it.taldalor.DSApplication;
import it.taldalor.Params;
import it.taldalor.ServerRule;
import it.taldalor.downloader.call.CallHandler;
import it.taldalor.flipper.Flipper;
import it.taldalor.flipper.Starter;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.article.AbsActivityArticle;
import it.taldalor.flipper.article.ActivityArticleSmartphone;
import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.stats.EConfig;
import it.taldalor.gele.stats.Stats;
import it.taldalor.gele.stats.StatsGPS;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.Services;
import it.taldalor.network.NetworkUtility;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private static final String START = "action giornale.app.avvio_applicazione page it.taldalor ";

    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        setNetwork(true);
        // DSApplication.onCreate started the stats before this test's server was up: let it end.
        ServerRule.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(e -> e.getClassName().equals(Stats.class.getName() + "$1")));
        EConfig.jsonConfig = null;
        Webtrekk.hits.clear();
        KruxEventAggregator.hits.clear();
    }

    @After
    public void tearDown() {
        // Robolectric keeps statics for the next test classes: leave them without a loaded config.
        ReflectionHelpers.setStaticField(Stats.class, "configLoaded", false);
        EConfig.jsonConfig = null;
    }

    /** A device's Wi-Fi network, connected or not. */
    private void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static String hit(List<String> hits, String part) {
        for (String hit : new ArrayList<>(hits))
            if (hit.contains(part))
                return hit;
        return null;
    }

    /** The start of the app, as DSApplication.onCreate makes it. */
    private void start() {
        Stats.applicationStart(context);
        ServerRule.waitUntil(() -> hit(Webtrekk.hits, START) != null);
    }

    /** An article of the reader: the services, timone and issue SQLite as the app loads them, then its screen. */
    private ActivityController<ActivityArticleSmartphone> openArticle() throws Exception {
        return openArticle("giornale", false);
    }

    /** The same article as one of the given newspaper's, opened from a push message or not. */
    private ActivityController<ActivityArticleSmartphone> openArticle(String newspaper, boolean push) throws Exception {
        String url = Params.getUrlHydra(context);
        DSApplication.getInstance(context).setService(CallHandler.callRetry(context, url, HydraParams.getParamsService(context), Services.class));
        Timone timone = Timone.parse(NetworkUtility.post(url, HydraParams.getTimone(context, "giornale", "nazionale", "20261214")));
        ReflectionHelpers.setField(timone, "newspaper", newspaper);
        new File(timone.getPathFolderVersion(context)).mkdirs();
        NetworkUtility.downloadFile(context, "https://download.newspaper.example/files/" + timone.getSqllite(), timone.getPathSQLite(context), false);
        return Robolectric.buildActivity(ActivityArticleSmartphone.class,
                AbsActivityArticle.getIntent(context, "1", timone, timone.getPage(0), null, push)).setup();
    }

    @Test
    public void startSendsTheAppStartHitNamedByTheServedConfig() {
        start();
        assertTrue(hit(Webtrekk.hits, START).startsWith("server https://track.stats.example track 100000000000001 "));
    }

    @Test
    public void offlineStartUsesTheShippedConfig() {
        server.stop();
        setNetwork(false);
        start();
    }

    @Test
    public void issueAndArticleOpenedSendTheirHits() throws Exception {
        start();
        // the reader as the hub opens it, on its first page
        Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
        Flipper.startActivity(hub, "giornale", "20261214", "nazionale", null, null, false);
        Flipper reader = Robolectric.buildActivity(Flipper.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        Intent toStarter = shadowOf(reader).getNextStartedActivityForResult().intent;
        Starter starter = Robolectric.buildActivity(Starter.class, toStarter).setup().get();
        ServerRule.waitUntil(starter::isFinishing);
        shadowOf(reader).receiveResult(toStarter, shadowOf(starter).getResultCode(), shadowOf(starter).getResultIntent());
        Downloader.getInstance(context, null).join();
        Starter.stopDownloader();
        assertEquals(1, Webtrekk.hits.stream().filter(h -> h.contains("page giornale.app.sfoglio.nazionale.prima-pagina ")
                && h.contains("cp1=app_pagina_sfoglio")).count());

        openArticle();
        String hit = hit(Webtrekk.hits, "cp1=app_dettaglio_articolo_sfoglio");
        assertTrue(Webtrekk.hits.toString(), hit != null && hit.contains("page giornale.app.sfoglio.nazionale.prima-pagina ")
                && hit.contains("cp5=1_il-nuovo-ponte-sul-fiume-apre-al-traffico") && hit.contains("cp7=1") && hit.contains("cg4=giornale_sfoglio"));
        hit = hit(KruxEventAggregator.hits, "pagetype=dettaglio_articolo_carta");
        assertTrue(KruxEventAggregator.hits.toString(), hit != null && hit.contains("app_cluster=Prima pagina") && hit.contains("app_pagenumber=1"));
    }

    @Test
    public void supplementArticleFromPushIsMarkedOnlyOnItsOwnHit() throws Exception {
        start();
        openArticle("inserto", true);
        String hit = hit(Webtrekk.hits, "cp1=app_dettaglio_articolo_sfoglio");
        assertTrue(Webtrekk.hits.toString(), hit != null && hit.contains("page giornale.app.allegato.inserto.") && hit.contains("cp2=app_push"));
        Stats.openArchive(context, true);
        hit = hit(Webtrekk.hits, "page giornale.app.archivio ");
        assertTrue(Webtrekk.hits.toString(), hit != null && !hit.contains("app_push"));
    }

    /** A device without a geocoding backend: its Geocoder gives no list at all. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithoutBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderWithoutBackend.class)
    public void locationThatNoGeocoderNamesKeepsThePlaceholders() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(here);
        ReflectionHelpers.setStaticField(StatsGPS.class, "instance", null);
        assertEquals("n/d", StatsGPS.getInstance(context).getGeoCitta());
    }

    @Test
    public void backgroundThenResumeSendBoth() throws Exception {
        start();
        ActivityController<ActivityArticleSmartphone> article = openArticle();
        article.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(hit(Webtrekk.hits, "action giornale.app.background_applicazione "));
        article.resume();
        assertNotNull(hit(Webtrekk.hits, "action giornale.app.resume_applicazione "));
        assertNotNull(hit(KruxEventAggregator.hits, "app_open=resume_app"));
    }
}
