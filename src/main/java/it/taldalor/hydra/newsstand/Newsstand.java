/*
 * One newsstand parsed from JSON, with its id, name, type id, type name and an ordered list of
 * editions. parse reads the four string fields, then builds each entry of the "editions" array
 * with Edition.parse, which in turn parses each edition's issues.
 */
package it.taldalor.hydra.newsstand;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Newsstand {

    private String newsstandId;
    private String name;
    private String typeId;
    private String typeName;
    private LinkedList<Edition> editions = new LinkedList<>();

    /**
     * All four string fields are required. Each editions entry is parsed in array order. A
     * JSONException from any nested Edition or Issue parse leaves this method, so no partly built
     * newsstand is returned.
     */
    public static Newsstand parse(JSONObject jsonObject) throws JSONException {
        Newsstand newsstand = new Newsstand();

        newsstand.newsstandId = jsonObject.getString("newsstand_id");
        newsstand.name = jsonObject.getString("name");
        newsstand.typeId = jsonObject.getString("type_id");
        newsstand.typeName = jsonObject.getString("type_name");
        JSONArray editionsJson = jsonObject.getJSONArray("editions");
        for (int i = 0; i < editionsJson.length(); i++) {
            JSONObject edition = editionsJson.getJSONObject(i);
            newsstand.editions.add(Edition.parse(edition));
        }
        return newsstand;
    }

    public String getNewsstandId() {
        return newsstandId;
    }

    public String getName() {
        return name;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<Edition> getEditions() {
        return editions;
    }


}
