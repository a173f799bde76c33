/*
 * Holds a table that maps service names to URLs. parseJson reads a "service" array of name/url
 * objects into that table, and getService looks up a URL by action name. saveObject and loadObject
 * store and restore the whole object with Java serialization in a private app file. Although that
 * file is named services.json, it holds serialized object bytes, not JSON text.
 */
package it.taldalor.hydra;

import android.content.Context;

import it.taldalor.downloader.call.IParsable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services implements IParsable<Services>, Serializable{

    /**
     * The map is keyed by service name. If the array repeats a name, the later entry overwrites
     * the earlier URL.
     */
    HashMap<String, String> services;

    public Services(){
        this.services = new HashMap<>();
    }

    @Override
    public Services parseJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray serviceArray = root.getJSONArray("service");
        for (int i = 0; i < serviceArray.length(); i++){

            JSONObject service = (JSONObject) serviceArray.get(i);
            String name = service.getString("name");
            String url = service.getString("url");
            services.put(name, url);
        }
        return this;
    }

	
	/**
	 * Returns null when no service with that name was parsed or loaded.
	 */
	public String getService(String action) {
        if (services.containsKey(action)) {
            return services.get(action);
        } else {
            return null;
        }
			
	}

    public void saveObject(Context context) {
        // MODE_PRIVATE replaces any earlier file of the same name.
        try (FileOutputStream fileOutputStream = context.openFileOutput("services.json", Context.MODE_PRIVATE)) {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the file is missing, cannot be read or holds an unknown class, because
     * those exceptions are only printed. Callers must check for null.
     */
    public static Services loadObject(Context context) {
        Services obj = null;
        try (FileInputStream fileInputStream = context.openFileInput("services.json")) {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            obj = (Services) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        } return obj;
    }
}
