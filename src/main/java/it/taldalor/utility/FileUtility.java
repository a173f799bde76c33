/*
 * Static helpers that delete folder trees depth-first and write or read whole text files as UTF-8.
 */
package it.taldalor.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files in UTF-8 and recursive deletion of files and folders.
 */
public class FileUtility {

    /**
     * Deletes a file, or a folder with everything in it. Returns false for null, for a path that
     * does not exist, or when anything could not be deleted.
     */
    public static boolean deleteFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean deleted = true;
        // Null for a plain file, so only folders recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The non-short-circuit &= keeps deleting the other children after one fails.
                deleted &= deleteFileOrFolder(child);
            }
        }
        // A folder can only be deleted once empty, so children go first; the folder itself is
        // still tried even when a child failed.
        return file.delete() && deleted;
    }

    public static boolean deleteFileOrFolder(String path) {
        return path != null && deleteFileOrFolder(new File(path));
    }

    /**
     * Writes content to path, replacing the file and creating its missing parent folders.
     * Returns false when the file could not be written.
     */
    public static boolean writeStringAsFile(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates any existing file. A write error returns false, and the file
        // may then be left partly written.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            DSLog.e("FileUtility", "writeStringAsFile " + path + " " + e);
            return false;
        }
    }

    public static String readFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length when opened, so bytes added to the file after
            // that are not read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int n;
            // Stops on a full buffer or at end of file, whichever comes first.
            while (read < data.length && (n = in.read(data, read, data.length - read)) != -1) {
                read += n;
            }
            // Only the bytes actually read are decoded, so a file that shrank while being read
            // gives the shorter text.
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    public static String readFromFile(String path) throws IOException {
        return readFromFile(new File(path));
    }
}
