/*
 * Builds the small text values used in statistics: screen orientation, network operator, week and
 * weekday, days since a publication date, and a readable device name. Publication dates arrive as
 * yyyyMMdd strings; getDate splits them, and formatDate and StatsKrux use the parts.
 */
package it.taldalor.gele.stats;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import it.taldalor.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StatsUtils {

    public static String getOrientation(Context context) {
        // Any orientation other than landscape, undefined included, is reported as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                "landscape" : "portrait";
    }

    static String getCurrentOperatorMobile(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkOperatorName();
    }

    public static String getWeekOfTheYear() {
        // Calendar.getInstance uses the default locale and time zone, so week numbering follows
        // that locale's first-day rules.
        int wk = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        return String.valueOf(wk);
    }

    public static String getDayOfTheWeek() {
        //get current date time with Date()
        Date date = Calendar.getInstance().getTime();
        return new SimpleDateFormat("EE", Locale.ITALY).format(date.getTime());
    }


    public static String getDateDifferenceDays(String pubDateString) {

        String dateString = null;

        // An unparsable date keeps the -1 marker and yields an empty string.
        Date pubDate = Utility.parseDate(pubDateString, "yyyyMMdd", Locale.ITALY);
        long diffInMillisec = -1;

        if (pubDate != null) {
            Date today = new Date();
            long pubDateTime = pubDate.getTime();
            long todayDateTime = today.getTime();
            diffInMillisec = (todayDateTime - pubDateTime);
        }
        if (diffInMillisec != -1) {
            // toDays truncates toward zero: 36 hours gives 1, and a date 36 hours in the future
            // gives -1.
            long days = TimeUnit.MILLISECONDS.toDays(diffInMillisec);
            dateString = String.valueOf(days);
        } else {
            dateString = "";
        }

        return dateString;
    }

    /**
     * Turns yyyyMMdd into yyyy-MM-dd using the three parts from getDate; other input gives "".
     */
    public static String formatDate(String data) {
        String[] stringDate = getDate(data);
        String dataFormat = "";
        if (stringDate[0] != null) {
            dataFormat = stringDate[0] + "-" + stringDate[1] + "-" + stringDate[2];
        }
        return dataFormat;
    }

    public static String[] getDate(String data) {
        String[] dateSplit = new String[3];
        // Only the length is checked, so any 8 characters split 4/2/2, for example 12345678 into
        // 1234, 56 and 78; otherwise all three entries stay null.
        if (data != null && data.length() == 8) {
            // yyyyMMdd -> year, month, day
            dateSplit[0] = data.substring(0, 4);
            dateSplit[1] = data.substring(4, 6);
            dateSplit[2] = data.substring(6, 8);
        }
        return dateSplit;
    }

    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith test is case-sensitive, so the manufacturer is left off only when the
        // model begins with it in exactly the same case.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            return "HTC " + model;
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Uppercases the first letter at the start and after each whitespace; non-letters before it
     * are kept and do not cancel the pending uppercase, so 1abc becomes 1Abc and lg g4 becomes Lg
     * G4.
     */
    private static String capitalize (String s){
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
