/*
 * A title-less dialog whose buttons set the user's presence status or toggle the "schleichen" mode
 * over HTTP GET. Each button shows a cancelable progress dialog and sends a request tagged with a
 * JsonCallback code. processData matches that code and stores the reply in default
 * SharedPreferences, as the int "status" or the boolean "schleichen". It then asks the hosting
 * MainNavigation to refresh its menu drawer and dismisses the dialog. The sneak button's label,
 * and the value it sends, both follow the stored "schleichen" flag.
 */
package de.caldero.misc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.caldero.MainNavigation;
import de.caldero.R;

import helper.JQuery;
import helper.neu.CalderoDialogFragment;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.Button;
import org.json.JSONException;
import org.json.JSONObject;

public class Status extends CalderoDialogFragment {
	/**
	 * These codes tag each JsonCallback and select the branch in processData, so they must differ
	 * from each other.
	 */
	protected static final int HTTP_SET_STATUS = 2;
	protected static final int HTTP_SET_SNEAK = 3;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog); 
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dial = super.onCreateDialog(savedInstanceState);
		// Tapping outside the dialog closes it without sending anything.
		dial.setCanceledOnTouchOutside(true);
		return dial;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.statusrow, container, false);
		// aq is created here, before any click listener below can use it to run requests.
		aq = new JQuery(getSupportActivity(), v);

		Button buttonOnline = (Button) v.findViewById(R.id.buttonOnline);
		Button buttonInvisible = (Button) v.findViewById(R.id.buttonInvisible);
		Button buttonDND = (Button) v.findViewById(R.id.buttonDND);
		Button buttonOffline = (Button) v.findViewById(R.id.buttonOffline);
		Button buttonSneak = (Button) v.findViewById(R.id.buttonSchleichen);
		// The listeners read these preferences at click time, so the sneak button always acts on
		// the currently stored flag.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		// The label switches to "deactivate" only when "schleichen" is stored as true.
		if (settings.contains("schleichen") && settings.getBoolean("schleichen", false))
			buttonSneak.setText(getString(R.string.status_schleichen_deactivate));
		
		buttonOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progressSend = new ProgressDialog(getSupportActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				// The four status buttons differ only in the number appended to the path: Online
				// sends 1, Invisible 4, DND 3 and Offline 0.
				aq.progress(progressSend).http_get("status/set/" + 1, new JsonCallback(HTTP_SET_STATUS));
			}
		});
		buttonInvisible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progressSend = new ProgressDialog(getSupportActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				aq.progress(progressSend).http_get("status/set/" + 4, new JsonCallback(HTTP_SET_STATUS));
			}
		});
		buttonDND.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progressSend = new ProgressDialog(getSupportActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				aq.progress(progressSend).http_get("status/set/" + 3, new JsonCallback(HTTP_SET_STATUS));
			}
		});
		buttonOffline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progressSend = new ProgressDialog(getSupportActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				aq.progress(progressSend).http_get("status/set/" + 0, new JsonCallback(HTTP_SET_STATUS));
			}
		});
		buttonSneak.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progressSend = new ProgressDialog(getSupportActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				// The button toggles: a stored true sends 0, and anything else sends 1. The flag
				// changes only when the reply arrives, so a second click before then sends the
				// same value again.
				if (settings.contains("schleichen") && settings.getBoolean("schleichen", false))
					aq.progress(progressSend).http_get("status/sneak/" + 0, new JsonCallback(HTTP_SET_SNEAK));
				else
					aq.progress(progressSend).http_get("status/sneak/" + 1, new JsonCallback(HTTP_SET_SNEAK));
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void processData(int code, JSONObject json) throws JSONException {
		if (code == HTTP_SET_STATUS) {
			// Both branches cast the host to MainNavigation, so this dialog must be shown from
			// that activity or a ClassCastException follows.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
			// The status is the first element of the "status" array, parsed as an int; for
			// example, {"status":["4"]} stores 4.
			settings.edit().putInt("status", Integer.valueOf(json.getJSONArray("status").getString(0))).commit();
			((MainNavigation)getSupportActivity()).updateMenuDrawer(settings.getString("infobox", ""));
			dismiss();
		} else if (code == HTTP_SET_SNEAK) {
			// sneak becomes true only when "sneakMode" is present and equals 1; a missing key or
			// any other value stores false.
			Boolean sneak = false;
			if (json.has("sneakMode"))
				if (json.getInt("sneakMode") == 1)
					sneak = true;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
			settings.edit().putBoolean("schleichen", sneak).commit();
			((MainNavigation)getSupportActivity()).updateMenuDrawer(settings.getString("infobox", ""));
			dismiss();
		}
	}
}
