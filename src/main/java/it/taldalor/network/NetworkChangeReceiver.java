/*
 * Turns each broadcast it receives into an in-app local broadcast. It reads the current
 * connectivity state and sends it as a boolean extra under ARGS_CONNECTIVITY with action
 * FILTER_ACTION_CONNECTIVITY. Components registered with LocalBroadcastManager can then react
 * without listening for system broadcasts.
 */
package it.taldalor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.utility.DSLog;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String ARGS_CONNECTIVITY = "ARGS_CONNECTIVITY";
    public static final String FILTER_ACTION_CONNECTIVITY = "FILTER_ACTION_CONNECTIVITY";
    private static final String TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean isConnected = CheckNetworkConnection.isNetworkConnected(context);
        DSLog.e(TAG, "onReceive " + isConnected);
        Intent i = new Intent(FILTER_ACTION_CONNECTIVITY);
        i.putExtra(ARGS_CONNECTIVITY, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
