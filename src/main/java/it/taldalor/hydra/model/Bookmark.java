/*
 * Plain serializable record of one bookmark row.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;

/**
 * The bookmarked page of one issue, as kept in ConfigurationDB. page is the 1-based page number.
 */
public class Bookmark implements Serializable {

    /**
     * The row's key in ConfigurationDB, copied into the bookmark with setID.
     */
    private int ID;
    private String newspaper;
    private String edition;
    private String issue;
    /**
     * Kept as a string even though it holds a number, matching the page string of an Enrichment.
     */
    private String page;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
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

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public String toString() {
        // Prints the issue before the edition, the reverse of the field order.
        return "Bookmark " + ID + ": " + newspaper + "/" + issue + "/" + edition + " page " + page;
    }
}
