package helper.neu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by CalderoFragment and therefore by every fragment subclass.
 */
public interface CalderoListener {
	/**
	 * Für JQuery Listener Antworten
	 */
	public void processData(int httpCode, JSONObject json) throws JSONException;
}
