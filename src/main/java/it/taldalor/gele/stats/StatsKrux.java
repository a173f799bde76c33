/*
 * Sends page-view events through KruxEventAggregator, and only when the conf_krux service value is
 * non-empty. Both tracking methods build a page bundle with the device type and the event details
 * and pass it with a user bundle from getUserAttributes, which reads the current login state and
 * advertising identifier. A static segments string is also kept for other code to set and read.
 */
package it.taldalor.gele.stats;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import com.krux.androidsdk.aggregator.KruxEventAggregator;

import it.taldalor.DSApplication;
import it.taldalor.R;
import it.taldalor.gele.models.LoginResponse;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

public class StatsKrux {

    private static final String TAG = "StatsKrux";

    private static String segments;

    private static String getPageName(Context context){
        return context.getString(R.string.page_name);
    }

    private static String getDeviceType(Context context){
        // Utility.isNormalScreen returning true gives smartphone, and anything else gives tablet.
        return Utility.isNormalScreen(context)?"smartphone":"tablet";
    }

    static boolean isKruxActive(Context context) {
        String conf_krux = DSApplication.getInstance(context).getService("conf_krux");
        return conf_krux != null && !conf_krux.isEmpty();
    }

    static void trackEventAppOpen(Context context,boolean push, boolean resume) {
        if (isKruxActive(context)) {
            // Any exception from building or sending the event is caught and printed, so a
            // tracking failure does not reach the caller.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("app_device_type",getDeviceType(context));
                bundle.putString("app_open", getOpenApp(push, resume));

                KruxEventAggregator.trackPageView(getPageName(context), bundle, getUserAttributes(context));

                DSLog.d(TAG, "KruxEventAggregator - trackEventAppOpen");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void trackPageChange(Context context, String newspaper, String edition, String pubdate, StatsKruxPageType pageType, String pageNumber, String cluster) {
        if (isKruxActive(context)) {
            // getDate gives three nulls unless pubdate has exactly 8 characters, and those nulls
            // go into the year, month and day entries.
            String[] dateParts = StatsUtils.getDate(pubdate);

            if (cluster == null || cluster.length() == 0) {
                cluster = "no cluster";
            } else {
                // Markup is stripped and the text trimmed, so <b>Sport</b> with a trailing space
                // becomes Sport; a null or empty cluster is sent as no cluster.
                cluster = Html.fromHtml(cluster).toString().trim();
            }

            Bundle bundle = new Bundle();
            bundle.putString("app_device_type",getDeviceType(context));
            bundle.putString("pagetype", pageType.getPageType());
            bundle.putString("pubyear", dateParts[0]);
            bundle.putString("pubmonth", dateParts[1]);
            bundle.putString("pubday", dateParts[2]);
            bundle.putString("app_newspaper", newspaper);
            bundle.putString("app_edition", edition);
            bundle.putString("app_cluster", cluster);
            // This call is outside any try block, so a pageNumber that is not a plain integer
            // throws NumberFormatException to the caller and no event is sent.
            bundle.putInt("app_pagenumber", Integer.parseInt(pageNumber));
            bundle.putString("app_publication_frequency", "daily");

            KruxEventAggregator.trackPageView(getPageName(context), bundle, getUserAttributes(context));

            DSLog.d(TAG, "KruxEventAggregator - trackPageChange");
        }
    }

    private static Bundle getUserAttributes(Context context){
        DSApplication instance = DSApplication.getInstance(context);
        LoginResponse loginResponse = instance.getLoginResponse();

        String wt_logged_user = null;
        String loggedin = "no";
        String app_premium_user = "no";
        String identifierForAdvertising = Stats.getIdentifierForAdvertising();

        if (loginResponse != null) {
            if (loginResponse.getProfile()!=null)
            {
                wt_logged_user = loginResponse.getProfile().getHashId();
                // A profile parsed by LoginResponse.parseJson has an empty, not null, profileId
                // when the key is missing, so there loggedin becomes yes whenever a profile object
                // was present.
                if (loginResponse.getProfile().getProfileId() != null){
                    loggedin = "yes";
                }
            }


            // Premium status follows isAuth alone; without a login response the user is reported
            // as neither logged in nor premium.
            if (loginResponse.isAuth())
                app_premium_user = "yes";
        }

        android.os.Bundle bundle = new Bundle();
        // wt_logged_user and hashed_id are left out when their source is null, while the other
        // entries are always present; hashed_id carries Utility.MD5 of the identifier.
        if (wt_logged_user != null)
            bundle.putString("wt_logged_user", wt_logged_user);
        bundle.putString("loggedin", loggedin);
        bundle.putString("app_premium_user", app_premium_user);
        if (identifierForAdvertising != null) {
            bundle.putString("hashed_id", Utility.MD5(identifierForAdvertising));
        }

        bundle.putString("wt_logged_service", "premium");

        bundle.putString("app_premium_device", "no");

        return bundle;
    }

    /**
     * Null is reported as an empty string, so callers never receive null.
     */
    public static String getSegments() {
        if (segments != null)
            return segments;
        else
            return "";
    }

    static void setSegments(String segments) {
        StatsKrux.segments = segments;
    }

    public static String getIdentifierForAdvertising() {
        if (Stats.getIdentifierForAdvertising() != null) {
            return Stats.getIdentifierForAdvertising();
        } else {
            return "";
        }
    }

    /**
     * Push and resume together give push_resume_app, push alone push_open_app, resume alone
     * resume_app, and neither open_app.
     */
    private static String getOpenApp(boolean push, boolean resume){
        if(push && resume){
            return "push_resume_app";
        } else if(push){
            return "push_open_app";
        } else if(resume){
            return "resume_app";
        } else {
            return "open_app";
        }
    }

}
