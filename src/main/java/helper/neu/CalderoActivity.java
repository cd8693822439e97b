/*
 * Base activity that creates the JQuery helper and the shared UserContext in onCreate, enables the
 * home-as-up button, and reports app activation to the Facebook SDK in onResume. Its inner
 * callback classes bind themselves to this activity and its helper.
 */
package helper.neu;

import android.os.Bundle;
import android.widget.AbsListView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AppEventsLogger;

import de.caldero.R;

import helper.JQuery;
import helper.UserContext;

import org.holoeverywhere.app.Activity;
import org.json.JSONException;
import org.json.JSONObject;

public class CalderoActivity extends Activity implements CalderoListListener, CalderoListener {
	protected JQuery aq;
	protected final String TAG = "CALDERO!";
	private UserContext userContext;
	
	/**
	 * Ignores whatever the request returns.
	 */
	protected class StringCallback extends AjaxCallback<String> {

		public StringCallback() {
		}

		@Override
		public void callback(String url, String json, AjaxStatus status) {
		}
	}
	
	public CalderoActivity() {
		super();
	}

	/**
	 * The inner callbacks read aq in their constructors, so they must be created after onCreate or
	 * they get a null helper.
	 */
	public abstract class GsonCallback<T> extends JQuery.GsonCallback<T> {

		public GsonCallback(java.lang.Class<T> type) {
			super(type);
			setActivity(CalderoActivity.this);
			setjQuery(CalderoActivity.this.aq);
		}
	}
	
	public abstract class AjaxJsonCallback extends JQuery.CalderoAjaxCallback {

		public AjaxJsonCallback() {
			setActivity(CalderoActivity.this);
			setjQuery(CalderoActivity.this.aq);
		}
	}
	
	public class JsonCallback extends JQuery.JsonListenerCallback {
		 public JsonCallback(int requestCode) {
			 super(requestCode);
			 setActivity(CalderoActivity.this);
			 setjQuery(CalderoActivity.this.aq);
		 }
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		userContext = UserContext.getInstance();
		aq = new JQuery(this);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.app_id));
	}
	

	/**
	 * No-op hooks for subclasses that receive JSON responses or list-end events.
	 */
	@Override
	public void processData(int requestCode, JSONObject json)
			throws JSONException {

	}

	@Override
	public void scrolledBottom(AbsListView listview, int scrollstate) {
	
	}

	/**
	 * Home finishes the activity; every other item returns false and is left unhandled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		
		default:
			return false;
		}
	}
	
	/**
	 * Does nothing if called before onCreate, while aq is still null.
	 */
	public void setAqMenuItem(MenuItem item) {
		if (aq != null) {
			aq.setMenuItem(item);
		}
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
}
