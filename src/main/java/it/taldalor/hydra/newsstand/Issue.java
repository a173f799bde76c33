/*
 * A serializable newspaper issue with cover URLs, local cover paths and state flags. It is created
 * in one of two ways. parse reads it from a server issue object, and Edition.parse then adds the
 * newspaper and edition fields. newFromTimone instead builds it from a locally held Timone, using
 * cover paths under that Timone's folder. The remaining flags and id are set only through setters.
 */
package it.taldalor.hydra.newsstand;

import android.content.Context;

import it.taldalor.flipper.models.Timone;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Serializable {
    private String issue;
    private String issueDescription;
    private String newspaperDescription;
    private String editionDescription;
    private String newspaper;
    private String edition;
    private String version;
    /**
     * The width and height are stored as text, exactly as read from JSON, and are not converted to
     * numbers.
     */
    private String cover_width;
    private String cover_height;
    private String dttm;
    private String position;
    private String coverLow;
    private String coverLow2x;
    private String coverHigh;
    private String coverHigh2x;
    private String coverLocalLow;
    private String coverLocalLow2x;
    private String coverLocalHigh;
    private String coverLocalHigh2x;
    /**
     * Read with optString, so it is an empty string rather than null when the key is absent.
     */
    private String sectionPage;

    /**
     * Neither factory sets relayout, id or archived. They keep false, 0 and false until a setter
     * runs.
     */
    private boolean relayout;
    private int id;
    private boolean archived;
    /**
     * Set to false by parse. newFromTimone leaves it at the default, which is also false.
     */
    private boolean fromArchive;

    /**
     * The issue code, description, version, size, dttm, position and the four remote cover URLs
     * are required, and getString throws JSONException when any is missing. The four local cover
     * paths and sectionPage are optional. Newspaper and edition fields stay null here until
     * Edition.parse fills them.
     */
    public static Issue parse(JSONObject issueJson) throws JSONException {
        Issue issue = new Issue();
        issue.issue = issueJson.getString("issue");
        issue.issueDescription = issueJson.getString("issue_description");
        issue.version = issueJson.getString("version");
        issue.cover_width = issueJson.getString("cover_width");
        issue.cover_height = issueJson.getString("cover_height");
        issue.dttm = issueJson.getString("dttm");
        issue.position = issueJson.getString("position");
        issue.coverLow = issueJson.getString("cover_low");
        issue.coverLow2x = issueJson.getString("cover_low_2x");
        issue.coverHigh = issueJson.getString("cover_high");
        issue.coverHigh2x = issueJson.getString("cover_high_2x");
        // optString returns an empty string for a missing key, so these fields are never null
        // after parse.
        issue.coverLocalLow = issueJson.optString("cover_local_low");
        issue.coverLocalLow2x = issueJson.optString("cover_local_low_2x");
        issue.coverLocalHigh = issueJson.optString("cover_local_high");
        issue.coverLocalHigh2x = issueJson.optString("cover_local_high_2x");
        issue.sectionPage = issueJson.optString("section_page");
        issue.setFromArchive(false);

        return issue;
    }

    /**
     * Copies the codes, descriptions and version from the Timone. coverHigh and coverLow hold
     * local paths derived from the Timone's folder, not URLs. The 2x covers, local covers, size,
     * dttm, position and sectionPage stay null.
     */
    public static Issue newFromTimone(Context context, Timone timone) {
        // The folder path is computed once and passed to both cover-path getters.
        String path = timone.getPathFolderTimone(context);
        Issue issue = new Issue();
        issue.setCoverHigh(timone.getPathCover(path));
        issue.setCoverLow(timone.getPathCoverLow(path));
        issue.setNewspaper(timone.getNewspaper());
        issue.setNewspaperDescription(timone.getNewspaperDescription());
        issue.setIssue(timone.getIssue());
        issue.setIssueDescription(timone.getIssueDescription());
        issue.setEdition(timone.getEdition());
        issue.setEditionDescription(timone.getEdition_description());
        issue.setVersion(timone.getVersion());


        return issue;
    }

    public String getIssue() {
        return issue;
    }

    public String getVersion() {
        return version;
    }

    public String getCover_width() {
        return cover_width;
    }

    public String getCover_height() {
        return cover_height;
    }

    public String getDttm() {
        return dttm;
    }

    public String getPosition() {
        return position;
    }

    public String getCoverLow() {
        return coverLow;
    }

    public String getCoverLow2x() {
        return coverLow2x;
    }

    public String getCoverHigh() {
        return coverHigh;
    }

    public String getCoverHigh2x() {
        return coverHigh2x;
    }

    public String getCoverLocalLow() {
        return coverLocalLow;
    }

    public String getCoverLocalLow2x() {
        return coverLocalLow2x;
    }

    public String getCoverLocalHigh() {
        return coverLocalHigh;
    }

    public String getCoverLocalHigh2x() {
        return coverLocalHigh2x;
    }

    public String getSectionPage() {
        return sectionPage;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public String getNewspaperDescription() {
        return newspaperDescription;
    }

    public void setNewspaperDescription(String newspaperDescription) {
        this.newspaperDescription = newspaperDescription;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCover_width(String cover_width) {
        this.cover_width = cover_width;
    }

    public void setCover_height(String cover_height) {
        this.cover_height = cover_height;
    }

    public void setDttm(String dttm) {
        this.dttm = dttm;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCoverLow(String coverLow) {
        this.coverLow = coverLow;
    }

    public void setCoverLow2x(String coverLow2x) {
        this.coverLow2x = coverLow2x;
    }

    public void setCoverHigh(String coverHigh) {
        this.coverHigh = coverHigh;
    }

    public void setCoverHigh2x(String coverHigh2x) {
        this.coverHigh2x = coverHigh2x;
    }

    public void setCoverLocalLow(String coverLocalLow) {
        this.coverLocalLow = coverLocalLow;
    }

    public void setCoverLocalLow2x(String coverLocalLow2x) {
        this.coverLocalLow2x = coverLocalLow2x;
    }

    public void setCoverLocalHigh(String coverLocalHigh) {
        this.coverLocalHigh = coverLocalHigh;
    }

    public void setCoverLocalHigh2x(String coverLocalHigh2x) {
        this.coverLocalHigh2x = coverLocalHigh2x;
    }

    public void setSectionPage(String sectionPage) {
        this.sectionPage = sectionPage;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRelayout(boolean relayout) {
        this.relayout = relayout;
    }

    public boolean isRelayout() {
        return relayout;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isFromArchive() {
        return fromArchive;
    }

    public void setFromArchive(boolean fromArchive) {
        this.fromArchive = fromArchive;
    }
}
