/*
 * Stand-in for com.krux.androidsdk.aggregator.KruxEventAggregator (Krux Android SDK), which is not
 * available here. Nothing is sent: each page view is logged (tag "Krux") with all its attributes
 * and kept in the short list `hits`, so it can be looked at.
 */
package com.krux.androidsdk.aggregator;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KruxEventAggregator {

    private static final String TAG = "Krux";
    private static final int MAX_HITS = 100;

    /** The latest page views, oldest first, as logged. */
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public static void trackPageView(String pageName, Bundle pageAttributes, Bundle userAttributes) {
        String line = "pageView " + pageName + " page " + toMap(pageAttributes) + " user " + toMap(userAttributes);
        Log.i(TAG, line);
        synchronized (hits) {
            hits.add(line);
            if (hits.size() > MAX_HITS) {
                hits.remove(0);
            }
        }
    }

    private static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
