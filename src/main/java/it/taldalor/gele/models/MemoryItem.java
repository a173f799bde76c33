/*
 * Holds one newspaper and edition choice, with their descriptions, an enabled flag and a day
 * count, as a plain serializable bean whose setters and getters store and return each value
 * unchanged.
 */
package it.taldalor.gele.models;

import java.io.Serializable;

public class MemoryItem implements Serializable {

    /**
     * Until a setter runs, the strings are null, enabled is false and days is 0; no setter checks
     * its input, so null or negative values are kept as given.
     */
    private String newspaper;
    private String newspaperDescription;
    private String edition;
    private String editionDescription;
    private boolean enabled;
    private int days;

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaperDescription() {
        return newspaperDescription;
    }

    public void setNewspaperDescription(String newspaperDescription) {
        this.newspaperDescription = newspaperDescription;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

}
