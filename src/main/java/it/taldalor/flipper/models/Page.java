package it.taldalor.flipper.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a timone. The local files of a page are named after its pgnum inside the version
 * folder, so each page has its own PDF, low-res render and thumbnail.
 */
public class Page implements Serializable {

    private String pgnum;
    private String pdf;
    private String thumb;
    private String secret;
    private double page_width;
    private double page_height;
    private String sectionDescription;
    private boolean ready;

    /**
     * One element of the timone's "pages" array (see Timone.parse).
     */
    public static Page parse(JSONObject jPage) throws JSONException {
        Page page = new Page();
        page.pgnum = jPage.getString("pgnum");
        page.pdf = jPage.getString("pdf");
        page.thumb = jPage.getString("thumb");
        page.secret = jPage.getString("secret");
        page.page_width = jPage.optDouble("page_width", 0);
        page.page_height = jPage.optDouble("page_height", 0);
        page.sectionDescription = jPage.optString("section_description");
        return page;
    }

    public String getPathPDF(String pathFolderVersion) {
        return pathFolderVersion + pgnum + ".pdf";
    }

    public String getPathLow(String pathFolderVersion) {
        return pathFolderVersion + pgnum + "_low.jpg";
    }

    public String getPathThumbnail(String pathFolderVersion) {
        return pathFolderVersion + pgnum + "_thumb.jpg";
    }

    public String getPgnum() {
        return pgnum;
    }

    public String getPdf() {
        return pdf;
    }

    public String getThumb() {
        return thumb;
    }

    public String getSecret() {
        return secret;
    }

    public double getPage_width() {
        return page_width;
    }

    public double getPageHeight() {
        return page_height;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
