/*
 * Shows at most one announcement per call to get, and none if one was shown within the past 24
 * hours. It keeps one global last-view time in the default shared preferences, separate from each
 * announcement's own record. Candidates are tried in list order, and the first whose isValid holds
 * is shown.
 */
package de.caldero.announcements;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;

public class Announcements {
	
	private Activity activity;
	private boolean testMode = false;
	private SharedPreferences settings;
	public Date lastView;
	
	public Announcements(Activity activity) {
		this.activity = activity;
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		
		load();
	}
	
	private void load() {
		lastView = new Date(settings.getLong("announcement.lastView", 0L));
	}

	private void store() {
		settings.edit().
		putLong("announcement.lastView", lastView.getTime()).
		commit();
	}

	public void get() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.HOUR, -24);
		
		// With lastView at 10:00 yesterday and now 11:00, the cutoff is 11:00 yesterday and
		// lastView is not after it, so announcements are tried; testMode skips this check.
		if(testMode || !lastView.after(c.getTime())) {
			List<AnnouncementInterface> announcements = new ArrayList<AnnouncementInterface>();
			// Add Announcements here
			announcements.add(new AnnouncementRateApp(activity)); 
			
			for (AnnouncementInterface announcement : announcements) {
				if(announcement.isValid()) {
					announcement.execute();
					// The global time is stored only when something was shown, so a call with no
					// valid announcement leaves the pause unchanged.
					lastView = new Date();
					store();
					break;
				}
			}
		}
	}
}
