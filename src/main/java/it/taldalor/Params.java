/*
 * Holds fixed endpoint URLs and secret strings. getUrlHydra uses the test API when TestUtils
 * reports that a file named after the app name exists, and production otherwise.
 */
package it.taldalor;

import android.content.Context;

import it.taldalor.utility.TestUtils;

public class Params {

    public static final String URL_DEPLOY = "https://download.publisher.example/app/";

    private static final String URL_HYDRA = "https://papers.publisher.example/edicola/hydra/api.php";
    private static final String URL_HYDRA_TEST = "https://test.papers.publisher.example/edicola/hydra/api.php";

    public static final String SECRET_PDF = "PDF_SECRET_PLACEHOLDER";
    public static final String SSO_SECRET = "SSO_SECRET_PLACEHOLDER";

    public static String getUrlHydra(Context context) {
        return TestUtils.fileExists(context.getString(R.string.app_name)) ? URL_HYDRA_TEST : URL_HYDRA;
    }

    public static String getUserAgent() {
        // Returns the JVM "http.agent" system property, which can be null if it is unset.
        return System.getProperty("http.agent");
    }

}
