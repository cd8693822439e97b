package helper.neu;

import android.widget.AbsListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData has the same signature as in CalderoListener, so one method satisfies both.
 */
public interface CalderoListListener {
	public void scrolledBottom(AbsListView view, int scrollState);
	public void processData(int httpCode, JSONObject json) throws JSONException;
	
}
