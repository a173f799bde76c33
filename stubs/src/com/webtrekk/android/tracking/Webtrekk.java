/*
 * Stand-in for com.webtrekk.android.tracking.Webtrekk (Webtrekk Android tracking SDK), which is
 * not available here. Nothing is sent: each page or action hit is logged (tag "Webtrekk") with
 * all its fields and kept in the short list `hits`, so it can be looked at.
 */
package com.webtrekk.android.tracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Webtrekk {

    private static final String TAG = "Webtrekk";
    private static final int MAX_HITS = 100;

    /** The latest hits, oldest first, as logged. */
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    private static String serverUrl;
    private static String trackId;
    private static boolean optedOut;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setTrackId(String id) {
        trackId = id;
    }

    public static void setContext(Context context) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setOptedOut(boolean value) {
        optedOut = value;
    }

    /**
     * The rate is ignored in this stub, so every hit is logged, whereas the Webtrekk SDK tracks
     * only a sampled share of users.
     */
    public static void setSamplingRate(int rate) {
    }

    public static void setSendDelay(long delay) {
    }

    public static void trackPage(String pageName, Map<String, String> params) {
        hit("page " + pageName + " " + params);
    }

    public static void trackAction(String pageName, String actionName, Map<String, String> params) {
        hit("action " + actionName + " page " + pageName + " " + params);
    }

    private static void hit(String hit) {
        if (optedOut) {
            return;
        }
        String line = "server " + serverUrl + " track " + trackId + " " + hit;
        Log.i(TAG, line);
        synchronized (hits) {
            hits.add(line);
            if (hits.size() > MAX_HITS) {
                hits.remove(0);
            }
        }
    }
}
