/*
 * Builds toasts from text or string resources but does not show them, so each caller must call
 * show(); the shorter overloads pass no activity and a long duration.
 */
package helper;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.caldero.App;

import org.holoeverywhere.app.Activity;

public class Toaster extends SherlockFragment {

	public Toast toast(Activity act, String text, int time) {
		Toast toast;
		// Without an activity, the toast uses the activity this fragment is attached to.
		if (act == null)
			toast = Toast.makeText(getSherlockActivity(), text, time);
		else
			toast = Toast.makeText(act, text, time);
		return toast;
	}

	public Toast toast(String text, int time) {
		return toast(null, text, time);
	}

	public Toast toast(String text) {
		return this.toast(text, Toast.LENGTH_LONG);
	}

	public Toast toast(int resource) {
		return this.toast(App.getAppContext().getString(resource));
	}
}
