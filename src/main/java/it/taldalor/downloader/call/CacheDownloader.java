/*
 * Stores strings as files in files-dir/cache, naming each file by the MD5 of its key, so writing
 * and reading with the same key hit the same file. The folder is the same one CallCache and
 * CallHandler use, so clearCache here also deletes their cached responses.
 */
package it.taldalor.downloader.call;

import android.content.Context;

import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.io.IOException;

public class CacheDownloader {

    public static boolean clearCache(Context context) {
        return FileUtility.deleteFileOrFolder(getCacheFolder(context));
    }

    public static File getCacheFolder(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + "/cache/";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * An existing file for the same key is replaced by whatever FileUtility.writeStringAsFile does
     * with an existing path.
     */
    public static boolean writeCacheFile(Context context, String resource, String key) {
        return FileUtility.writeStringAsFile(resource, getPathFile(context, key));
    }

    private static String getPathFile(Context context, String key) {
        File folder = getCacheFolder(context);
        String fileMD5 = Utility.MD5(key);
        return new File(folder, fileMD5).getPath();
    }

    /**
     * Returns null if reading throws IOException.
     */
    public static String readCacheFile(Context context, String key) {
        String filename = getPathFile(context, key);
        String data = null;
        try {
            data = FileUtility.readFromFile(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

}
