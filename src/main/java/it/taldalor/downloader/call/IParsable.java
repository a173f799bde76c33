/*
 * Implemented by types that build a result of type C from JSON text.
 */
package it.taldalor.downloader.call;

import org.json.JSONException;

public interface IParsable<C> {
	C parseJson(String json) throws JSONException;
}
