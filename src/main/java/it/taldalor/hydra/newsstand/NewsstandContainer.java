/*
 * Parses the newsstand list from a JSON response and remembers the user's chosen edition.
 * parseJson appends each entry of the "newsstand" array as a Newsstand. The chosen edition code
 * and a "chosen" flag are kept in the SharedPreferences file named after the app's package.
 * getCurrentEdition matches the stored code against the editions of the first newsstand only.
 */
package it.taldalor.hydra.newsstand;

import android.content.Context;
import android.content.SharedPreferences;

import it.taldalor.downloader.call.IParsable;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsstandContainer implements IParsable<NewsstandContainer> {


    private LinkedList<Newsstand> newsstands = new LinkedList<>();
    /**
     * These are preference keys inside the SharedPreferences file named after the package name,
     * which is shared with anything else that opens that file.
     */
    private static final String SHARED_EDITION = "SHARED_EDITION";
    private static final String SHARED_SAVED_EDITION = "SHARED_SAVED_EDITION";

    @Override
    public NewsstandContainer parseJson(String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        JSONArray newsstands = j.getJSONArray("newsstand");
        for (int i = 0; i < newsstands.length(); i++) {
            JSONObject newsstand = newsstands.getJSONObject(i);
            this.newsstands.add(Newsstand.parse(newsstand));
        }
        return this;
    }

    public LinkedList<Newsstand> getNewsstands() {
        return newsstands;
    }

    public static String getCurrentEditionCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns null until saveCurrentEdition has stored a code.
        return prefs.getString(SHARED_EDITION, null);
    }

    public static boolean isChoosen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false until setChoosen has run.
        return prefs.getBoolean(SHARED_SAVED_EDITION, false);
    }

    /**
     * Only the first newsstand's editions are searched. With no stored code, the first edition is
     * returned. With a stored code such as "B" and editions A and B, the result is B. A code that
     * matches nothing, or an empty list, gives null.
     */
    public Edition getCurrentEdition(Context context) {
        String code = getCurrentEditionCode(context);
        if (newsstands != null && !newsstands.isEmpty()) {
            for (Edition edition : newsstands.getFirst().getEditions()) {
                if (edition.getEdition().equals(code) || code == null) return edition;
            }
        }
        return null;

    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getCurrentEditionCode sees the new code right away.
     */
    public void saveCurrentEdition(Context context, String edition) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString(SHARED_EDITION, edition).apply();
    }


    /**
     * This only ever sets the flag to true. Nothing in this class sets it back to false.
     */
    public static void setChoosen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SHARED_SAVED_EDITION, true).apply();
    }
}
