/*
 * Gives every Robolectric NetworkInfo a type name derived from its type.
 */
package it.taldalor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric's networks have no type name, which a device's always have (Utility.getConnectionType
 * reads it): this names them as a device does. Registered in robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        // Every type other than TYPE_WIFI, ethernet included, is reported as "MOBILE".
        return getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
