/*
 * Manages a marker file in the public Downloads folder, named from the MD5 of the app name plus a
 * fixed suffix and ending in .test. writeFile creates it, fileExists checks it and deleteFile
 * removes it, all through the same path builder.
 */
package it.taldalor.utility;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TestUtils {

    public static String getFileName(String appName){

        return md5(appName + "_gele") + ".test";
    }

    public static boolean writeFile(String appName){

        // FILE PATH
        File file =  new File(getFilePath(appName));

        try {

            // False when the file already exists or cannot be created.
            return file.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    private static String getFilePath(String appName){

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getFileName(appName);
    }

    public static boolean fileExists(String appName){

        File file =  new File(getFilePath(appName));

        return file.exists();
    }


    public static String md5(String input){

        String md5 = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] byte_data = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte data: byte_data) {
                // Masking with 0xff turns a negative byte into 0-255, and the padding keeps two
                // digits, so 0x0a becomes 0a and the result is always 32 hex characters.
                String hex = Integer.toHexString(0xff & data);
                while(hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An empty string when MD5 is unavailable.
        return md5;
    }

    public static boolean deleteFile(String appName){

        // FILE PATH
        File file =  new File(getFilePath(appName));

        return file.delete();
    }
}
