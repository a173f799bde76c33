/*
 * Static helpers for an Android app. They hash strings to hex MD5, format and parse dates, and
 * measure the screen in pixels, dp and inches, then class it by size. Others show and hide the
 * soft keyboard, lock or release orientation, look up resources, read network, operator and
 * package info, and download a bitmap. No method keeps state between calls; most read system
 * services or DisplayMetrics from the Context or Activity they are given. The three screen-class
 * checks share one rule: take the smaller of width and height in dp, with the status bar height
 * added to the height, and compare it with cut-offs of 600 and 720.
 */
package it.taldalor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {
    private static final String TAG = "Utility";
    /**
     * Returns the MD5 digest of the string's bytes, encoded with the platform default charset, as
     * 32 lowercase hex digits.
     */
    public static String MD5(String data) {

        MessageDigest digest = null;
        // falls back to the input when MD5 is unavailable
        String res = data;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(data.getBytes());
            byte[] md = digest.digest();
            // Signum 1 makes the digest a non-negative number, so toString(16) never adds a minus
            // sign, but leading zero nibbles are dropped.
            BigInteger bn = new BigInteger(1, md);
            res = bn.toString(16);

            // Restores the zeros BigInteger dropped; a digest starting 0x0a gives 31 characters
            // starting "a", padded to "0a...".
            while (res.length() < 32)
                res = "0" + res;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return res;
    }
    /**
     * Returns the suffix from the last dot, dot included, e.g. "img/photo.png" gives ".png"; with
     * no dot, lastIndexOf is -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String getExtension(String urlImage){

        return urlImage.substring(urlImage.lastIndexOf("."));
    }

    /**
     * Month and day names are always English whatever the device locale; isToUpper uppercases the
     * whole output, e.g. pattern "dd MMM" gives "05 JAN" instead of "05 Jan".
     */
    public static String dateToString(Date date, String pattern, boolean isToUpper){
        DateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        if(isToUpper)
            return df.format(date).toUpperCase();
        else return df.format(date);
    }

    /**
     * Returns null rather than throwing when text does not match the pattern, so callers must
     * check for null.
     */
    public static Date parseDate(String text, String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            DSLog.d(TAG,"parseDate error");
        }
        return null;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; below API 13 the
     * older getWidth and getHeight fill the point.
     */
    public static Point getWindowSize(Context context){
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getSize(size);
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Uses the focused view's window token; with nothing focused a new, unattached View stands
        // in so the call still has a view to ask.
        View view = activity.getCurrentFocus() != null ? activity.getWindow().getCurrentFocus() : null;
        if(view==null) view = new View(activity);
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager!=null) {
            inputManager.hideSoftInputFromWindow(view
                    .getWindowToken(), 0);
        }
    }
    /**
     * Toggles rather than shows: SHOW_FORCED keeps the keyboard up until it is hidden explicitly,
     * and calling this while it is visible can hide it.
     */
    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Unlike hideSoftKeyboard, the manager is not null-checked; the view's window token is only
     * non-null while it is attached.
     */
    public static void hideKeyboardFrom(Context c, View view) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pixel size from the resource DisplayMetrics, so it needs no Activity, unlike getWindowSize.
     */
    public static Point getScreenSize(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Diagonal in inches: each side in pixels is divided by densityDpi, then Pythagoras is
     * applied. E.g. 1080x1920 at 480 dpi gives 2.25 and 4 inches, and a diagonal of about 4.59.
     */
    public static Double getScreenSizeDouble(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = dm.widthPixels/(double)dm.densityDpi;
        double y = dm.heightPixels/(double)dm.densityDpi;
        return Math.sqrt(Math.pow(x, 2)+Math.pow(y, 2));
    }

    /**
     * Same diagonal as getScreenSizeDouble but read from resource metrics; the log shows the
     * squared sides, not the sides.
     */
    public static Double getRealSize(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = dm.widthPixels/(double)dm.densityDpi;
        double y = dm.heightPixels/(double)dm.densityDpi;
        double widthSquared = Math.pow(x, 2);
        double heightSquared = Math.pow(y, 2);
        double screenSize = Math.sqrt(widthSquared+heightSquared);
        DSLog.d(TAG, "SCREENSIZE: " + screenSize + " WIDTH: " + widthSquared + " HEIGHT: " + heightSquared);
        return screenSize;
    }

    /**
     * Returns the lowercased type name of the first connected network in getAllNetworkInfo order,
     * such as "wifi" or "mobile", or "" when none is connected.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworks = cm.getAllNetworkInfo();
        for (NetworkInfo ni : allNetworks) {
            String name = ni.getTypeName().toLowerCase(Locale.ENGLISH);
            DSLog.d(TAG, "CONNECTION: " + name + " CONNECTED: " + ni.isConnected());
            if (ni.isConnected()) {
                return name;
            }
        }
        return "";
    }

    public static String getCurrentOperatorMobile(Context context){
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the SIM's provider, not of the network currently in use.
        return tManager.getSimOperatorName();
    }

    public static String getCurrentOperatorWifi(Context context){
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the network the phone is registered on, which may differ from the SIM provider
        // when roaming.
        return tManager.getNetworkOperatorName();
    }

    /**
     * Returns the versionName of this app's own package, or "" if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setAlpha(View view, float alpha){
        // View alpha and scale properties exist from API 11, so below that these setters do
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        }
    }

    public static void setScale(View view, float scale){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    public static void releaseOrientation(Activity activity){
        // Full sensor lets the activity rotate to all four orientations again after a lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public static void lockOrientationPortrait(Activity activity){
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Freezes the activity in its current orientation. Below API 26 only plain portrait or
     * landscape is requested. From API 26 the display rotation picks the reverse variants:
     * portrait with rotation 90 or 180 becomes reverse portrait, and landscape with rotation 180
     * or 270 becomes reverse landscape.
     */
    public static void lockOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Any other configuration value, such as undefined, matches no case and leaves the
        // requested orientation unchanged.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                //portrait
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {//26
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else {
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                //landscape
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {//26
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
    }

    public static int getIcon(Context context, String icon){
        int iconId = getResourceId(context, icon, "drawable");
        // getIdentifier returns 0 for an unknown name, so both 0 and the -1 failure value become
        // -1.
        if(iconId == -1 || iconId == 0) iconId = -1;
        return iconId;
    }

    /**
     * Returns 0 when the name is not found and -1 only if the lookup throws.
     */
    public static int getResourceId(Context context, String resName, String type){
        try {
            return context.getResources().getIdentifier(resName, type, context.getPackageName());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Normal means the smaller dp side is below 600. E.g. 1080x1920 px at density 3 with a 72 px
     * status bar gives a height of 640+24=664 dp and a width of 360 dp; the minimum, 360, is
     * normal.
     */
    public static boolean isNormalScreen(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightDp = displayMetrics.heightPixels / displayMetrics.density;
        heightDp = heightDp + getStatusBarHeight(context) / displayMetrics.density;
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        float dimension = heightDp < widthDp ? heightDp : widthDp;
        return dimension<600;
    }

    /**
     * Unlike the screen-class checks, this adds no status bar height.
     */
    public static float getSmallestWidth(Context context){
        float w = getScreenWidthDP(context);
        float h = getScreenHeightDP(context);
        return w < h ? w : h;
    }

    public static float getScreenWidthDP(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static float getScreenHeightDP(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    /**
     * Large is 600 up to but not including 720. E.g. 1200x1920 at density 2 with a 50 px status
     * bar gives a width of 600 and a height of 985; the minimum, 600, is large.
     */
    public static boolean isLargeScreen(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightDp = displayMetrics.heightPixels / displayMetrics.density;
        heightDp = heightDp + getStatusBarHeight(context) / displayMetrics.density;
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        float dimension = heightDp < widthDp ? heightDp : widthDp;
        return (dimension>=600 && dimension<720);
    }

    /**
     * Completes the split: every size falls into exactly one of normal (<600), large (600–719.x)
     * or xlarge (>=720).
     */
    public static boolean isXLargeScreen(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightDp = displayMetrics.heightPixels / displayMetrics.density;
        heightDp = heightDp + getStatusBarHeight(context) / displayMetrics.density;
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        float dimension = heightDp < widthDp ? heightDp : widthDp;
        return dimension>=720;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimen by name; when it is missing the id is 0 and the height stays
        // 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Performs a blocking network read on the calling thread, so on Android it must run off the
     * main thread. Returns null when the body cannot be decoded as an image.
     */
    public static Bitmap downloadBitmap(String link) throws IOException {
        URL url = new URL(link);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.connect();
        return BitmapFactory.decodeStream(con.getInputStream());
    }

    public static boolean isLongScreen(Context context){
        Point screenSize = getScreenSize(context);
        double h = 0;
        double l = 0;
        if(screenSize.x>screenSize.y) {
            l = screenSize.x;
            h = screenSize.y;
        }else{
            h = screenSize.x;
            l = screenSize.y;
        }
        // Long means the ratio of long side to short side exceeds 1.5: 1080x1920 gives 1.78, true;
        // 1536x2048 gives 1.33, false; exactly 2:3 gives false.
        double rapporto = l / h;
        if(rapporto > 1.5)
            return true;
        return false;
    }

    public static String getTimeZone(){
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Raw offset in whole hours: integer division truncates and daylight saving is ignored. A
        // +5:30 zone prints "UTC5 (Asia/Kolkata)"; positive offsets get no plus sign.
        return "UTC" + tz.getRawOffset()/(1000*60*60) + " ("+tz.getID()+")";
    }

}
