package it.taldalor.flipper.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section of a timone and the 1-based number of the page it starts on.
 */
public class Section implements Serializable {

    private String sectionDescription;
    private String pgnum;

    /**
     * One element of the timone's "sections" array (see Timone.parse).
     */
    public static Section parse(JSONObject jSection) throws JSONException {
        Section section = new Section();
        section.sectionDescription = jSection.optString("section_description");
        section.pgnum = jSection.getString("pgnum");
        return section;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public String getPgnum() {
        return pgnum;
    }
}
