/*
 * Settings screen built from the settings XML. Each preference row registered here first logs a
 * page view, then opens a site path with a title through WebProxy. The options menu offers the
 * about screen and logout. Logout closes the screen with the result code PREFERENCES_LOGOUT, which
 * the caller can check.
 */
package de.caldero.misc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.R;
import de.caldero.WebProxy;
import de.caldero.about.Index;

import helper.JQuery;

public class Preferences extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Result code set just before finishing on logout; public so the starting activity can compare
	 * it in onActivityResult.
	 */
	public static final int PREFERENCES_LOGOUT = 401;
	private static final int ABOUT_TERMS = 700;
	private static final int ABOUT_PRIVACY = 701;
	private static final int ABOUT_IMPRINT = 702;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings);

		// Each key must exist in R.xml.settings; otherwise findPreference returns null and this
		// call throws.
		findPreference("password").setOnPreferenceClickListener(this);
		findPreference("email").setOnPreferenceClickListener(this);
		findPreference("hometown").setOnPreferenceClickListener(this);
		findPreference("privacy").setOnPreferenceClickListener(this);
		findPreference("imprint").setOnPreferenceClickListener(this);
		findPreference("privacyterms").setOnPreferenceClickListener(this);
		findPreference("terms").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.addSubMenu(0, R.id.menu_itemAbout, 0, getString(R.string.menu_info)).getItem().setIcon(android.R.drawable.ic_menu_info_details);
		menu.addSubMenu(0, R.id.menu_itemLogout, 0, getString(R.string.menu_logout)).getItem().setIcon(R.drawable.menu_logout);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.menu_itemLogout: {
				setResult(PREFERENCES_LOGOUT);
				finish();
				break;
			}
			case R.id.menu_itemAbout: {
				JQuery.trackPageView(this, "About/Info");
				startActivity(new Intent(this, Index.class));
				break;
			}
			// Unhandled items return false so other handlers can take them.
			default:
				 return false;
		}
		return true;
	}
	
	/**
	 * url is a site path such as /settings/password; it and the title are passed to
	 * WebProxy.openTouchUrlInWebView.
	 */
	private void openUrl(String url, String title) {
		WebProxy w = new WebProxy(this);
		w.openTouchUrlInWebView(url, title);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are tested one by one against the seven registered above. Every path returns true,
		// marking the click as handled.
		if (preference.getKey().equals("password")) {
			JQuery.trackPageView(this, "settings/editPassword");
			openUrl("/settings/password", getString(R.string.settings_password));
		} else if (preference.getKey().equals("email")) {
			JQuery.trackPageView(this, "settings/editEmail");
			openUrl("/settings/email", getString(R.string.settings_email));
		} else if (preference.getKey().equals("hometown")) {
			JQuery.trackPageView(this, "settings/editLocation");
			openUrl("/settings/location", getString(R.string.settings_hometown));
		} else if (preference.getKey().equals("privacy")) {
			JQuery.trackPageView(this, "settings/editPrivacy");
			openUrl("/settings/privacy", getString(R.string.settings_privacy));
		} else if (preference.getKey().equals("imprint")) {
			JQuery.trackPageView(this, "settings/imprint");
			openUrl("/about/imprint", getString(R.string.lay_agbtos_imprintlabel));
		}else if (preference.getKey().equals("privacyterms")) {
			JQuery.trackPageView(this, "settings/privacyTerms");
			openUrl("/about/privacy", getString(R.string.lay_agbtos_privacylabel));
		}else if (preference.getKey().equals("terms")) {
			JQuery.trackPageView(this, "settings/terms");
			openUrl("/about/tos", getString(R.string.lay_agbtos_termslabel));
		}
		return true;
	}
}
