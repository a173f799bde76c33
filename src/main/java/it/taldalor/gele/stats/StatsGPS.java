/*
 * Keeps one process-wide record of the device's country, region, province and city for statistics.
 * The first getInstance call fills all four with a placeholder chosen by the location permissions.
 * Each getInstance call then asks LocationHandler for a location, and its callback
 * reverse-geocodes it and overwrites the fields when an address is found. Getters and toString
 * read whatever values are current, while requestPermission asks for location access at most once
 * per install, using a flag in the app's shared preferences.
 */
package it.taldalor.gele.stats;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import it.taldalor.DSApplication;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.LocationHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"MissingPermission"})
public class StatsGPS {

    // Request code passed to requestPermissions, so the activity's permission result callback can
    // match it to this request.
    public static final int REQUEST_PERMISSION = 5000;

    private static final String TAG = "StatsGPS";
    private static StatsGPS instance;
    // Replaced with the application context on every getInstance call; updateLocation uses it to
    // build the Geocoder.
    private Context context;


    private String geoNazione = null;
    private String geoRegione = null;
    private String geoProvincia = null;
    private String geoCitta = null;

    private StatsGPS(Context context) {
        this.context = context;

        // Both fine and coarse access must be granted for the n/d placeholder, otherwise every
        // field starts as consenso negato. This runs once, when the singleton is created, so later
        // grants change the fields only through a successful geocode.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            geoCitta = "n/d";
            geoProvincia = "n/d";
            geoRegione = "n/d";
            geoNazione = "n/d";

        } else {
            geoCitta = "consenso negato";
            geoProvincia = "consenso negato";
            geoRegione = "consenso negato";
            geoNazione = "consenso negato";

        }
    }

    @Override
    public String toString() {
        // Used in the debug logs of updateLocation; a field left null by the geocoder appears as
        // null.
        return "Nazione: " + geoNazione + " Regione: " + geoRegione + " Provincia: " + geoProvincia + " Città: " + geoCitta;
    }

    public static boolean requestPermission(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean isFirst = preferences.getBoolean("FIRST_START", true);
        // The flag is cleared before the permission check, so after the first call this method
        // always returns false, even when no request was made.
        if (isFirst) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FIRST_START", false);
            editor.apply();
            // The request is made only when neither permission is granted, and it names only fine
            // access; true means the request was issued.
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                DSApplication.getInstance(activity).setPermissionRequest(true);
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
                return true;
            }
        }
        return false;
    }

    // The instance keeps only the application context, so it holds no activity of a caller. Each
    // call also starts a new location lookup, so the returned fields may be stale until the
    // callback runs.
    public static StatsGPS getInstance(Context context) {
        if (instance == null) {
            instance = new StatsGPS(context.getApplicationContext());
        }

        instance.context = context.getApplicationContext();

        new LocationHandler().getLocation(context, new LocationHandler.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // The callback writes into the static instance, the same object returned below.
                instance.updateLocation(location);
            }
        });

        return instance;
    }

    // Checks only that the manifest requests both permissions, not that the user granted them; a
    // NameNotFoundException gives false.
    private boolean hasPermissions(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        PackageManager pm = context.getPackageManager();

        boolean hasPermissions = false;
        try {
            PackageInfo info = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
            String[] s = info.requestedPermissions;
            List<String> asList = Arrays.asList(s);
            hasPermissions = asList.contains("android.permission.ACCESS_COARSE_LOCATION") &&
                    asList.contains("android.permission.ACCESS_FINE_LOCATION");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hasPermissions;
    }


    // Asks for the best provider with an empty Criteria, disabled providers included, and returns
    // that provider's last cached fix, which can be null; no new fix is requested.
    public static Location getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = manager.getBestProvider(criteria, false);
        return manager.getLastKnownLocation(provider);
    }

    private void updateLocation(Location location) {

        // A null location changes no field and only logs the current values.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
            Address address = null;
            try {
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                // Uses at most one address. When none is found (an empty or, without a geocoding
                // backend, null list), or on IOException, the previous values are kept.
                if (addressList != null && addressList.size() > 0) {
                    address = addressList.get(0);
                }
                if (address != null){
                    // Address getters return null for parts the geocoder lacks, so a found address
                    // can also replace a placeholder with null. Names are requested in Italian
                    // through Locale.ITALIAN.
                    geoNazione = address.getCountryName();
                    geoRegione = address.getAdminArea();
                    geoProvincia = address.getSubAdminArea();
                    geoCitta = address.getLocality();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            DSLog.d(TAG, "Location changed " + location.getLatitude() + " " + location.getLongitude() + " - " + toString());
        } else {
            DSLog.d(TAG, "Location " + toString());
        }

    }

    public String getGeoNazione() {
        return geoNazione;
    }

    public String getGeoRegione() {
        return geoRegione;
    }

    public String getGeoProvincia() {
        return geoProvincia;
    }

    public String getGeoCitta() {
        return geoCitta;
    }
}
