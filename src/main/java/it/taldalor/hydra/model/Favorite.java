/*
 * A serializable record of a saved article. parseFavorite copies the newspaper, edition, issue and
 * version codes and descriptions, plus the SQLite path, from a Timone. It takes the page number
 * and section from a Page, and the headline, text, subhead and subheading from the ArticleRaw's
 * elements, looked up by the four int constants. Everything else is plain getters and setters. ID,
 * signature, pathImage, isRead and inArchive are not filled by parseFavorite, so they keep 0, null
 * or false until a setter runs.
 */
package it.taldalor.hydra.model;

import android.content.Context;

import it.taldalor.flipper.models.ArticleRaw;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;

import java.io.Serializable;

public class Favorite implements Serializable {
    /**
     * These are the values passed to articleRaw.getElements().get(...) in parseFavorite: TEXT is
     * 1, HEADLINE 2, SUBHEADING 3 and SUBHEAD 4. SUBHEADING and SUBHEAD are different keys and go
     * into different fields.
     */
    public static final int TEXT = 1;
    public static final int HEADLINE = 2;
    public static final int SUBHEADING = 3;
    public static final int SUBHEAD = 4;

    /**
     * This is separate from article_id. parseFavorite never sets it, so it stays 0 until setID is
     * called.
     */
    private int ID;
    private int article_id;
    private String newspaper;
    private String newspaper_description;
    private String edition;
    private String edition_description;
    private String issue;
    private String issue_description;
    private String version;
    private String signature;
    private String pathImage;
    private String text;
    private String headline;
    private String subhead;
    private String subheading;
    private int page_number;
    private String section;
    /**
     * Filled from timone.getPathSQLite(context) in parseFavorite.
     */
    private String pathDB;
    private boolean isRead;
    /**
     * The explicit false is the same as the default. Only setInArchive changes it.
     */
    private boolean inArchive = false;


    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaper_description() {
        return newspaper_description;
    }

    public void setNewspaper_description(String newspaper_description) {
        this.newspaper_description = newspaper_description;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEdition_description() {
        return edition_description;
    }

    public void setEdition_description(String edition_description) {
        this.edition_description = edition_description;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getIssue_description() {
        return issue_description;
    }

    public void setIssue_description(String issue_description) {
        this.issue_description = issue_description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getArticle_id() {
        return article_id;
    }

    public void setArticle_id(int article_id) {
        this.article_id = article_id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubhead() {
        return subhead;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public String getSubheading() {
        return subheading;
    }

    public void setSubheading(String subheading) {
        this.subheading = subheading;
    }

    public String getPathDB() {
        return pathDB;
    }

    public void setPathDB(String pathDB) {
        this.pathDB = pathDB;
    }

    public boolean isInArchive() {
        return inArchive;
    }

    public void setInArchive(boolean archive) {
        inArchive = archive;
    }

    public int getPage_number() {
        return page_number;
    }

    public void setPage_number(int page_number) {
        this.page_number = page_number;
    }

    /**
     * Builds a new Favorite from three sources: identity fields from the Timone, placement from
     * the Page and text from the ArticleRaw. The context is used only to resolve the SQLite path.
     */
    public static Favorite parseFavorite(Context context, Timone timone, Page page, ArticleRaw articleRaw) {
        Favorite favorite = new Favorite();
        favorite.setArticle_id(articleRaw.getId());
        favorite.setEdition(timone.getEdition());
        favorite.setEdition_description(timone.getEdition_description());
        favorite.setIssue(timone.getIssue());
        favorite.setIssue_description(timone.getIssueDescription());
        favorite.setNewspaper(timone.getNewspaper());
        favorite.setNewspaper_description(timone.getNewspaperDescription());
        favorite.setVersion(timone.getVersion());
        // Integer.parseInt throws NumberFormatException when pgnum is not a plain decimal integer.
        // For example, "12" gives 12, but "12a" throws.
        favorite.setPage_number(Integer.parseInt(page.getPgnum()));
        favorite.setPathDB(timone.getPathSQLite(context));
        // Each text field reads its own element by constant. For example, headline uses key 2 and
        // subheading uses key 3.
        favorite.setHeadline(articleRaw.getElements().get(HEADLINE));
        favorite.setText(articleRaw.getElements().get(TEXT));
        favorite.setSubhead(articleRaw.getElements().get(SUBHEAD));
        favorite.setSubheading(articleRaw.getElements().get(SUBHEADING));
        // The section comes from the page's section description, not from the article.
        favorite.setSection(page.getSectionDescription());
        return favorite;
    }



    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * The getter is isRead() and the setter is setRead(boolean). No other method reads or changes
     * this flag.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

}
