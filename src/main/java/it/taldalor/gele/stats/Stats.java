/*
 * Sends the app's statistics events to StatsWebtrekk and, for app open, resume, articles,
 * galleries and videos, also to StatsKrux. applicationStart has to run first: only its thread sets
 * configLoaded and advertisingId. Every Webtrekk call checks configLoaded, while the StatsKrux
 * calls run whether or not the configuration loaded. The fields are static and volatile because
 * the start thread writes them and the screens' threads read them.
 */
package it.taldalor.gele.stats;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import it.taldalor.R;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.utility.DSLog;

import java.io.IOException;

/**
 * The one entry point the screens call for statistics. Each event goes to the StatsWebtrekk,
 * StatsKrux method of the same meaning. Webtrekk needs its configuration (EConfig), which
 * applicationStart loads on a background thread: until it is loaded, Webtrekk events are dropped.
 */
public class Stats {

    private static final String TAG = "Stats";

    /**
     * Becomes true only when StatsWebtrekk.init returned without throwing and EConfig.jsonConfig
     * is set. Nothing here sets it back to false.
     */
    private static volatile boolean configLoaded = false;
    private static volatile String advertisingId;

    public static void applicationStart(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Google Play services must not be asked on the main thread.
                try {
                    // Read before anything else on this thread, so the StatsKrux app-open event
                    // sent at the end can already see the id. A failure only leaves it null.
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException e) {
                    DSLog.e(TAG, "No advertising id: " + e);
                }
                // Any exception from the setup is caught, so configLoaded stays false and the
                // thread still goes on to the Krux event.
                try {
                    StatsWebtrekk.init(context);
                    configLoaded = EConfig.jsonConfig != null;
                } catch (Exception e) {
                    DSLog.e(TAG, "Stats config not loaded: " + e);
                }
                if (configLoaded) {
                    // Sent only after the configuration is loaded, which may come some time after
                    // the app's first screens have already reported events that were dropped.
                    StatsWebtrekk.openApp(context, null);
                }
                // Sent even when the advertising id or the configuration is missing.
                StatsKrux.trackEventAppOpen(context, false, false);
            }
        }).start();
    }

    /**
     * The advertising id read at the start; null while unknown or where Google Play services are
     * absent: StatsKrux then sends no hashed_id.
     */
    public static String getIdentifierForAdvertising() {
        return advertisingId;
    }

    /**
     * Supplements (any newspaper but the app's main one) have their own Webtrekk names.
     */
    private static boolean isNazionale(Context context, String newspaper) {
        // Comparing from the resource side means a null newspaper gives false, so it is reported
        // as a supplement rather than throwing.
        return context.getString(R.string.testata_principale).equals(newspaper);
    }

    public static void resumeApp(Activity activity) {
        if (configLoaded) {
            StatsWebtrekk.openResumeApplicazione(activity, null);
        }
        // Same Krux event as at start, with the last flag true to mark a resume instead of a first
        // open.
        StatsKrux.trackEventAppOpen(activity, false, true);
    }

    public static void backgroundApp(Activity activity) {
        if (configLoaded) {
            StatsWebtrekk.openBackgroundApplicazione(activity, null);
        }
    }

    public static void openEdicola(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openEdicola(context, false);
        }
    }

    /**
     * timone and page are read for Krux even when Webtrekk is skipped, so both must be non-null.
     */
    public static void openArticle(Context context, Timone timone, Page page, String title, String search_string, boolean isPush) {
        if (configLoaded) {
            if (isNazionale(context, timone.getNewspaper())) {
                StatsWebtrekk.openArticoloNazionale(context, timone, page, title, search_string, isPush);
            } else {
                StatsWebtrekk.openArticoloAllegato(context, timone, page, title, search_string, isPush);
            }
        }
        // Krux gets page number and section for every article, main newspaper or supplement alike.
        StatsKrux.trackPageChange(context, timone.getNewspaper(), timone.getEdition(), timone.getIssue(), StatsKruxPageType.ARTICLE, page.getPgnum(), page.getSectionDescription());
    }

    /**
     * A page of the reader shown.
     */
    public static void openPage(Context context, Timone timone, Page page) {
        // Only Webtrekk hears of page views; Krux is told of articles, galleries and videos only.
        if (configLoaded) {
            if (isNazionale(context, timone.getNewspaper())) {
                StatsWebtrekk.openNazionale(context, timone, page);
            } else {
                StatsWebtrekk.openAllegato(context, timone, page);
            }
        }
    }

    public static void openThumbnail(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openThumbnail(context, null);
        }
    }

    public static void openBookmark(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openBookmark(context, null);
        }
    }

    public static void openPaywall(Context context, String newspaper) {
        if (configLoaded) {
            StatsWebtrekk.openAperturaPaywall(context, newspaper, null);
        }
    }

    /**
     * isArchive: the downloaded issues (archivio), else the back issues (arretrati).
     */
    public static void openArchive(Context context, boolean isArchive) {
        if (configLoaded) {
            if (isArchive) {
                StatsWebtrekk.openArchivio(context);
            } else {
                StatsWebtrekk.openArretrati(context);
            }
        }
    }

    public static void openSearch(Context context, Timone timone, Page page, String query) {
        if (configLoaded) {
            StatsWebtrekk.openRicerca(context, timone, page, query);
        }
    }

    public static void openLink(Context context, Timone timone, Page page, String url) {
        if (configLoaded) {
            StatsWebtrekk.openLink(context, url);
        }
    }

    /**
     * page is null when the enrichment's page could not be read: Krux, which needs it, is skipped.
     */
    public static void openGallery(Context context, Timone timone, Page page, String url) {
        if (configLoaded) {
            StatsWebtrekk.openFoto(context, url);
        }
        // A missing page only skips Krux, but timone is still used as soon as Krux runs.
        if (page != null) {
            StatsKrux.trackPageChange(context, timone.getNewspaper(), timone.getEdition(), timone.getIssue(), StatsKruxPageType.PHOTOGALLERY, page.getPgnum(), page.getSectionDescription());
        }
    }

    public static void openVideo(Context context, Timone timone, Page page, String url) {
        if (configLoaded) {
            StatsWebtrekk.openVideo(context, url);
        }
        // Same null rule as openGallery.
        if (page != null) {
            StatsKrux.trackPageChange(context, timone.getNewspaper(), timone.getEdition(), timone.getIssue(), StatsKruxPageType.VIDEO, page.getPgnum(), page.getSectionDescription());
        }
    }

    public static void openZoom(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openZoomPagina(context, null);
        }
    }

    /**
     * Unlike the other reading events, this one takes its identifiers as strings, and Krux is not
     * called.
     */
    public static void openFavorite(Context context, String newspaper, String edition, String issue, String page, String title) {
        if (configLoaded) {
            if (isNazionale(context, newspaper)) {
                StatsWebtrekk.openFavoriteNazionale(context, newspaper, edition, issue, page, title, null);
            } else {
                StatsWebtrekk.openFavoriteAllegato(context, newspaper, edition, issue, page, title, null);
            }
        }
    }

    public static void saveFavorite(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openSalvataggioPreferito(context, null);
        }
    }

    public static void openShareEmail(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openShareMail(context, null);
        }
    }

    public static void openTextToSpeech(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openTextToSpeech(context, null);
        }
    }

    public static void openProfile(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openProfilo(context);
        }
    }

    public static void openFavorites(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openPreferiti(context);
        }
    }

    public static void openGestioneMemoria(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openGestioneMemoria(context);
        }
    }

    public static void openClearMemory(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openMemoryClean(context, null);
        }
    }

    public static void openSelezioneEdizione(Context context, String edition) {
        if (configLoaded) {
            StatsWebtrekk.openPrimoCambioEdizione(context, edition, null);
        }
    }

    public static void openCambioEdizione(Context context, String edition) {
        if (configLoaded) {
            StatsWebtrekk.openCambioEdizione(context, edition, null);
        }
    }

    /**
     * The main newspaper's event takes only the edition, while a supplement's also takes the
     * newspaper name.
     */
    public static void openDownloadCompleted(Context context, String newspaper, String edition) {
        if (configLoaded) {
            if (isNazionale(context, newspaper)) {
                StatsWebtrekk.openDownloadQuotidiano(context, edition, null);
            } else {
                StatsWebtrekk.openDownloadAllegato(context, newspaper, edition, null);
            }
        }
    }

    public static void openSubscriptionNew(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openSubscriptionNew(context, null);
        }
    }

    public static void openBannerComunicazione(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openBannerComunicazione(context, null);
        }
    }

    public static void openBannerEditoriale(Context context) {
        if (configLoaded) {
            StatsWebtrekk.openBannerEditoriale(context, null);
        }
    }
}
