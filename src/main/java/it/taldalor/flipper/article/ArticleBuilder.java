package it.taldalor.flipper.article;

import android.content.Context;

import it.taldalor.gele.EdicolaGuidHandler;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleBuilder {

    private static final String TAG = "ArticleBuilder";

    public static void saveFavorite(final Context context, final Favorite favorite) {
        final ConfigurationDB con = ConfigurationDB.getInstance(context);

        // Branches on the archive flag: an article not yet archived is counted in Stats and
        // inserted, and an archived one is deleted.
        if (!favorite.isInArchive()) {
            Stats.saveFavorite(context);

            // Inserisco
            con.insertFavorite(favorite);
        } else {
            // Rimuovo
            con.deleteFavorite(favorite);
        }
    }

    public static String getLoadArticle(final Favorite favorite, final int fontSize) {
        // Load di un articolo
        final String urlLoad = "javascript:dsh.setArticolo(" + ArticleBuilder.createArticleObject(favorite).toString() + ", '', "
                + fontSize + ");";

        DSLog.d(TAG, "getLoadArticle " + urlLoad);

        return urlLoad;
    }

    public static String getChangeFontSize(final int fontSize) {
        // Imposto la size del font correntemente
        final String urlChangeFontSize = "javascript:dsh.changeFontSize(" + fontSize + ");";

        DSLog.d(TAG, "getChangeFontSize " + urlChangeFontSize);

        return urlChangeFontSize;
    }

    public static String setFavorite(final Favorite favorite) {
        // Imposto di aggiungere il button nei preferiti
        final String urlAddFavorite = "javascript:dsh.setFavourite(" + favorite.isInArchive() + ");";

        DSLog.d(TAG, "setFavorite " + urlAddFavorite);

        return urlAddFavorite;
    }

    public static String setSettings(final boolean active) {
        // Imposta il fatto che è in modalità impostazioni o no
        final String urlLoadSettings = "javascript:dsh.setSettings(" + active + ");";

        DSLog.d(TAG, "setSpeaking" + urlLoadSettings);

        return urlLoadSettings;
    }

    public static String setSpeaking(final boolean speaking) {
        // Imposto se si è in play o pause il text speach
        final String urlSpeaking = "javascript:dsh.setAudio(" + speaking + ");";

        DSLog.d(TAG, "setSpeaking" + urlSpeaking);

        return urlSpeaking;
    }

    public static String getUrlArticle(final Context context) {
        // Costruisco l'url dell'articolo
        final String url = "file://" + EdicolaGuidHandler.getFolderEdicola(context) + "/articolo.html" + ArticleBuilder.getUrlArticoloHtml(context, false, false);

        DSLog.d(TAG, "getUrlArticle " + url);

        return url;
    }

    public static String getUrlFavorite(final Context context) {
        // Costruisco l'url dei preferiti
        final String url = "file://" + EdicolaGuidHandler.getFolderEdicola(context) + "/preferiti.html" + ArticleBuilder.getUrlArticoloHtml(context, false, false);

        DSLog.d(TAG, "getUrlArticle " + url);

        return url;
    }

    private static String getUrlArticoloHtml(final Context context, final boolean test, final boolean dtm) {
        String url = "?appname={appname}&appversion={appversion}&guiversion={guiversion}&deviceid={deviceid}&env={env}&oas_cliente_sync={oas_cliente_sync}&debug={debug}";

        // Sostituisco
        url = url.replace("{appname}", context.getPackageName());
        url = url.replace("{appversion}", Utility.getAppVersion(context));
        url = url.replace("{guiversion}", EdicolaGuidHandler.getCurrentGuiVersion(context));
        url = url.replace("{deviceid}", UUIDHandler.getUUID(context));

        // Both callers here pass false for test and dtm, so env resolves to prod and debug to an
        // empty value.
        if (test) {
            url = url.replace("{env}", "test");
        } else {
            url = url.replace("{env}", "prod");
        }

        // oas_cliente_sync is always sent empty.
        url = url.replace("{oas_cliente_sync}", "");

        if (dtm) {
            url = url.replace("{debug}", "1");
        } else {
            url = url.replace("{debug}", "");
        }

        DSLog.d(TAG, "getUrlArticoloHtml " + url);

        return url;
    }

    /**
     * Crea un JSONObject con i campi dell'articolo.
     */
    public static JSONObject createArticleObject(final Favorite favorite) {
        // org.json removes a key when it is put with a null value, so absent fields are missing
        // from the object rather than set to null. Any JSONException is only printed, and the
        // partly filled object is still returned.
        final JSONObject article = new JSONObject();
        try {
            article.put("subhead", favorite.getSubhead());
            article.put("subheading", favorite.getSubheading());
            article.put("headline", favorite.getHeadline());
            article.put("section", favorite.getSection());
            article.put("signature", favorite.getSignature());
            article.put("text", favorite.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return article;
    }

    public static String hideFavouriteButton() {
        final String url = "javascript:dsh.hideFavouriteButton();";

        DSLog.d(TAG, "hideFavouriteButton " + url);

        return url;
    }

    public static String showTrashButton() {
        final String url = "javascript:dsh.showTrashButton();";

        DSLog.d(TAG, "showTrashButton " + url);

        return url;
    }

    public static String setFullScreen(final boolean fullScreen) {
        final String url = "javascript:dsh.setFullscreen(" + fullScreen + ");";

        DSLog.d(TAG, "setFullscreen " + url);

        return url;
    }

    public static String setEmail(final boolean email) {
        final String url = "javascript:dsh.setMail(" + email + ");";

        DSLog.d(TAG, "setMail " + url);

        return url;
    }

    public static String setTrash(final boolean trash) {
        final String url = "javascript:dsh.setTrash(" + trash + ");";

        DSLog.d(TAG, "setTrash " + url);

        return url;
    }

}
