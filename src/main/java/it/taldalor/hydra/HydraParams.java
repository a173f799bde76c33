/*
 * Builds the parameter maps sent with each service request. A private builder puts in the action
 * name plus app and device fields, and each public method chooses an action. Some of them then add
 * newspaper, edition, issue or version keys on top of that shared set. Every call starts from a
 * new HashMap, so callers can add keys without touching other requests.
 */
package it.taldalor.hydra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import it.taldalor.R;
import it.taldalor.utility.TestUtils;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.util.HashMap;

public class HydraParams {

    /**
     * The "act" key is put before the try block. If the package lookup fails, the map still holds
     * the action but none of the app or device keys, because all of those come after the lookup
     * inside the try.
     */
    private static HashMap<String, String> getParams(Context context, String act) {
        HashMap<String, String> ret = new HashMap<>();
        ret.put("act", act);
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            ret.put("appname", context.getPackageName());
            ret.put("appversion", version);
            // The value is "MOBILE" when Utility.isNormalScreen returns true, otherwise "TABLET".
            ret.put("devicetype", Utility.isNormalScreen(context) ? "MOBILE" : "TABLET");
            ret.put("deviceid", UUIDHandler.getDeviceId(context));
            // The value is "2" when TestUtils.fileExists reports a file named after the app_name
            // string resource, otherwise "1".
            ret.put("environment", TestUtils.fileExists(context.getString(R.string.app_name)) ? "2" : "1");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static HashMap<String, String> getParamsService(Context context) {
        return getParams(context, "service");
    }

    public static HashMap<String, String> getEditionList(Context context) {
        return getParams(context, "editionslist");
    }

    public static HashMap<String, String> getNewsstand(Context context) {
        return getParams(context, "newsstand");
    }

    public static HashMap<String, String> getArchive(Context context) {
        return getParams(context, "archive");
    }

    public static HashMap<String, String> getAppNewsstand(Context context) {
        return getParams(context, "app_newsstand");
    }

    public static HashMap<String, String> getTimone(Context context, String newspaper, String edition, String issue) {
        HashMap<String, String> ret = getParams(context, "timone");
        ret.put("newspaper", newspaper);
        ret.put("edition", edition);
        ret.put("issue", issue);
        return ret;
    }

    public static HashMap<String, String> getEnrichments(Context context, String newspaper, String edition, String issue, String version) {
        HashMap<String, String> ret = getParams(context, "enrichment");
        ret.put("newspaper", newspaper);
        ret.put("edition", edition);
        ret.put("issue", issue);
        ret.put("version", version);
        return ret;
    }

    /**
     * Starts from the archive set built by getArchive(Context) and adds the edition key, so the
     * result has act "archive" plus edition.
     */
    public static HashMap<String, String> getArchive(Context context, String edition) {
        HashMap<String, String> ret = getArchive(context);
        ret.put("edition", edition);
        return ret;
    }


}
