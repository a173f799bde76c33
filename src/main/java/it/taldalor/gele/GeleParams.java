/*
 * Builds the JSON request bodies that describe the app and device. getJsonParams collects the
 * package name, version name, device and OS fields, time zone, a hash of the device id and the
 * connection type. getJSONLogin returns that object unchanged. getJSONIssue adds the issue id in
 * dashed form and the publication code.
 */
package it.taldalor.gele;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class GeleParams {

    /**
     * Never returns null. The package lookup runs before any put, so a NameNotFoundException
     * returns an empty object. A JSONException stops at the failing put and keeps the keys added
     * before it.
     */
    private static JSONObject getJsonParams(Context context){
        JSONObject jsonObject = new JSONObject();

        try {
            String nameApp = context.getPackageName();
            // get the app version Name for display
            String appVersion = context.getPackageManager()
                    .getPackageInfo(nameApp, 0).versionName;

            jsonObject.put("app_id", nameApp);
            jsonObject.put("app_version", appVersion);
            jsonObject.put("dev_type", Build.MANUFACTURER + "-" + Build.PRODUCT);
            jsonObject.put("dev_id", UUIDHandler.getDeviceId(context));
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("os_name", "Android");
            jsonObject.put("time_zone", Utility.getTimeZone());
            // Fixed to "it" whatever the device locale is.
            jsonObject.put("lang", "it");
            jsonObject.put("hash", UUIDHandler.getHash(UUIDHandler.getDeviceId(context), "HASH_SALT_PLACEHOLDER"));
            jsonObject.put("connection_type", Utility.getConnectionType(context));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject getJSONLogin(Context context){
        return getJsonParams(context);
    }


    public static JSONObject getJSONIssue(Context context, String issue, String editionCode){
        // Starts from the full device object and adds two keys. A JSONException on either put
        // returns the object without the remaining keys.
        JSONObject jsonObject = getJsonParams(context);
        try {
            jsonObject.put("issue_id", issueToIssueID(issue));//2017-07-07
            jsonObject.put("publication_id", editionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @param issue 20170707
     * @return 2017-07-07
     */
    public static String issueToIssueID(String issue) {
        // Requires at least eight characters, otherwise substring throws
        // StringIndexOutOfBoundsException. Characters after the eighth are ignored. The result is
        // four, two and two characters joined by dashes.
        return issue.substring(0, 4) + "-" + issue.substring(4, 6) + "-" + issue.substring(6, 8);
    }
}
