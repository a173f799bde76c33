/*
 * Holds the newspapers and their editions read from a JSON array, filled through parseJson as
 * required by IParsable. Each array element becomes an Item with a name, a newspaper code and its
 * list of EditionItem entries. getTestataPrincipale and getSize only read the parsed items, so
 * they give meaningful answers only after parseJson has run.
 */
package it.taldalor.hydra;

import android.content.Context;

import it.taldalor.R;
import it.taldalor.downloader.call.IParsable;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditionList implements IParsable<EditionList>, Serializable {

    private LinkedList<Item> items;

    public EditionList() {
        items = new LinkedList<>();
    }

    public LinkedList<Item> getItems() {
        return items;
    }

    /**
     * Returns the item whose newspaper equals the testata_principale string resource exactly, as
     * compared by equals. If the list is empty, getFirst throws NoSuchElementException.
     */
    public Item getTestataPrincipale(Context context) {
        for (Item item : items) {
            if (item.getNewspaper().equals(context.getString(R.string.testata_principale)))
                return item;
        }
        // se non trovo nessuna testata "principale" restituisco la prima
        return items.getFirst();
    }

    /**
     * Counts the editions of the first item only, not of all items, and returns 0 when the list is
     * empty. For two items with 3 and 2 editions it returns 3.
     */
    public int getSize() {
        int editionNumber = 0;
        if(items != null && items.size() > 0){
            if(items.getFirst().editionItems != null)
                editionNumber = items.getFirst().editionItems.size();
        }
        return editionNumber;
    }

    @Override
    public EditionList parseJson(String json) throws JSONException {
        JSONArray editionsArray = new JSONArray(json);
        for (int i = 0; i < editionsArray.length(); i++) {
            JSONObject editionJsonObject = editionsArray.getJSONObject(i);
            EditionList.Item item = new EditionList.Item();
            item.name = editionJsonObject.getString("name");
            item.newspaper = editionJsonObject.getString("newspaper");
            JSONArray editionslist = editionJsonObject.getJSONArray("editionslist");

            for (int j = 0; j < editionslist.length(); j++) {
                JSONObject edition = editionslist.getJSONObject(j);
                EditionList.EditionItem editionItem = new EditionList.EditionItem();
                editionItem.edition = edition.getString("edition");
                editionItem.edition_description = edition.getString("edition_description");
                item.addEdition(editionItem);
            }
            // An element whose editionslist is empty is skipped, so every stored Item has at least
            // one EditionItem.
            if (item.editionItems.size() > 0)
                items.add(item);
        }
        return this;
    }

    public class EditionItem implements Serializable {
        private String edition;
        private String edition_description;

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

        /**
         * Returns the description rather than the edition code, so anything that shows an
         * EditionItem through toString displays the readable text.
         */
        @Override
        public String toString() {
            return edition_description;
        }
    }

    /**
     * A non-static inner class, so each Item keeps a reference to its enclosing EditionList, and
     * serializing an Item also serializes that list.
     */
    public class Item implements Serializable {
        private LinkedList<EditionItem> editionItems;
        private String name;
        private String newspaper;

        public Item() {
            editionItems = new LinkedList<>();
        }

        public LinkedList<EditionItem> getEditionItems() {
            return editionItems;
        }

        public void addEdition(EditionItem editionItem) {
            editionItems.add(editionItem);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNewspaper() {
            return newspaper;
        }

        public void setNewspaper(String newspaper) {
            this.newspaper = newspaper;
        }
    }
}
