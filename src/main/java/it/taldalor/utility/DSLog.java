/*
 * Forwards debug, error and info messages unchanged to android.util.Log.
 */
package it.taldalor.utility;

import android.util.Log;

/**
 * The app's log calls, handed to android.util.Log with the same tag and message.
 */
public class DSLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
