/*
 * Reads the gui version and URL from the "app_newsstand" object of a JSON string and returns both
 * through getters once parseJson has run.
 */
package it.taldalor.hydra;

import it.taldalor.downloader.call.IParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppNewsstand implements IParsable<AppNewsstand> {

	private String guiVersion;
	private String url;

	@Override
	public AppNewsstand parseJson(String json) throws JSONException {
		JSONObject jObj = (new JSONObject(json)).getJSONObject("app_newsstand");
		this.guiVersion = jObj.getString("guiversion");
		this.url = jObj.getString("url");
		return this;
	}

	public String getGuiVersion() {
		return guiVersion;
	}

	public String getUrl() {
		return url;
	}
}
