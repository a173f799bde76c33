/*
 * Loads a statistics configuration as JSON and publishes it in two static fields shared by the
 * whole process. parseConfig picks the source by connectivity: online it fetches a URL built from
 * the testata_principale string resource, offline it reads the bundled webtrekk.json asset. Each
 * success stores the same object both as a Gson-built map and as the raw JSONObject, while a
 * failure leaves both fields as they were, which is null before the first success.
 */
package it.taldalor.gele.stats;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.taldalor.R;
import it.taldalor.network.CheckNetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class EConfig {

    public static final String STATS_CONFIG_URL = "https://stats-config.example/edicola/hydra/webtrekk/%s/webtrekk.json";
    public static Map<String, String> valConfig = null;
    public static JSONObject jsonConfig  = null;

    public static void parseConfig(Context context){
        // The online branch blocks on HTTP I/O on the calling thread, and it does not fall back to
        // the asset when the download gives null.
        if (CheckNetworkConnection.isConnected(context)) {

            JSONObject jsonObject = getJSONObjectFromUrl(String.format(
                    STATS_CONFIG_URL,
                    context.getString(R.string.testata_principale)), context);

            if (jsonObject != null) {
                valConfig = new Gson().fromJson(jsonObject.toString(), new TypeToken<HashMap<String, Object>>() {
                }.getType());
                jsonConfig = jsonObject;
            }
        } else {
            // offline: use the bundled configuration
            try {
                JSONObject jsonObject = new JSONObject(loadJSONFileFromAsset(context, "webtrekk.json"));
                valConfig = new Gson().fromJson(jsonObject.toString(), new TypeToken<HashMap<String, Object>>() {
                }.getType());
                jsonConfig = jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    public static JSONObject getJSONObjectFromUrl(String strURL, Context context) {

        // Only spaces are encoded, each as %20, so a resource value like a b becomes a%20b; other
        // characters go into the URL as given.
        String url = strURL.replaceAll(" ","%20");
        URL obj;
        JSONObject response = null;

        try {
            obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.connect();

            // Any status below 400, redirects included, counts as success; an error status, an
            // IOException or content that does not parse all give null.
            if (connection.getResponseCode() < 400) {
                String content = getMessageContent(connection);
                response = new JSONObject(content);
            } else {
                Log.e(context.getClass().getSimpleName(), "Failed to download json response");
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Reads the body and disconnects. When getInputStream fails, the error stream, if any, is
     * logged before the same exception is rethrown, so the caller still sees the failure.
     */
    private static String getMessageContent(HttpURLConnection connection) throws IOException {
        try {
            String textContent = readInputStream(connection.getInputStream());
            connection.disconnect();
            return textContent;
        } catch (IOException e) {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                String errorDescription = readInputStream(errorStream);
                Log.i("ERROR", errorDescription);
            }
            connection.disconnect();
            throw e;
        }
    }

    private static String readInputStream(InputStream inputStream) throws IOException {
        Scanner s = new Scanner(inputStream);
        // The \\A delimiter matches only at the start of input, so next returns the whole stream
        // as one token; an empty stream has no token and raises IOException.
        s.useDelimiter("\\A");
        if (s.hasNext()) {
            return s.next();
        } else {
            throw new IOException("Wrong message content");
        }
    }


    /**
     * Reads the asset into a buffer sized by available and decodes it as UTF-8; returns null when
     * the asset cannot be opened or read.
     */
    public static String loadJSONFileFromAsset(Context context, String file) {
        String json = null;
        try {
            InputStream inputStream = context.getAssets().open(file);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, Charset.forName("UTF-8"));

        } catch (IOException e) {
            e.printStackTrace();

            return null;

        }
        return json;
    }

}
