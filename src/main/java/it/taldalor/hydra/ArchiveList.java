/*
 * Holds editions grouped by newspaper in an insertion-ordered map, filled either from the JSON
 * "archive" array by parseJson or from the downloaded newspapers stored in ConfigurationDB by
 * getFromDB. getEditions flattens the map into one list, getMergedList interleaves each name with
 * its editions, and setArchived updates every issue's archived flag from the database.
 */
package it.taldalor.hydra;

import android.content.Context;

import it.taldalor.downloader.call.IParsable;
import it.taldalor.hydra.model.Newspaper;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.hydra.newsstand.Issue;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveList implements IParsable<ArchiveList> {

	private LinkedHashMap<String, LinkedList<Edition>> archive;

	public ArchiveList() {
		archive = new LinkedHashMap<String, LinkedList<Edition>>();
	}

	public static ArchiveList getFromDB(Context ctx) {
		ArchiveList archiveList = new ArchiveList();

		ConfigurationDB config = ConfigurationDB.getInstance(ctx);

		// Keys here are newspaper descriptions, whereas parseJson keys by the JSON "name" field.
		for (Newspaper np : config.getDownloadedNewspaper()) {
			LinkedList<Edition> editionsNewspaper = config.getEditionsNewspaper(np.getNewspaper());
			archiveList.archive.put(np.getNewspaperDescription(), editionsNewspaper);
		}

		return archiveList;
	}

	@Override
	public ArchiveList parseJson(String json) throws JSONException {
		JSONObject jObj = (new JSONObject(json));
		JSONArray newspaperList = jObj.getJSONArray("archive");
		for (int i = 0; i < newspaperList.length(); i++) {
			JSONObject newspaper = newspaperList.getJSONObject(i);
			String name = newspaper.getString("name");
			JSONArray editions = newspaper.getJSONArray("editions");
			LinkedList<Edition> editionList = new LinkedList<Edition>();
			for (int j = 0; j < editions.length(); j++) {
				JSONObject edition = editions.getJSONObject(j);
				editionList.add(Edition.parse(edition));
			}
			archive.put(name, editionList);
		}

		if (archive != null && archive.keySet().size() > 0) {
			// Rebuilds the map with the same keys in the same order; the edition lists themselves
			// are shared with the old map, not copied.
			LinkedHashMap<String, LinkedList<Edition>> archiveCopy = new LinkedHashMap<String, LinkedList<Edition>>();
			for (String name : archive.keySet()) {
				archiveCopy.put(name, archive.get(name));
			}
			archive = archiveCopy;
		}

		return this;
	}

	public LinkedList<Edition> getEditions() {
		LinkedList<Edition> editionList = new LinkedList<Edition>();

		for (String name : archive.keySet()) {
			editionList.addAll(archive.get(name));
		}

		return editionList;
	}

	public LinkedList<Object> getMergedList() {
		// For names A with editions e1, e2 and B with e3, the result is [A, e1, e2, B, e3].
		LinkedList<Object> data = new LinkedList<Object>();
		for (String name : archive.keySet()) {
			data.add(name);
			data.addAll(archive.get(name));
		}
		return data;
	}

	public void setArchived(Context ctx) {
		ConfigurationDB config = ConfigurationDB.getInstance(ctx);
		for (String name : archive.keySet()) {
			for (Edition edition : archive.get(name)) {
				for (Issue issue : edition.getIssues()) {
					issue.setArchived(config.isArchived(issue));
				}
			}
		}
	}

}
