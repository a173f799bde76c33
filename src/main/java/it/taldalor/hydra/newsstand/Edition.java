/*
 * A serializable edition of a newspaper, built from JSON by parse. parse reads the edition's
 * codes, descriptions and type, then parses each entry of its "issues" array into an Issue. It
 * stamps every Issue with the edition's newspaper and edition codes and descriptions, because
 * Issue.parse does not read those.
 */
package it.taldalor.hydra.newsstand;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Edition implements Serializable {

    private String newspaper;
    private String newspaperDescription;
    private String edition;
    private String editionDescription;
    private LinkedList<Issue> issues = new LinkedList<>();
    private String type;

    /**
     * The five string fields are required, and getString throws JSONException if any is missing.
     * Those fields are set before the issue loop so the getters called inside it return the parsed
     * values. Issues keep the array's order.
     */
    public static Edition parse(JSONObject jsonObject) throws JSONException {
        Edition edition = new Edition();
        edition.newspaper = jsonObject.getString("newspaper");
        edition.newspaperDescription = jsonObject.getString("newspaper_description");
        edition.edition = jsonObject.getString("edition");
        edition.editionDescription = jsonObject.getString("edition_description");
        edition.type = jsonObject.getString("type");
        JSONArray issues = jsonObject.getJSONArray("issues");
        for (int j = 0; j < issues.length(); j++) {
            JSONObject issueJson = issues.getJSONObject(j);
            Issue issue = Issue.parse(issueJson);
            issue.setEdition(edition.getEdition());
            issue.setEditionDescription(edition.getEditionDescription());
            issue.setNewspaperDescription(edition.getNewspaperDescription());
            issue.setNewspaper(edition.getNewspaper());
            edition.issues.add(issue);
        }
        return edition;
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

    public String getEditionDescription() {
        return editionDescription;
    }


    public String getType() {
        return type;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this edition.
     */
    public LinkedList<Issue> getIssues() {
        return issues;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public void setNewspaperDescription(String newspaperDescription) {
        this.newspaperDescription = newspaperDescription;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    /**
     * Returns the description instead of the code, so anything that shows an Edition through
     * toString displays its description.
     */
    @Override
    public String toString() {
        return editionDescription;
    }

    public void setIssues(LinkedList<Issue> issues) {
        this.issues = issues;
    }
}
