package util;

import org.json.JSONObject;

/**
 * Receives the answer of an ApiRequest on the main thread.
 */
public interface ApiRequestListener {
	public void onData(JSONObject data);

	/**
	 * no is the HTTP status, or 0 when no status was received; msg is the exception's text.
	 */
	public void onError(int no, String msg);
}
