/*
 * Sends Webtrekk page views and action events for app screens, reading and lifecycle moments. init
 * must run first: it loads the JSON config from EConfig into jsonConfig and configures the
 * Webtrekk tracker, and every action then reads its templates from that object. Screen actions
 * build a page name from the config root plus a per-event template with __EDIZIONE__, __CLUSTER__
 * or __NOMEALLEGATO__ filled in, then go through sendActionPage, which merges page-type, login and
 * device parameters. Event actions go through sendActionEvent with a smaller, freshly built
 * parameter set. The static Trackref and OriginTrack fields carry state between callers and the
 * parameter builder, and normalizeString with removeAccents turns free text into lowercase ASCII
 * slugs.
 */
package it.taldalor.gele.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.webtrekk.android.tracking.Webtrekk;

import it.taldalor.DSApplication;
import it.taldalor.R;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.models.LoginResponse;
import it.taldalor.hydra.Services;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.TestUtils;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * All members are static, so the tracker configuration, the loaded config and the referrer fields
 * are shared by every caller in the process.
 */
public class StatsWebtrekk {

    private static final String TAG = "StatsWebTrekk";
    /**
     * Placeholder tokens that the config templates contain and that the action methods replace
     * with edition, section, supplement or newspaper text before sending.
     */
    private static final String REPLACE_EDIZIONE = "__EDIZIONE__";
    private static final String REPLACE_NOMEALLEGATO = "__NOMEALLEGATO__";
    private static final String REPLACE_CLUSTER = "__CLUSTER__";
    private static final String REPLACE_TESTATA = "__TESTATA__";
    private static final String REPLACE_TESTATAFINEGIL = "__TESTATAFINEGIL__";
    /**
     * Filled lazily by removeAccents on its first call, or again if it is found empty, and then
     * reused for every later lookup.
     */
    private static Map<Character, Character> MAP_NORM;

    /**
     * Null until init runs; every action dereferences it, so calling any action before init throws
     * a NullPointerException.
     */
    private static JSONObject jsonConfig;

    public final static String APP_PREFERITI = "preferiti";
    public final static String APP_ALLEGATI = "allegati";
    public final static String APP_ARRETRATI = "arretrati";
    public final static String APP_ARCHIVIO = "archivio";
    public final static String APP_EDICOLA = "edicola";
    public final static String APP_VUOTO = "";

    /**
     * Read into cp2 for every page view, and put even when null. openEdicola and the article
     * actions set it to "app_push" for push openings and reset it to null after sending.
     * openNazionale and openAllegato only reset it, so a value another caller places here is sent
     * with one page and then cleared.
     */
    public static String Trackref = null;
    /**
     * Added as cp22 to page views only when non-null and non-empty; nothing in this class resets
     * it, so it stays on every later page until a caller changes it.
     */
    public static String OriginTrack = "";

    /**
     * Keys read from the JSON config. The server URL and track ID keys are used by init; the
     * others each name one event template appended to the root.
     */
    private static final String WEBTREKK_ROOT = "webtrekk_root";
    private static final String WEBTREKK_SERVER_URL_PROD = "webtrekk_server_url_prod";
    private static final String WEBTREKK_SERVER_URL_TEST = "webtrekk_server_url_test";
    private static final String WEBTREKK_TRACK_ID_PROD = "webtrekk_track_id_prod";
    private static final String WEBTREKK_TRACK_ID_TEST = "webtrekk_track_id_test";
    private static final String WEBTREKK_APERTURA_ALLEGATO = "webtrekk_apertura_allegato";
    private static final String WEBTREKK_APERTURA_RICERCA = "webtrekk_apertura_ricerca";
    private static final String WEBTREKK_APERTURA_NAZIONALE = "webtrekk_apertura_nazionale";
    private static final String WEBTREKK_APERTURA_ALLEGATI = "webtrekk_apertura_allegati";
    private static final String WEBTREKK_APERTURA_EDICOLA = "webtrekk_apertura_edicola";
    private static final String WEBTREKK_APERTURA_ARCHIVIO = "webtrekk_apertura_archivio";
    private static final String WEBTREKK_APERTURA_ARRETRATI = "webtrekk_apertura_arretrati";
    private static final String WEBTREKK_APERTURA_GESTIONE_MEMORIA = "webtrekk_apertura_gestione_memoria";
    private static final String WEBTREKK_APERTURA_PREFERITI = "webtrekk_apertura_preferiti";
    private static final String WEBTREKK_APERTURA_PROFILO = "webtrekk_apertura_profilo";
    private static final String WEBTREKK_APERTURA_VIDEO = "webtrekk_apertura_video";
    private static final String WEBTREKK_APERTURA_LINK = "webtrekk_apertura_link";
    private static final String WEBTREKK_APERTURA_PHOTOGALLERY = "webtrekk_apertura_photogallery";
    private static final String WEBTREKK_AVVIO_APPLICAZIONE = "webtrekk_avvio_applicazione";
    private static final String WEBTREKK_BACKGROUND_APPLICAZIONE = "webtrekk_background_applicazione";
    private static final String WEBTREKK_RESUME_APPLICAZIONE = "webtrekk_resume_applicazione";
    private static final String WEBTREKK_BANNER_EDITORIALE = "webtrekk_banner_editoriale";
    private static final String WEBTREKK_BANNER_COMUNICAZIONE = "webtrekk_banner_comunicazione";
    private static final String WEBTREKK_DOWNLOAD_SFOGLIO_QUOTIDIANO = "webtrekk_download_sfoglio_quotidiano";
    private static final String WEBTREKK_DOWNLOAD_SFOGLIO_ALLEGATO = "webtrekk_download_sfoglio_allegato";
    private static final String WEBTREKK_APERTURA_PAYWALL = "webtrekk_apertura_paywall";

    private static final String WEBTREKK_TEXT_TO_SPEECH = "webtrekk_text_to_speech";
    private static final String WEBTREKK_ZOOM_PAGINA = "webtrekk_zoom_pagina";
    private static final String WEBTREKK_APERTURA_INDICE = "webtrekk_apertura_indice";
    private static final String WEBTREKK_APERTURA_SEGNALIBRO = "webtrekk_apertura_segnalibro";
    private static final String WEBTREKK_APERTURA_SHARE = "webtrekk_apertura_share";
    private static final String WEBTREKK_SALVATAGGIO_PREFERITO = "webtrekk_salvataggio_preferito";
    private static final String WEBTREKK_PRIMO_CAMBIO_EDIZIONE = "webtrekk_primo_cambio_edizione";
    private static final String WEBTREKK_CAMBIO_EDIZIONE = "webtrekk_cambio_edizione";
    private static final String WEBTREKK_CANCELLAZIONE_AUTOMATICA = "webtrekk_cancellazione_automatica";

    private static final String WEBTREKK_SUBSCRIPTION_NEW = "webtrekk_subscription_new";

    //region helpers

    private static String getRoot(Context ctx) {
        // optString returns "" for a missing key, so a missing root yields page names made of the
        // event template alone. The __TESTATAFINEGIL__ token in the root is filled from the
        // testata_principale string resource.
        return jsonConfig.optString(WEBTREKK_ROOT).replace(REPLACE_TESTATAFINEGIL, ctx.getString(R.string.testata_principale));
    }

    /**
     * Must run before any action, since it is the only place jsonConfig and the Webtrekk server
     * settings are assigned.
     */
    public static void init(Context context) {
        EConfig.parseConfig(context);
        jsonConfig = EConfig.jsonConfig;

        // With a null fallback these are null only when the production key has no value, which is
        // the only case that consults the test keys.
        String webtrekkUrl = jsonConfig.optString(WEBTREKK_SERVER_URL_PROD, null);
        String webtrekkId = jsonConfig.optString(WEBTREKK_TRACK_ID_PROD, null);

        // The test URL is chosen only when TestUtils reports a file named after the app; otherwise
        // the production key is read again without a fallback, giving "". Example: no production
        // key and no such file gives an empty server URL.
        if (webtrekkUrl == null) {
            webtrekkUrl = TestUtils.fileExists(context.getString(R.string.app_name)) ? jsonConfig.optString(WEBTREKK_SERVER_URL_TEST) :
                    jsonConfig.optString(WEBTREKK_SERVER_URL_PROD);
        }

        if (webtrekkId == null) {
            webtrekkId = TestUtils.fileExists(context.getString(R.string.app_name)) ? jsonConfig.optString(WEBTREKK_TRACK_ID_TEST) :
                    jsonConfig.optString(WEBTREKK_TRACK_ID_PROD);
        }

        // Webtrekk is configured through global static setters; the context is supplied here, and
        // logging is off and opt-out cleared before any tracking call.
        Webtrekk.setServerUrl(webtrekkUrl);
        Webtrekk.setTrackId(webtrekkId);
        Webtrekk.setContext(context);
        Webtrekk.setLoggingEnabled(false);
        Webtrekk.setOptedOut(false);
        Webtrekk.setSamplingRate(0);
        Webtrekk.setSendDelay(3000L);
    }

    /**
     * Any exception along the application, newsstand and edition chain is printed and "" returned,
     * so __EDIZIONE__ is blanked instead of the page view being lost.
     */
    private static String getCurrentSelectedEdition(Context context) {
        String edition = "";
        try {
            edition = DSApplication.getInstance(context).getNewsstandContainer().getCurrentEdition(context).getEdition();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return edition;
    }

    //endregion

    //region Stats public actions

    static void openEdicola(Context context, boolean isFromPush) {
        // The current edition is inserted without normalizeString, unlike the article actions.
        // Trackref must be set before getParamsTipoPagina because that is where cp2 is read;
        // resetting it after sending keeps later pages from inheriting "app_push".
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_EDICOLA).replace(REPLACE_EDIZIONE, getCurrentSelectedEdition(context));
        Trackref = isFromPush ? "app_push" : null;
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage", null, null, null, null);
        DSLog.d(TAG, "openEdicola URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Section screens share the page type "app_homepage_sezione", replace no placeholders and pass
     * no issue, page or title, so only the common cp fields and the cg group are sent.
     */
    static void openPreferiti(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_PREFERITI);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openPreferiti URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openProfilo(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_PROFILO);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openProfilo URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openArchivio(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ARCHIVIO);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openArchivio URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openArretrati(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ARRETRATI);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openArretrati URL " + url);
        sendActionPage(context, url, sendData);
    }

    public static void openAllegati(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ALLEGATI);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openAllegati URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openGestioneMemoria(Context context) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_GESTIONE_MEMORIA);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_homepage_sezione", null, null, null, null);
        DSLog.d(TAG, "openGestioneMemoria URL " + url);
        sendActionPage(context, url, sendData);
    }

    /**
     * The title reaches cp5 as given, not slugged, which differs from the article actions that
     * pass normalizeString(title).
     */
    static void openVideo(Context context, String title) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_VIDEO);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_video", null, null, null, title);
        DSLog.d(TAG, "openVideo URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openLink(Context context, String title) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_LINK);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_link", null, null, null, title);
        DSLog.d(TAG, "openLink URL " + url);
        sendActionPage(context, url, sendData);
    }

    static void openFoto(Context context, String title) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_PHOTOGALLERY);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_foto", null, null, null, title);
        DSLog.d(TAG, "openFoto URL " + url);
        sendActionPage(context, url, sendData);
    }

    /**
     * timone and page may be null here because the Timone overload checks both before unpacking
     * them.
     */
    static void openRicerca(Context context, Timone timone, Page page, String query) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_RICERCA);
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_lista_ricerca", timone, page, normalizeString(query), null);
        // The normalized query is passed as the search string, so it is sent as "ls", not as cp5.
        DSLog.d(TAG, "openRicerca URL " + url);
        sendActionPage(context, url, sendData);
    }

    /**
     * timone and page must both be non-null, since the page name dereferences them before the
     * parameter builder runs. Example: edition "Milano Centro" becomes "milano-centro" in
     * __EDIZIONE__.
     */
    static void openNazionale(Context context, Timone timone, Page page) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_NAZIONALE).replace(REPLACE_EDIZIONE, normalizeString(timone.getEdition())).replace(REPLACE_CLUSTER, normalizeString(page.getSectionDescription()));
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_pagina_sfoglio", timone, page, null, null);
        DSLog.d(TAG, "openNazionale URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Like openNazionale, but the supplement template also takes the slugged newspaper name in
     * __NOMEALLEGATO__; the replacement order does not matter because the three tokens differ.
     */
    static void openAllegato(Context context, Timone timone, Page page) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ALLEGATO).replace(REPLACE_EDIZIONE, normalizeString(timone.getEdition())).replace(REPLACE_NOMEALLEGATO, normalizeString(timone.getNewspaper())).replace(REPLACE_CLUSTER, normalizeString(page.getSectionDescription()));
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_pagina_sfoglio", timone, page, null, null);
        DSLog.d(TAG, "openAllegato URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Calls the string overload directly with the issue, page count and page number, the same
     * values the Timone overload would take; the search string is passed without normalization,
     * unlike openRicerca.
     */
    static void openArticoloNazionale(Context context, Timone timone, Page page, String title, String searchString, boolean isFromPush) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_NAZIONALE).replace(REPLACE_EDIZIONE, normalizeString(timone.getEdition())).replace(REPLACE_CLUSTER, normalizeString(page.getSectionDescription()));
        Trackref = isFromPush ? "app_push" : null;
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_articolo_sfoglio", timone.getIssue(), String.valueOf(timone.getNpagine()), page.getPgnum(), searchString, normalizeString(title));
        DSLog.d(TAG, "openArticoloNazionale URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Same flow as openArticoloNazionale through the Timone overload, with the supplement template
     * and its extra __NOMEALLEGATO__ replacement.
     */
    static void openArticoloAllegato(Context context, Timone timone, Page page, String title, String searchString, boolean isFromPush) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ALLEGATO).replace(REPLACE_EDIZIONE, normalizeString(timone.getEdition())).replace(REPLACE_NOMEALLEGATO, normalizeString(timone.getNewspaper())).replace(REPLACE_CLUSTER, normalizeString(page.getSectionDescription()));
        Trackref = isFromPush ? "app_push" : null;
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_articolo_sfoglio", timone, page, searchString, normalizeString(title));
        DSLog.d(TAG, "openArticoloAllegato URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    static void openFavoriteNazionale(Context context, String newspaper, String edition, String issue, String page, String title, String searchString) {
        // __CLUSTER__ is blanked because no page section is available here.
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_NAZIONALE).replace(REPLACE_EDIZIONE, normalizeString(edition)).replace(REPLACE_CLUSTER, "");
        // The issue fills cp12/cp13 and the page cp7/cp43. The page count is null, so cp6/cp44
        // are omitted.
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_articolo_sfoglio", issue, null, page, searchString, normalizeString(title));
        DSLog.d(TAG, "openArticoloNazionale URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Same as openFavoriteNazionale but on the supplement template, where newspaper fills
     * __NOMEALLEGATO__ after slugging; __CLUSTER__ is blanked for the same reason.
     */
    static void openFavoriteAllegato(Context context, String newspaper, String edition, String issue, String page, String title, String searchString) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_ALLEGATO).replace(REPLACE_EDIZIONE, normalizeString(edition)).replace(REPLACE_NOMEALLEGATO, normalizeString(newspaper)).replace(REPLACE_CLUSTER, "");
        HashMap<String, String> sendData = getParamsTipoPagina(context, "app_dettaglio_articolo_sfoglio", issue, null, page, searchString, normalizeString(title));
        DSLog.d(TAG, "openArticoloAllegato URL " + url);
        sendActionPage(context, url, sendData);
        Trackref = null;
    }

    /**
     * Lifecycle and UI events from here on go through sendActionEvent; the page name built here
     * becomes the action name, and error is forwarded as the ck7 flag.
     */
    static void openApp(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_AVVIO_APPLICAZIONE);
        DSLog.d(TAG, "openApp URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same event flow as openApp with the background template.
     */
    static void openBackgroundApplicazione(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_BACKGROUND_APPLICAZIONE);
        DSLog.d(TAG, "openBackgroundApplicazione URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same event flow as openApp with the resume template.
     */
    static void openResumeApplicazione(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_RESUME_APPLICAZIONE);
        DSLog.d(TAG, "openResumeApplicazione URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same event flow as openApp with the communication banner template; no placeholder is
     * replaced.
     */
    static void openBannerComunicazione(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_BANNER_COMUNICAZIONE);
        DSLog.d(TAG, "openBannerComunicazione URL " + url);
        sendActionEvent(context, url, error);
    }

    static void openBannerEditoriale(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_BANNER_EDITORIALE);
        DSLog.d(TAG, "openBannerEditorial URL " + url);
        sendActionEvent(context, url, error);
    }

    static void openDownloadQuotidiano(Context context, String edition, String error) {
        // edition is inserted without normalization, and a null edition makes replace throw. error
        // reaches ck7 only when it is non-empty.
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_DOWNLOAD_SFOGLIO_QUOTIDIANO).replace(REPLACE_EDIZIONE, edition);
        DSLog.d(TAG, "openDownloadQuotidiano URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Both values are inserted as given, without slugging; the template's __EDIZIONE__ is replaced
     * first, then __NOMEALLEGATO__.
     */
    static void openDownloadAllegato(Context context, String nomeAllegato, String edizione, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_DOWNLOAD_SFOGLIO_ALLEGATO).replace(REPLACE_EDIZIONE, edizione).replace(REPLACE_NOMEALLEGATO, nomeAllegato);
        DSLog.d(TAG, "openDownloadAllegato URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * A null newspaper is mapped to "" first, because String.replace throws on a null replacement;
     * the name is not slugged.
     */
    static void openAperturaPaywall(Context context, String newspaper, String error) {
        String tName = newspaper == null ? "" : newspaper;
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_PAYWALL).replace(REPLACE_TESTATA, tName);
        DSLog.d(TAG, "openAperturaPaywall URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same event flow as openApp with the text-to-speech template.
     */
    static void openTextToSpeech(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_TEXT_TO_SPEECH);
        DSLog.d(TAG, "openTextToSpeech URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same event flow as openApp with the page zoom template.
     */
    static void openZoomPagina(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_ZOOM_PAGINA);
        DSLog.d(TAG, "openZoomPagina URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Uses the index template; same event flow as openApp.
     */
    static void openThumbnail(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_INDICE);
        DSLog.d(TAG, "openThumbnail URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Uses the bookmark template; same event flow as openApp.
     */
    static void openBookmark(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_SEGNALIBRO);
        DSLog.d(TAG, "openBookmark URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Uses the share template; same event flow as openApp.
     */
    static void openShareMail(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_APERTURA_SHARE);
        DSLog.d(TAG, "openShareMail URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Uses the favourite-save template; same event flow as openApp.
     */
    static void openSalvataggioPreferito(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_SALVATAGGIO_PREFERITO);
        DSLog.d(TAG, "openSalvataggioPreferito URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * The edition is inserted raw, so it must be non-null for replace to succeed.
     */
    static void openPrimoCambioEdizione(Context context, String edition, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_PRIMO_CAMBIO_EDIZIONE).replace(REPLACE_EDIZIONE, edition);
        DSLog.d(TAG, "openPrimoCambioEdizione URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Same as openPrimoCambioEdizione with the edition-change template; edition must be non-null.
     */
    static void openCambioEdizione(Context context, String edition, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_CAMBIO_EDIZIONE).replace(REPLACE_EDIZIONE, edition);
        DSLog.d(TAG, "openCambioEdizione URL " + url);
        sendActionEvent(context, url, error);
    }

    static void openMemoryClean(Context context, String error) {
        // The template's __TESTATAFINEGIL__ is filled from the page_name resource, while getRoot
        // fills the same token in the root from testata_principale.
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_CANCELLAZIONE_AUTOMATICA).replace(REPLACE_TESTATAFINEGIL, context.getString(R.string.page_name));
        DSLog.d(TAG, "openMemoryClean URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * The map from getParamsTipoPagina is filled in place by getParamsPage and then sent;
     * getParamsPage does not check for null, and every caller here passes a map built by the
     * parameter builder.
     */
    private static void sendActionPage(Context context, String pageName, HashMap<String, String> additionalParams) {
        HashMap<String, String> sendData = getParamsPage(context, additionalParams);
        Webtrekk.trackPage(pageName, sendData);
        DSLog.d(TAG, sendData.toString());
    }

    /**
     * Each event gets a fresh parameter map. The package name is passed as the first tracking
     * argument, and the built template string as the action name.
     */
    private static void sendActionEvent(Context context, String actionName, String errore) {
        HashMap<String, String> sendData = getParamsEventi(context, errore);
        Webtrekk.trackAction(context.getPackageName(), actionName, sendData);
        DSLog.d(TAG, sendData.toString());
    }

    /**
     * Same event flow as openApp with the new-subscription template.
     */
    static void openSubscriptionNew(Context context, String error) {
        String url = getRoot(context) + jsonConfig.optString(WEBTREKK_SUBSCRIPTION_NEW);
        DSLog.d(TAG, "openSubscriptionNew URL " + url);
        sendActionEvent(context, url, error);
    }

    /**
     * Unpacks Timone and Page into strings, passing null for whichever object is missing. Example:
     * a timone with 48 pages yields npagine "48"; a null page leaves cp7 and cp43 out.
     */
    private static HashMap<String, String> getParamsTipoPagina(Context context, String tipoPagina, Timone timone, Page page, String searchString, String title) {
        return getParamsTipoPagina(context, tipoPagina, timone != null ? timone.getIssue() : null,
                timone != null ? String.valueOf(timone.getNpagine()) : null, page != null ? page.getPgnum() : null, searchString, title);
    }

    /**
     * Everything runs inside one try, so if a step throws, the keys put before it are still
     * returned and the page view is still sent with a partial map.
     */
    private static HashMap<String, String> getParamsTipoPagina(Context context, String tipoPagina, String issue, String npagine, String pgnum, String searchString, String title) {
        HashMap<String, String> sendData = new HashMap<>();

        try {
            // Put first so the page type is present even if a later step throws.
            sendData.put("cp1", tipoPagina);
            if (issue != null) {
                // cp12 and cp13 are both derived by StatsUtils from the raw issue string.
                sendData.put("cp12", StatsUtils.formatDate(issue));
                sendData.put("cp13", StatsUtils.getDateDifferenceDays(issue));
            }

            if (npagine != null) {
                // The same page count goes under two keys, as the page number does under cp7 and
                // cp43 below.
                sendData.put("cp6", npagine);
                sendData.put("cp44", npagine);
            }

            if (title != null)
                sendData.put("cp5", title);

            if (pgnum != null) {
                sendData.put("cp7", pgnum);
                sendData.put("cp43", pgnum);
            }

            if (OriginTrack != null && !OriginTrack.equals(""))
                sendData.put("cp22", OriginTrack);

            // Put even when Trackref is null; HashMap accepts null values.
            sendData.put("cp2", Trackref);
            // Day and week are lowercased before sending.
            sendData.put("cp18", StatsUtils.getDayOfTheWeek().toLowerCase());
            sendData.put("cp19", StatsUtils.getWeekOfTheYear().toLowerCase());
            sendData.put("cp34", "app");
            if (searchString != null)
                sendData.put("ls", searchString);

            // The edition code is read before the services check; it is slugged only for cg5's
            // {edizione}.
            String codiceEdizione = NewsstandContainer.getCurrentEditionCode(context);
            Services servizi = DSApplication.getInstance(context).getServices();
            // With no Services object the cg keys are omitted entirely rather than sent empty.
            if (servizi != null) {
                sendData.put("cg1", servizi.getService("webtrekk_cg1"));
                sendData.put("cg2", servizi.getService("webtrekk_cg2"));
                // cg3 uses a literal replace while cg4 and cg5 use regex replaceAll with escaped
                // braces; for plain resource text both replace every {nomeql}.
                sendData.put("cg3", servizi.getService("webtrekk_cg3").replace("{nomeql}", context.getString(R.string.testata_principale)));
                sendData.put("cg4", servizi.getService("webtrekk_cg4").replaceAll("\\{nomeql\\}", context.getString(R.string.testata_principale)));
                sendData.put("cg5", servizi.getService("webtrekk_cg5").replaceAll("\\{nomeql\\}", context.getString(R.string.testata_principale)).replaceAll("\\{edizione\\}", StatsWebtrekk.normalizeString(codiceEdizione)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendData;
    }

    /**
     * Adds four location fields from the StatsGPS singleton to the given map, creating a new map
     * when null is passed, and returns it.
     */
    private static HashMap<String, String> getGeoParams(Context context, HashMap<String, String> sendData) {

        StatsGPS location = StatsGPS.getInstance(context);
        if (sendData == null) {
            sendData = new HashMap<>();
        }
        sendData.put("cs11", location.getGeoNazione());
        sendData.put("cs12", location.getGeoRegione());
        sendData.put("cs13", location.getGeoProvincia());
        sendData.put("cs14", location.getGeoCitta());

        return sendData;
    }

    /**
     * Adds login, device and app-version fields to the page map. Example: no login response gives
     * cp10, cp45, cp47 and cp48 all "n/d"; a response without a profile gives cp10 "non loggato"
     * and cp45 "stato-off".
     */
    private static HashMap<String, String> getParamsPage(Context context, HashMap<String, String> sendData) {

        String userData = null, serviceType = null, profileUserType = null,
                subscriptionState = "n/d", promoId = "n/d", productId = "n/d";
        String hashId;

        DSApplication mApp = DSApplication.getInstance(context);

        LoginResponse loginResponse = mApp.getLoginResponse();
        // With a login response, getPromoId and getProductId must be non-null, since equals is
        // called on them directly.
        if (loginResponse != null) {
            serviceType = loginResponse.getServiceType();
            LoginResponse.Profile profile = loginResponse.getProfile();
            subscriptionState = "stato-off";
            if (profile != null) {
                userData = "loggato";
                // cp45 is "stato-on" only for a response with a profile whose isAuth is true.
                subscriptionState = loginResponse.isAuth() ? "stato-on" : "stato-off";
                profileUserType = profile.getUserType();
                hashId = profile.getHashId();
            }
            else {
                userData = "non loggato";
                hashId = null;
            }
            // An empty promo or product ID is sent as "no-promo" or "no-product" instead of "".
            promoId = loginResponse.getPromoId().equals("") ? "no-promo" : loginResponse.getPromoId();
            productId = loginResponse.getProductId().equals("") ? "no-product" : loginResponse.getProductId();
        }
        else {
            userData = "n/d";
            hashId = null;
        }

        // cp11 is the constant "premium" for every page view.
        sendData.put("cp10", userData);
        sendData.put("cp11", "premium");
        sendData.put("cp45", subscriptionState);
        if (serviceType != null)
            sendData.put("cp46", serviceType);
        sendData.put("cp47", promoId);
        sendData.put("cp48", productId);
        if (profileUserType != null)
            sendData.put("cp49", profileUserType);
        // The cd key is sent only for a logged-in profile that has a hash ID.
        if (hashId != null) {
            sendData.put("cd", hashId);
        }

        // cs16 is the MD5 of the device ID, a space and the device model, so the raw ID itself is
        // not sent.
        sendData.put("cs16", Utility.MD5(UUIDHandler.getDeviceId(context) + " " + Build.MODEL));
        sendData.put("cs9", StatsUtils.getCurrentOperatorMobile(context));
        sendData.put("cp41", Utility.getConnectionType(context));
        sendData.put("cp42", StatsUtils.getOrientation(context));

        // If the package lookup fails, cs3 and cs4 are omitted and the rest of the map is still
        // sent.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sendData.put("cs3", packageInfo.versionName);
            sendData.put("cs4", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The device name is lowercased here but not in getParamsEventi.
        sendData.put("cs7", StatsUtils.getDeviceName().toLowerCase());
        sendData.put("cs8", Build.VERSION.RELEASE);
        sendData.put("cp54", context.getPackageName());

        return sendData;
    }

    /**
     * Event parameters are a subset of page parameters, mostly under ck keys instead of cp keys,
     * and carry no login hash, version or page-type data.
     */
    private static HashMap<String, String> getParamsEventi(Context context, String errFlag) {
        HashMap<String, String> sendData = new HashMap<>();
        String userData = null;

        sendData.put("cs7", StatsUtils.getDeviceName());
        sendData.put("cs8", Build.VERSION.RELEASE);
        sendData.put("cs9", StatsUtils.getCurrentOperatorMobile(context));
        sendData.put("ck11", Utility.getConnectionType(context));
        sendData.put("ck12", StatsUtils.getOrientation(context));

        DSApplication ap = DSApplication.getInstance(context);

        LoginResponse loginResponse = ap.getLoginResponse();
        // Three states: "loggato_abbonato" when a profile exists and isAuth is true,
        // "loggato_nonabbonato" when a profile exists without auth, and "nonloggato_nonabbonato"
        // otherwise, including when no response exists.
        if (loginResponse != null && loginResponse.getProfile() != null) {
            userData = loginResponse.isAuth() ? "loggato_abbonato" : "loggato_nonabbonato";
        }
        else {
            userData = "nonloggato_nonabbonato";
        }
        sendData.put("ck10", userData);

        // A null or empty error leaves ck7 out, so events without an error carry no ck7 key.
        if (errFlag != null && !errFlag.equals("")) {
            sendData.put("ck7", errFlag);
        }

        return sendData;
    }

    //endregion

    //region normalization

    // Builds a lowercase ASCII slug: spaces and apostrophes become dashes, accents are stripped
    private final static String normalizeString(String body) {
        // HTML is parsed to text first, then dashes replace spaces and apostrophes, then mapped
        // letters are swapped by removeAccents, and only then does any remaining non-ASCII
        // character become a dash. Example: "L'Arena di Città" gives "L-Arena-di-Citta", then
        // "l-arena-di-citta". A letter missing from the map, such as ß, becomes "-". Null input
        // returns null.
        if (body != null)
            return Normalizer.normalize(removeAccents(Jsoup.parse(body).text().replaceAll(" ", "-").replaceAll("'", "-").replaceAll("\u2019", "-")).replaceAll("[^\\x00-\\x7F]", "-"), Normalizer.Form.NFD).toLowerCase();
        return null;
    }

    /**
     * Replaces each character found in MAP_NORM with its plain letter, keeping the length
     * unchanged; null input returns "". Example: "Perché" becomes "Perche".
     */
    public static String removeAccents(final String text) {

        // Built on the first call and rebuilt whenever the map is found empty.
        if (MAP_NORM == null || MAP_NORM.size() == 0) {
            MAP_NORM = new HashMap<>();

            MAP_NORM.put('\u00C0', 'A');
            MAP_NORM.put('\u00C1', 'A');
            MAP_NORM.put('\u00C2', 'A');
            MAP_NORM.put('\u00C3', 'A');
            MAP_NORM.put('\u00C4', 'A');
            MAP_NORM.put('\u00C8', 'E');
            MAP_NORM.put('\u00C9', 'E');
            MAP_NORM.put('\u00CA', 'E');
            MAP_NORM.put('\u00CB', 'E');
            MAP_NORM.put('\u00CD', 'I');
            MAP_NORM.put('\u00CC', 'I');
            MAP_NORM.put('\u00CE', 'I');
            MAP_NORM.put('\u00CF', 'I');
            MAP_NORM.put('\u00D9', 'U');
            MAP_NORM.put('\u00DA', 'U');
            MAP_NORM.put('\u00DB', 'U');
            MAP_NORM.put('\u00DC', 'U');
            MAP_NORM.put('\u00D2', 'O');
            MAP_NORM.put('\u00D3', 'O');
            MAP_NORM.put('\u00D4', 'O');
            MAP_NORM.put('\u00D5', 'O');
            MAP_NORM.put('\u00D6', 'O');
            MAP_NORM.put('\u00D1', 'N');
            MAP_NORM.put('\u00C7', 'C');

            // Ordinal indicators, the section sign and superscript digits are mapped as well, so
            // they survive the non-ASCII dash step in normalizeString.
            MAP_NORM.put('\u00AA', 'A');
            MAP_NORM.put('\u00BA', 'O');
            MAP_NORM.put('\u00A7', 'S');
            MAP_NORM.put('\u00B3', '3');
            MAP_NORM.put('\u00B2', '2');
            MAP_NORM.put('\u00B9', '1');

            MAP_NORM.put('\u00E0', 'a');
            MAP_NORM.put('\u00E1', 'a');
            MAP_NORM.put('\u00E2', 'a');
            MAP_NORM.put('\u00E3', 'a');
            MAP_NORM.put('\u00E4', 'a');
            MAP_NORM.put('\u00E8', 'e');
            MAP_NORM.put('\u00E9', 'e');
            MAP_NORM.put('\u00EA', 'e');
            MAP_NORM.put('\u00EB', 'e');
            MAP_NORM.put('\u00ED', 'i');
            MAP_NORM.put('\u00EC', 'i');
            MAP_NORM.put('\u00EE', 'i');
            MAP_NORM.put('\u00EF', 'i');
            MAP_NORM.put('\u00F9', 'u');
            MAP_NORM.put('\u00FA', 'u');
            MAP_NORM.put('\u00FB', 'u');
            MAP_NORM.put('\u00FC', 'u');
            MAP_NORM.put('\u00F2', 'o');
            MAP_NORM.put('\u00F3', 'o');
            MAP_NORM.put('\u00F4', 'o');
            MAP_NORM.put('\u00F5', 'o');
            MAP_NORM.put('\u00F6', 'o');
            MAP_NORM.put('\u00F1', 'n');
            MAP_NORM.put('\u00E7', 'c');
        }

        if (text == null)
            return "";

        // The builder starts as a copy of text and only setCharAt is used, so indexes from text
        // stay valid for modText.
        StringBuilder modText = new StringBuilder(text);

        for (int i = 0; i < text.length(); i++) {
            Character c = MAP_NORM.get(modText.charAt(i));
            if (c != null)
                modText.setCharAt(i, c);
        }

        return modText.toString();
    }

    //endregion
}
