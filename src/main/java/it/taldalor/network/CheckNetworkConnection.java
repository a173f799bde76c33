/*
 * Answers whether the device has a network. One way reads the platform's active network state; the
 * other makes a real HTTP request. isConnected only delegates to isNetworkConnected.
 */
package it.taldalor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.taldalor.utility.DSLog;

public class CheckNetworkConnection extends Thread implements Runnable {
    private static final String TAG = "CheckNetworkConnection";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network at all counts as disconnected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        DSLog.d(TAG, "Network connected " + isConnected);
        return isConnected;
    }

    /***
     * SHOULD NOT BE IN MAIN THREAD
     * @return connessione totale ad internet
     */
    public static boolean isNetworkAvailable() {
        // post swallows errors and returns an empty result, so only a non-empty body counts as
        // reachable. The call blocks until the request finishes or fails.
        return !"".equals(NetworkUtility.post("http://www.google.com"));
    }

    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }
}
