/*
 * Extracts zip archives to disk by streaming entries through ZipInputStream. unpackZip writes
 * under a string path prefix. unpackZipFolder first deletes and recreates its target directory,
 * then hands each file entry to unzipEntry. Both resolve each entry with isInside before writing,
 * and report any failure, including an entry resolving outside the target, by returning false;
 * files extracted before the failure remain.
 */
package it.taldalor.utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {
    private static final String TAG = "ZipUtility";

    /**
     * The path is concatenated, not joined, so it must end with a separator: path "/data/x/" with
     * zipname "a.zip" reads "/data/x/a.zip" and extracts under "/data/x/".
     */
    public static boolean unpackZip(String path, String zipname) {
        DSLog.i(TAG, "[METHOD] void unpackZip(path:" + path + ", zipname:" + zipname + ")");

        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;
            is = new FileInputStream(path + zipname);

            zis = new ZipInputStream(new BufferedInputStream(is));
            File baseDir = new File(path);
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // An entry such as "../a" resolves outside baseDir, and the thrown IOException
                // ends the whole extraction through the catch, which returns false.
                if (!isInside(baseDir, new File(path + filename))) {
                    throw new IOException("Entry outside target directory: " + filename);
                }
                if (ze.isDirectory()) {
                    File folder = new File(path + filename);
                    folder.mkdirs();
                    continue;
                }else{
                    // Parent folders come from the entry name, because an archive need not list
                    // directory entries before the files inside them.
                    String dir = getFolderPath(filename);
                    File f = new File(path + dir);
                    if(!f.exists()){
                        f.mkdirs();
                    }
                }

                // fout holds only the stream for the current entry, so the catch closes just the
                // file being written when the error struck.
                fout = new FileOutputStream(path + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                DSLog.d(TAG, "Estratto file " + path + filename);

                fout.close();
                zis.closeEntry();
            }

            zis.close();

        } catch(IOException e) {
            e.printStackTrace();
            try {
                if (fout != null) fout.close();
                if (zis != null) zis.close();
            } catch (IOException closing) {
                closing.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns everything up to and including the last slash, e.g. "a/b/c.txt" gives "a/b/" and
     * "c.txt" gives "".
     */
    public static String getFolderPath(String entry){
        String[] splitted = entry.split("/");
        String dir = "";
        if(splitted.length>1) {
            for (int i = 0; i < splitted.length - 1; i++) {
                dir += splitted[i] + "/";
            }
        }
        return dir;
    }

    /**
     * Existing contents of targetDirectory are deleted before extraction. Every exception,
     * including the one from the isInside check, is caught and gives false; only a failing close
     * inside the catch propagates.
     */
    public static boolean unpackZipFolder(File zipFile, File targetDirectory) throws java.io.IOException {
        DSLog.i(TAG, "unpackZipFolder [zipFile:" + zipFile + ", targetDir:" + targetDirectory + "]");
        ZipInputStream zis = null;
        try {

            zis = new ZipInputStream(new FileInputStream(zipFile));

            if (targetDirectory.exists()) {
                FileUtility.deleteFileOrFolder(targetDirectory);
                targetDirectory.mkdirs();
            }else{
                targetDirectory.mkdirs();
            }


            DSLog.d("TAG", "targetDir: " + targetDirectory);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {

                String fileName = ze.getName();
                File targetFile = new File(targetDirectory, fileName);
                if (!isInside(targetDirectory, targetFile)) {
                    throw new IOException("Entry outside target directory: " + fileName);
                }
                if (ze.isDirectory()) {
                    File dirMake = new File(targetFile.getAbsolutePath());
                    dirMake.mkdirs();
                } else {
                    File parentFile = new File(targetFile.getParent());
                    parentFile.mkdirs();
                    unzipEntry(zis, targetFile);
                    DSLog.d(TAG, "Unzip file: " + targetFile);
                }
            }
            zis.close();

            DSLog.e(TAG, "" + zipFile);
            if (zipFile.exists()) {
                DSLog.e(TAG, "esiste" + zipFile);
            } else {
                DSLog.e(TAG, "non esiste" + zipFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (zis != null)
                zis.close();
            return false;
        }

        return true;
    }

    /**
     * Compares canonical paths, which resolve "..", and the appended separator stops "/data/app2"
     * from matching a base of "/data/app".
     */
    private static boolean isInside(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String dest = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return dest.equals(base) || dest.startsWith(prefix);
    }

    /**
     * Reads in 50 KB chunks until read returns -1, which ZipInputStream does at the end of the
     * current entry. The output file is closed even on failure, while the zip stream is left open
     * for the caller.
     */
    private static File unzipEntry(ZipInputStream zipfile, File targetFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetFile);
        int size = 50 * 1024;
        byte[] buf = new byte[size];
        try {
            int nBytes = zipfile.read(buf);
            while (nBytes != -1) {
                fos.write(buf, 0, nBytes);
                nBytes = zipfile.read(buf);
            }
        } finally {
            fos.close();
        }
        return targetFile;
    }

}
