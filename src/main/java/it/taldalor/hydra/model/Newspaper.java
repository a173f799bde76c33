/*
 * A serializable newspaper holding a code, a description and an ordered list of its editions.
 * Editions are added one at a time with addEdition or replaced in one step with setEditions.
 * getEdition reads them back by position, wrapping around the list.
 */
package it.taldalor.hydra.model;

import it.taldalor.hydra.newsstand.Edition;

import java.io.Serializable;
import java.util.LinkedList;

public class Newspaper implements Serializable {
    private String newspaper;
    private String newspaper_description;
    private LinkedList<Edition> editions = new LinkedList<>();

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaperDescription() {
        return newspaper_description;
    }

    public void setNewspaper_description(String newspaper_description) {
        this.newspaper_description = newspaper_description;
    }

    public void addEdition(Edition edition) {
        editions.add(edition);
    }


    public int getEditionCount() {
        return editions.size();
    }

    /**
     * The position wraps modulo the edition count. With 3 editions, position 4 returns index 1,
     * and an empty list returns null instead of throwing. A negative position stays negative after
     * %, so -1 gives get(-1), which throws IndexOutOfBoundsException.
     */
    public Edition getEdition(int position) {
        if (editions.size() > 0) {
            return editions.get(position % editions.size());
        } else {
            return null;
        }

    }

    /**
     * Stores the given list itself. Later addEdition calls append to that same list, and passing
     * null makes later calls throw NullPointerException.
     */
    public void setEditions(LinkedList<Edition> editions) {
        this.editions = editions;
    }
}
