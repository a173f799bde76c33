/*
 * Synchronous HTTP helpers built on OkHttp. Every request gets a client from getClient(), which
 * builds it from one shared static builder and, on older Android releases, forces TLS 1.2 first.
 * GET and POST calls both go through the three-argument post, which returns the response body as a
 * string, or an empty string when anything throws. File downloads stream into a temporary file and
 * rename it to the target path, reporting progress to an optional listener. All calls block, so
 * callers must run them off the main thread.
 */
package it.taldalor.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import it.taldalor.Params;
import it.taldalor.utility.DSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONObject;

public class NetworkUtility {
    private static final String TAG = "NetworkUtility";
    /**
     * Content type used for JSONObject bodies in post.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every getClient call and created lazily on the first call; settings applied to it
     * carry over to all later clients.
     */
    private static OkHttpClient.Builder clientBuilder;
    private static final int TIMEOUT_CONNECTION = 30000;

    /**
     * Returns a new client on each call, built from the shared builder after the TLS settings are
     * applied again.
     */
    public static OkHttpClient getClient() {
        if (clientBuilder == null) {
            clientBuilder = new OkHttpClient.Builder();
        }
        clientBuilder = enableTls12OnPreLollipop(clientBuilder);
        return clientBuilder.build();
    }


    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // JELLY_BEAN is API 16 and LOLLIPOP_MR1 is API 22, so only API 16 to 21 get the TLS 1.2
        // setup; on other releases the builder is returned untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Requires the platform default to be exactly one X509TrustManager, since OkHttp
                // needs that manager next to the socket factory.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{trustManager}, null);
                // The socket factory from a TLSv1.2 context is wrapped in Tls12SocketFactory and
                // paired with the same trust manager.
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // Specs are listed in order of preference: TLS 1.2 with modern ciphers first, then
                // the compatible TLS set, then cleartext so plain http URLs still work.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // Any failure is only logged. The builder is still returned with whatever was set
                // before the exception.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }
        return client;
    }

    public static String post(String url) {
        // Sends a POST with an empty body.
        return post(url, null, false);
    }

    public static String get(String url) {

        return get(url, null);
    }

    public static String get(String url, HashMap<String, String> queryParameter) {

        if (queryParameter != null) {

            if (!url.contains("?")) {
                url += "?";
            }

            for (String key : queryParameter.keySet()) {
                String value = queryParameter.get(key);
                try {
                    // separate consecutive query parameters
                    if (!url.endsWith("?") && !url.endsWith("&")) {
                        url += "&";
                    }
                    url += "" + key + "=" + URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }

        // GET requests also go through post, with isGet set to true.
        return post(url, null, true);
    }

    public static String post(String url, HashMap<String, String> queryParameter) {
        return post(url, queryParameter, false);
    }

    public static String post(String url, JSONObject body) {
        return post(url, body, false);
    }

    /**
     * Sends a GET when isGet is true; otherwise it builds the POST body from the body's type. A
     * HashMap becomes a multipart form, a JSONObject is sent as JSON, and null sends an empty
     * body.
     */
    public static String post(String url, Object body, boolean isGet) {
        // Stays empty on any exception, including a malformed URL or a failed call, so callers
        // cannot tell an error from an empty reply.
        String result = "";

        try {
            URL u = new URL(url);
            Request request = null;
            if (!isGet) {
                if (body instanceof HashMap) {
                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    HashMap<String, String> data = (HashMap<String, String>) body;
                    for (String key : data.keySet()) {
                        // Entries with null values are left out of the form.
                        if(data.get(key)!=null) {
                            builder.addFormDataPart(key, data.get(key));
                        }
                    }
                    RequestBody requestBody = builder.build();
                    request = new Request.Builder().url(u).post(requestBody).build();
                } else if (body instanceof JSONObject) {
                    RequestBody reqBody = RequestBody.create(JSON, body.toString());
                    request = new Request.Builder().url(u).post(reqBody).build();

                } else if (body == null) {
                    request = new Request.Builder().url(u).post(RequestBody.create(null, new byte[0])).build();
                }
            } else {
                request = new Request.Builder().url(u).get().build();
            }



            Response response = getClient().newCall(request).execute();
            // The body is returned for any HTTP status; the status code is not checked.
            result = response.body().string();
        } catch (Exception ex) {
            // The log line includes the URL and the body's toString.
            DSLog.e(TAG, "Errore durante la chiamata " + url + " params: [" + (body != null ? body.toString() : "") + "]");

        }

        return result;
    }

    public static boolean downloadFile(String tmpFile, final String urlFile, final String pathFile) throws IOException {
        return downloadFile(tmpFile, urlFile, pathFile, null, false);
    }

    public static boolean downloadFile(String tmpFile, final String urlFile, final String pathFile, boolean overwrite) throws IOException {
        return downloadFile(tmpFile, urlFile, pathFile, null, overwrite);
    }

    public static boolean downloadFile(Context context, final String urlFile, final String pathFile, boolean overwrite) throws IOException {
        // Context overloads download through a fresh temp file under the app's files directory.
        return downloadFile(getTempFile(context), urlFile, pathFile, null, overwrite);
    }

    public static boolean downloadFile(Context context, final String urlFile, final String pathFile, DownloadListener downloadListener, boolean overwrite) throws IOException {
        return downloadFile(getTempFile(context), urlFile, pathFile, downloadListener, overwrite);
    }

    public static String getPathFolderTemp(Context context) {
        // Builds "<filesDir>/temp/" and creates it, with any missing parents, on first use. The
        // trailing slash lets getTempFile append a name directly.
        String path = context.getFilesDir() + "/temp/";
        File fileDownload = new File(path);
        if (!fileDownload.exists()) {

            fileDownload.mkdirs();
        }
        return path;
    }

    public static String getTempFile(Context context) {
        // The name is the current time in milliseconds plus "_temp", so two calls within the same
        // millisecond return the same path.
        return getPathFolderTemp(context) + System.currentTimeMillis() + "_temp";
    }

    /**
     * Ritorna la dimensione del file dell' url -1 se non riesce ad ottenerlo.
     *
     * @param urlFile url del file.
     */
    public static long getFileSize(String urlFile) {

        try {
            URL url = new URL(urlFile);
            URLConnection urlConnection = url.openConnection();
            // Sends the User-Agent from Params before connecting.
            urlConnection.setRequestProperty("User-Agent", Params.getUserAgent());
            urlConnection.connect();

            // Only the content-length header is used; without one the method falls through to -1.
            String contentLength = urlConnection.getHeaderField("content-length");
            if (contentLength != null)
                return Long.parseLong(contentLength);
        } catch (IOException e) {
            DSLog.e(TAG, "getFileSize Error");
        }
        return -1;
    }

    /**
     * @params overwrite sovrascrive il file esistente
     */
    private static boolean downloadFile(String tmpFile, final String fileUrl, final String pathFile, DownloadListener downloadListener, boolean overwrite) throws IOException {
        //TODO verificare che sia scaricato correttamente
        if (downloadListener != null) {
            // Reports 0 of 1 before any work, so a listener sees the start even when the file is
            // already present.
            downloadListener.update(0, 1);
        }

        File file = new File(pathFile);
        // An existing target with overwrite false counts as done: the listener gets 1 of 1 and no
        // request is made.
        if (file.exists() && !overwrite) {
            if (downloadListener != null) {
                downloadListener.update(1, 1);
            }
            return true;
        }
        try {
            Request request = new Request.Builder().url(fileUrl).build();
            Response response = getClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            // contentLength() is -1 when the server does not send a length; that value is passed
            // to the listener unchanged.
            long fileSize = responseBody.contentLength();
            InputStream is;
            OutputStream os;

            is = responseBody.byteStream();
            // Writes to the temp path first; pathFile is only touched by the rename after the
            // whole stream has been written.
            os = new FileOutputStream(tmpFile);

            // Reads in 1 KiB chunks.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                total += count;
                os.write(data, 0, count);
                if (downloadListener != null) {
                    // Reports the running byte total after each chunk, for example 1024, then
                    // 2048, and so on, ending with the full size.
                    downloadListener.update((int) total, fileSize);
                }
            }

            os.flush();
            os.close();
            is.close();


            File tmp = new File(tmpFile);
            // The rename's result becomes the method's result, so a failed move returns false even
            // though the data was downloaded.
            boolean done = tmp.renameTo(new File(pathFile));
            DSLog.d(TAG, "Download file completato" + pathFile + ", URL: " + fileUrl);
            return done;
        } catch (FileNotFoundException ex) {
            // A FileNotFoundException, such as one from opening the temp path, is passed on to the
            // caller. Every other exception is printed and the method returns false.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * bytesRead is cumulative. totalLength is the response's content length, or -1 when unknown,
     * except for the 0/1 and 1/1 start and done signals.
     */
    public interface DownloadListener {
        public void update(int bytesRead, long totalLength);
    }
}
