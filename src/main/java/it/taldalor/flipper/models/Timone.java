package it.taldalor.flipper.models;

import android.content.Context;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.Geometry;
import it.taldalor.hydra.newsstand.Issue;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The index ("timone") of one issue: its pages, sections and the files to download. Enrichments
 * and geometries are added later by the Downloader and the Starter.
 */
public class Timone implements Serializable {

    private String newspaper;
    private String newspaperDescription;
    private String edition;
    private String edition_description;
    private String issue;
    private String issueDescription;
    private String version;
    private int npagine;
    private String coverLow;
    private String coverHigh;
    private String sqllite;
    private String url_enrichments;
    private LinkedList<Section> sections = new LinkedList<>();
    private LinkedList<Page> pages = new LinkedList<>();

    private Vector<Enrichment> enrichments;
    private LinkedList<Geometry> geometries;

    /**
     * Reads the body of Hydra's act=timone. Example:
     * <pre>
     * {
     *   "timone": {
     *     "newspaper": "quotidiano",
     *     "newspaper_description": "Il Quotidiano",
     *     "edition": "nazionale",
     *     "edition_description": "Nazionale",
     *     "issue": "20240115",
     *     "issue_description": "Lunedi 15 gennaio 2024",
     *     "version": "3",
     *     "npagine": 2,
     *     "cover_low": "quotidiano/20240115/nazionale/3/cover_low.jpg",
     *     "cover_high": "quotidiano/20240115/nazionale/3/cover_high.jpg",
     *     "sqlite": "quotidiano/20240115/nazionale/3/issue.sqlite",
     *     "url_enrichments": "https://papers.publisher.example/edicola/hydra/api.php",
     *     "sections": [
     *       { "section_description": "Primo piano", "pgnum": "1" },
     *       { "section_description": "Cronaca", "pgnum": "2" }
     *     ],
     *     "pages": [
     *       { "pgnum": "1", "section_description": "Primo piano",
     *         "pdf": "quotidiano/20240115/nazionale/3/pages/1.pdf",
     *         "thumb": "quotidiano/20240115/nazionale/3/pages/1_thumb.jpg",
     *         "secret": "a1b2c3", "page_width": 595.0, "page_height": 842.0 },
     *       { "pgnum": "2", "section_description": "Cronaca",
     *         "pdf": "quotidiano/20240115/nazionale/3/pages/2.pdf",
     *         "thumb": "quotidiano/20240115/nazionale/3/pages/2_thumb.jpg",
     *         "secret": "d4e5f6", "page_width": 595.0, "page_height": 842.0 }
     *     ]
     *   }
     * }
     * </pre>
     * cover_low, cover_high, sqlite, pdf and thumb are paths under
     * https://download.newspaper.example/files/ : the Downloader puts that prefix in front of
     * them. url_enrichments is a whole URL. pgnum is the 1-based page number as a string, pages are
     * listed in order; secret gives the page PDF's password (PDFUtility.getPassword). Every key is
     * required except url_enrichments, page_width, page_height and the section descriptions.
     */
    public static Timone parse(String json) throws JSONException {
        JSONObject jTimone = new JSONObject(json).getJSONObject("timone");
        Timone timone = new Timone();
        timone.newspaper = jTimone.getString("newspaper");
        timone.newspaperDescription = jTimone.getString("newspaper_description");
        timone.edition = jTimone.getString("edition");
        timone.edition_description = jTimone.getString("edition_description");
        timone.issue = jTimone.getString("issue");
        timone.issueDescription = jTimone.getString("issue_description");
        timone.version = jTimone.getString("version");
        timone.npagine = jTimone.getInt("npagine");
        timone.coverLow = jTimone.getString("cover_low");
        timone.coverHigh = jTimone.getString("cover_high");
        timone.sqllite = jTimone.getString("sqlite");
        timone.url_enrichments = jTimone.optString("url_enrichments");

        JSONArray jSections = jTimone.getJSONArray("sections");
        for (int i = 0; i < jSections.length(); i++) {
            timone.sections.add(Section.parse(jSections.getJSONObject(i)));
        }

        JSONArray jPages = jTimone.getJSONArray("pages");
        for (int i = 0; i < jPages.length(); i++) {
            timone.pages.add(Page.parse(jPages.getJSONObject(i)));
        }

        return timone;
    }

    /**
     * filesDir/issues/&lt;newspaper&gt;/&lt;issue&gt;/&lt;edition&gt;/, the folder Starter.run keeps
     * timone.json in.
     */
    private static String getPathFolderTimone(Context context, String newspaper, String issue, String edition) {
        return context.getFilesDir().toString() + "/issues/" + newspaper + "/" + issue + "/" + edition + "/";
    }

    public static String getPathFolderTimone(Context context, Issue issue) {
        return getPathFolderTimone(context, issue.getNewspaper(), issue.getIssue(), issue.getEdition());
    }

    public String getPathFolderTimone(Context context) {
        return getPathFolderTimone(context, newspaper, issue, edition);
    }

    /**
     * The folder of this version's files (SQLite, page PDFs and renders), below the issue folder.
     */
    public String getPathFolderVersion(Context context) {
        return getPathFolderTimone(context) + version + "/";
    }

    public String getPathSQLite(Context context) {
        return getPathFolderVersion(context) + "issue.sqlite";
    }

    public String getFolderCover(String pathFolderTimone) {
        return pathFolderTimone + "cover/";
    }

    public String getPathCover(String pathFolderTimone) {
        return getFolderCover(pathFolderTimone) + "cover_high.jpg";
    }

    public String getPathCoverLow(String pathFolderTimone) {
        return getFolderCover(pathFolderTimone) + "cover_low.jpg";
    }

    /**
     * 0-based, in the order of the pages list.
     */
    public Page getPage(int position) {
        return pages.get(position);
    }

    /**
     * The enrichments of the 1-based page number, or null while no enrichments are loaded.
     */
    public Vector<Enrichment> getPageEnrichments(int page) {
        if (enrichments == null) {
            return null;
        }
        Vector<Enrichment> ret = new Vector<>();
        for (Enrichment enrichment : enrichments) {
            if (String.valueOf(page).equals(enrichment.getPage())) {
                ret.add(enrichment);
            }
        }
        return ret;
    }

    /**
     * The geometries of the 1-based page number, or null while the issue SQLite is not loaded.
     */
    public LinkedList<Geometry> getGeometries(int page) {
        if (geometries == null) {
            return null;
        }
        LinkedList<Geometry> ret = new LinkedList<>();
        for (Geometry geometry : geometries) {
            if (geometry.getPage() == page) {
                ret.add(geometry);
            }
        }
        return ret;
    }

    public void setEnrichments(Vector<Enrichment> enrichments) {
        this.enrichments = enrichments;
    }

    public void setGeometries(LinkedList<Geometry> geometries) {
        this.geometries = geometries;
    }

    public String getNewspaper() {
        return newspaper;
    }

    public String getNewspaperDescription() {
        return newspaperDescription;
    }

    public String getEdition() {
        return edition;
    }

    public String getEdition_description() {
        return edition_description;
    }

    public String getIssue() {
        return issue;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public String getVersion() {
        return version;
    }

    public int getNpagine() {
        return npagine;
    }

    public String getCoverLow() {
        return coverLow;
    }

    public String getCoverHigh() {
        return coverHigh;
    }

    public String getSqllite() {
        return sqllite;
    }

    public String getUrl_enrichments() {
        return url_enrichments;
    }

    public LinkedList<Section> getSections() {
        return sections;
    }

    public LinkedList<Page> getPages() {
        return pages;
    }
}
