/*
 * Holds the one URL of an enrichment item, read from its JSON object by parse.
 */
package it.taldalor.flipper.models.enrichments;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of an enrichment: the link opened, a gallery image or the video played.
 */
public class EnrichmentItem implements Serializable {

    private String url;

    public static EnrichmentItem parse(JSONObject jItem) throws JSONException {
        EnrichmentItem item = new EnrichmentItem();
        // A missing or non-string url throws JSONException, which ends Enrichment.parse.
        item.url = jItem.getString("url");
        return item;
    }

    public String getUrl() {
        return url;
    }
}
