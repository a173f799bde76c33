/*
 * Turns a push notification's JSON payload into a flat object of strings plus an action type.
 * parse never returns null. On malformed JSON it returns an instance with parseCompleted false;
 * otherwise the fields hold the payload values. Missing keys become empty strings, because
 * optString supplies "" for them.
 */
package it.taldalor.edicola.push;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushObject implements Serializable {

    public enum TYPE {ARTICOLO_DIGITALE, WEBVIEW, PAYWALL, ALERT};

    private String message;
    private TYPE action;
    private boolean parseCompleted;

    private String issueId;
    private String uri;

    private String source;
    private String articleId;
    private String edition;

    public static ParsePushObject parse(String json) {

        ParsePushObject out = new ParsePushObject();
        try {
            JSONObject jData = new JSONObject(json);
            out.message = jData.optString("alert");
            out.edition = jData.optString("edizione");
            out.issueId = jData.optString("issue_id");
            out.uri = jData.optString("uri");

            out.source = jData.optString("s");
            out.articleId = jData.optString("uri");

            // The short code under key o picks the action: da, wv and p map to the digital
            // article, web view and paywall types. Any other value, including a missing key, falls
            // back to ALERT.
            String action = jData.optString("o");
            if (action.equals("da")) {
                out.action = TYPE.ARTICOLO_DIGITALE;
            } else if (action.equals("wv")) {
                out.action = TYPE.WEBVIEW;
            } else if (action.equals("p")) {
                out.action = TYPE.PAYWALL;
            } else {
                out.action = TYPE.ALERT;
            }

            out.parseCompleted = true;
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so on failure every field, including
            // action, stays null.
            e.printStackTrace();
            out.parseCompleted = false;
        }

        return out;
    }

    public void setParseCompleted(boolean parseCompleted) {
        this.parseCompleted = parseCompleted;
    }

    /**
     * True only for non-empty alert text; since parse fills missing keys with "", a payload
     * without alert gives false.
     */
    public boolean isAlert() {
        return message != null && !message.equals("");
    }

    public boolean isParseCompleted() {
        return parseCompleted;
    }

    public String getMessage() {
        return message;
    }

    public TYPE getAction() {
        return action;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getUri() {
        return uri;
    }

    public String getSource() {
        return source;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getEdition() {
        return edition;
    }
}
