/*
 * Keeps a local copy of the newsstand HTML bundle in line with the version the server reports, and
 * builds file URLs into it. downloadEdicola calls the Hydra endpoint for the GUI version and zip
 * URL. When that version differs from the one stored in shared preferences, it downloads the zip
 * into filesDir/edicola/<version>/ and unpacks it. On a successful unpack it deletes the previous
 * version's folder, records the new version and removes the zip. getFolderEdicola and getPathHtml
 * read the stored version to locate the installed folder, falling back to a bundled asset path
 * when that folder is missing. The version stored under SP_GUIVERSION is the state all these
 * methods share.
 */
package it.taldalor.gele;

import android.content.Context;

import it.taldalor.DSApplication;
import it.taldalor.Params;
import it.taldalor.R;
import it.taldalor.downloader.call.CallHandler;
import it.taldalor.hydra.AppNewsstand;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.TestUtils;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;
import it.taldalor.utility.ZipUtility;

import java.io.File;
import java.io.IOException;

public class EdicolaGuidHandler {
    private static final String TAG = "EdicolaGuidHandler";
    private static final String SP_GUIVERSION = "SP_GUIVERSION";
    /**
     * Returned while nothing is stored yet, so on a first update the old folder to delete is
     * computed as edicola/1.0.0/.
     */
    private static final String DEFAULT_GUI_VERSION = "1.0.0";

    /**
     * Returns FAILED when the call gives null, a target path leaves the edicola folder or the
     * version folder cannot be made. Returns UPDATE_NOT_NEEDED when the server version equals the
     * stored one, otherwise UPDATED.
     */
    public static RESULT downloadEdicola(Context context, NetworkUtility.DownloadListener downloadListener) throws IOException {
        String currentGuiVersion = getCurrentGuiVersion(context);

        AppNewsstand appNewsstand = CallHandler.call(context, Params.getUrlHydra(context), HydraParams.getAppNewsstand(context), AppNewsstand.class);
        RESULT result = RESULT.FAILED;

        if (appNewsstand != null) {
            // Plain string inequality, so any different server version triggers a download,
            // including a lower one.
            if (!appNewsstand.getGuiVersion().equals(currentGuiVersion)) {
                String urlZip = appNewsstand.getUrl();
                String folderEdicole = getFolderEdicole(context);
                // String.split drops trailing empty strings, so zipName is the last non-empty
                // segment after a slash. For a URL path ending in /gui/edicola.zip it is
                // edicola.zip.
                String[] splittedUrl = urlZip.split("/");
                String folderNewEdicolaVersion = folderEdicole + appNewsstand.getGuiVersion() + "/";
                String oldFolderVersion = folderEdicole + currentGuiVersion + "/";
                String zipName = splittedUrl[splittedUrl.length - 1];

                String filePath = folderNewEdicolaVersion + zipName;

                // Both checks compare canonical paths, so a server version or zip name containing
                // ".." that would resolve outside the edicola folder ends the call with FAILED
                // before anything is written.
                if (!isInsideFolder(folderEdicole, folderNewEdicolaVersion) || !isInsideFolder(folderNewEdicolaVersion, filePath)) {
                    DSLog.e(TAG, "Percorso edicola non valido " + folderNewEdicolaVersion + " " + zipName);
                    return result;
                }

                //Cartella creata
                File file = new File(folderNewEdicolaVersion);
                boolean created = false;
                if (!file.exists()) {
                    created = file.mkdirs();
                }

                // null when the folder could not be made, e.g. on a full or unwritable storage
                File[] files = file.listFiles();
                // File.listFiles gives null when the path does not exist or is not a directory,
                // which covers the case where mkdirs did not create it.
                if (files == null) {
                    return result;
                }
                for(File f : files){
                    DSLog.d(TAG, "Cartelle presenti " + f.getAbsolutePath());
                }
                // The download's boolean is only logged. The unzip result alone decides whether
                // the old version is replaced.
                boolean downloadFile = NetworkUtility.downloadFile(context, urlZip, filePath, downloadListener, false);
                boolean unzip = ZipUtility.unpackZip(folderNewEdicolaVersion, zipName);

                DSLog.d(TAG, "Url Edicola " + urlZip);

                DSLog.d(TAG, "Scaricata edicola " + filePath + " DownloadFile " + downloadFile + " Unzip " + unzip + " Creata "+ created);

                // The new version is stored only after a successful unpack. If the unpack fails,
                // getFolderEdicola keeps pointing at the old folder and the next call tries again.
                // The old folder is deleted only when its canonical path lies inside the edicola
                // folder.
                if (unzip) {
                    //eliminare cartelle vecchie
                    boolean deleteOldVersion = isInsideFolder(folderEdicole, oldFolderVersion) && FileUtility.deleteFileOrFolder(oldFolderVersion);
                    setNewGuiVersion(context, appNewsstand.getGuiVersion());
                    DSLog.d(TAG, "Eliminata edicola vecchia "+ currentGuiVersion + " " + oldFolderVersion + " result " + deleteOldVersion);
                }

                boolean deleteZip = false;
                if (unzip) {
                    // The zip is kept when unpacking fails and removed only after the contents are
                    // in place.
                    deleteZip = FileUtility.deleteFileOrFolder(filePath);
                }

                DSLog.d(TAG, "Eliminato " + filePath + " result " + deleteZip);

                result = RESULT.UPDATED;
            } else {
                result = RESULT.UPDATE_NOT_NEEDED;
            }
        }
        return result;
    }

    public static String getCurrentGuiVersion(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(SP_GUIVERSION, DEFAULT_GUI_VERSION);
    }

    public static boolean setNewGuiVersion(Context context, String guiVersion) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(SP_GUIVERSION, guiVersion).commit();
    }

    private static String getFolderEdicole(Context context) {
        return context.getFilesDir() + "/edicola/";
    }

    /**
     * A separator is appended to the base so that a sibling such as edicola2 does not pass as
     * being inside edicola. Canonical paths resolve ".." and symbolic links. For example,
     * /x/edicola/../other becomes /x/other and fails the check. A path equal to the folder itself
     * also fails because it lacks the trailing separator.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Returns an absolute path ending in a slash, ready to have a file name appended.
     */
    public static String getFolderEdicola(Context context) {
        String guiVersion = getCurrentGuiVersion(context);
        File file = new File(getFolderEdicole(context) + guiVersion + "/");
        if (file.exists()) {
            return file.getAbsolutePath() + "/";
        } else {
            DSLog.e(TAG, "INDEX Newsstand not found " + file.getAbsolutePath());
            return "android_asset/edicola/";
        }
    }

    /**
     * @return l'url per caricare la pagina
     */
    public static String getPathHtml(Context context) {
        return getPathHtml(context, "home.html");
    }

    public static String getPathOffline(Context context) {
        return getPathHtml(context, "home_offline.html");
    }

    public static String getPathHtml(Context context, String pathFile) {
        String url = "file:///" + getFolderEdicola(context) + pathFile + "?";
        url += "appname=" + context.getPackageName() + "&";
        url += "appversion=" + Utility.getAppVersion(context) + "&";
        url += "guiversion=" + getCurrentGuiVersion(context) + "&";
        url += "deviceid=" + UUIDHandler.getDeviceId(context) + "&";
        url += "edition=" + NewsstandContainer.getCurrentEditionCode(context) + "&";
        url += "subscribed=" + (DSApplication.getInstance(context).isAuth() ? 1 : 0) + "&";
        url += "env=" + (TestUtils.fileExists(context.getString(R.string.app_name)) ? "test" : "prod") + "&";
        url += "devicemodel=android";

        return url;
    }

    public enum RESULT {
        UPDATED,
        UPDATE_NOT_NEEDED,
        FAILED
    }

}
