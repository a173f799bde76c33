/*
 * Removes downloaded issues that are older than the retention period set for their edition.
 * deleteIssues reads every edition setting from MemoryDB and skips editions that are disabled or
 * have days -1. For each downloaded issue of the remaining editions it calls checkIssueToDelete
 * with the current date. That method parses the issue's yyyyMMdd date and counts whole calendar
 * days up to today with daysBetween. When the count exceeds the edition's days, it deletes the
 * issue's database row and then its folder on disk.
 */
package it.taldalor.gele;

import android.content.Context;

import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class CheckIssueToDelete {
    private static final String TAG = "CheckIssueToDelete";

    public static void deleteIssues(Context context) {
        LinkedList<MemoryItem> list = MemoryDB.getEditionList(context);
        ConfigurationDB dbConfig = ConfigurationDB.getInstance(context);
        if (list != null && list.size() > 0) {
            //controllo ogni edizione
            for (MemoryItem memoryItem : list) {
                // A days value of -1 is what MemoryDB.insertEdition stores for newly seeded rows,
                // so editions that were never configured are skipped along with disabled ones.
                if(memoryItem.isEnabled() && memoryItem.getDays() != -1) {
                    LinkedList<Issue> issues = dbConfig.getDownloadedIssues(memoryItem.getNewspaper(), memoryItem.getEdition());
                    if (null != issues && issues.size() > 0) {
                        //ci sono edizioni scaricate
                        for (Issue issue : issues) {
                            try {
                                Date today = new Date();
                                // A ParseException is caught per issue, so an issue with a bad
                                // date string only skips itself and the loop goes on. Today is
                                // taken fresh for each issue.
                                checkIssueToDelete(context, today, issue, memoryItem);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean checkIssueToDelete(Context context, Date today, Issue issue, MemoryItem memoryItem) throws ParseException {
        String issueDate = issue.getIssue(); //YYYYMMDD
        Date dateIssue = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(issueDate);
        long diff = daysBetween(dateIssue, today);
        int days = memoryItem.getDays();

        // The comparison is strict. With days 7, an issue dated eight days before today gives diff
        // 8 and is deleted, while one dated seven days before gives diff 7 and is kept.
        if (diff > days) {
            //eliminare l'edizione dal db
            ConfigurationDB db = ConfigurationDB.getInstance(context);
            // The row is removed before the files, so the issue stops being listed even if
            // removing its folder then fails.
            db.deleteDownloadedIssue(issue);

            //eliminare anche i file
            String path = Timone.getPathFolderTimone(context, issue);
            FileUtility.deleteFileOrFolder(path);
            return true;
        }else{
            DSLog.d(TAG, "IssueDays " + diff + " MemoryItemDays " + days);

        }
        return false;
    }

    /**
     * Steps date1's midnight forward one calendar day at a time until it is no longer before
     * date2's midnight. Because Calendar.add counts calendar days, a 23- or 25-hour day still
     * counts as one. Returns 0 when date1 falls on or after date2, for example for an issue dated
     * in the future.
     */
    private static long daysBetween(Date date1, Date date2) {
        Calendar startDate = getDatePart(date1);
        Calendar endDate = getDatePart(date2);

        long dayCount = 0;

        while (startDate.before(endDate)) {
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            dayCount++;
        }

        return dayCount;
    }

    /**
     * Truncates to local midnight so the time of day cannot add a partial day. Without it, a date
     * at 00:00 compared with one at 10:00 on the same day would loop once and count 1.
     */
    private static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second
        return cal;                                  // return the date part
    }

}
