/*
 * Computes storage figures: the recursive byte total of the issues folder, the data partition's
 * capacity, and a readable text form of any byte count.
 */
package it.taldalor.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes for the storage summary: the downloaded issues, the internal memory, and their text.
 */
public class MemoryUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Total bytes of the files under filesDir/issues, where the issues are downloaded.
     */
    public static long getIssuesSize(Context context) {
        return getSize(new File(context.getFilesDir(), "issues"));
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for plain files and for missing or unreadable paths, so a missing
        // issues folder counts as 0.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * Size in bytes of the internal storage holding the app's data.
     */
    public static long getTotalInternalMemorySize() {
        // This is the total capacity of the data partition, not its free space.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * The size as number and unit separated by one space, e.g. "1.5 GB" or "512 B", with at most
     * one decimal in the device's locale.
     */
    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB, so 1536 gives "1.5 KB";
        // rounding happens after the loop, so 1048575 gives "1024 KB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
    }
}
