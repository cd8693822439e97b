/*
 * Base for announcements: it keeps per-class state in the default shared preferences and offers
 * day-based checks that subclasses combine in isValid. The constructor loads the last view time,
 * the don't-show flag and an install-or-update date from the package info, falling back to a
 * first-run date kept in preferences. setViewed and dontShowAgain each change one field and then
 * write both values back. Every key includes the runtime class name, so each subclass keeps its
 * own record.
 */
package de.caldero.announcements;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import helper.JQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.preference.PreferenceManager;

abstract class AnnouncementAbstract implements AnnouncementInterface {
	
	protected Activity activity;
	protected long appInstalled;
	protected long appUpdated;
	protected Date appInstalledOrUpdated;
	protected Resources res;
	protected Date lastView;
	protected Boolean dontShowAgain; 
	protected SharedPreferences settings;
	
	AnnouncementAbstract(Activity activity) {
		
		this.activity = activity;
		res = activity.getResources();  
		
		/**
		 * Einstellungen laden
		 */
		
		load();
	}
	
	private String lastViewKey() {
		// For AnnouncementRateApp this gives
		// announcement.de.caldero.announcements.AnnouncementRateApp.lastView.
		return "announcement." + getClass().getName() + ".lastView";
	}
	
	private String dontShowKey() {
		return "announcement." + getClass().getName() + ".dontShowAgain";
	}

	private String installedKey() {
		return "announcement." + getClass().getName() + ".installed";
	}

	
	private Date installDateFromSettings() {
		// A stored 0 means no date yet; the current time is then saved, so the first call fixes
		// the date and later calls return it.
		long timestamp = settings.getLong(installedKey(), 0L);
		if(timestamp == 0) {
			timestamp = new Date().getTime();
			settings.edit().putLong(installedKey(), timestamp).commit();
		}
		return new Date(timestamp);
	}

	
	private void load() {
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// With no stored value, lastView becomes the epoch, so the last-view check counts it as
		// long past.
		lastView = new Date(settings.getLong(lastViewKey(), 0L));
		dontShowAgain = settings.getBoolean(dontShowKey(), false);

		PackageManager pm = activity.getPackageManager(); 

		// Fall back to a stored first-run date when the package times are unavailable
		try {
			// appInstalled is only set here; on the fallback paths it stays 0, which
			// daysAfterFirstInstallation then reads as the epoch.
			appInstalled = pm.getPackageInfo(activity.getApplicationContext().getPackageName(), 0).firstInstallTime;
			appUpdated   =  pm.getPackageInfo(activity.getApplicationContext().getPackageName(), 0).lastUpdateTime;
			// The later of install and update time is used, so an update restarts the day count.
			appInstalledOrUpdated = new Date(Math.max(appInstalled, appUpdated));
		} catch (PackageManager.NameNotFoundException e) {
			appInstalledOrUpdated = installDateFromSettings();
		} catch (NoSuchFieldError e) {
			appInstalledOrUpdated = installDateFromSettings();
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat();
		JQuery.d("Announcement " + getClass().getName() + ", app installed: " + formatter.format(appInstalledOrUpdated));
		JQuery.d("Announcement " + getClass().getName() + ", last view: " + formatter.format(lastView));
	}

	private void store() {
		JQuery.d("Store " + getClass().getName() + ", last view: " + lastView.getTime());
		// Both lastView and dontShowAgain are written in one commit, so either setter also
		// persists the other value.
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		settings.edit().
		putLong(lastViewKey(),    lastView.getTime()).
		putBoolean(dontShowKey(), dontShowAgain).
		commit();
	}

	public void dontShowAgain() {
		dontShowAgain = true;
		store();
	}

	public void setViewed() {
		lastView = new Date();
		store();
	}

	public boolean isValid() {
		// Dont show again?
		if(dontShowAgain) {
			return false;
		}

		return true;
	}
	
	public String okCaption() {
		return null;
	}
	
	public String cancelCaption() {
		return null;
	}

	/**
	 * Clears hour, minute, second and millisecond, leaving the start of the day.
	 */
	private Date normalizeDate(Date date) {
		Calendar dC = Calendar.getInstance();
		dC.setTime(date);
		dC.set(Calendar.HOUR_OF_DAY, 0);
		dC.set(Calendar.MINUTE, 0);
		dC.set(Calendar.SECOND, 0);
		dC.set(Calendar.MILLISECOND, 0);
		return dC.getTime();
	}
	
	/**
	 * Today at the start of the day, shifted back by days. Called on the 10th with 5, it gives the
	 * 5th.
	 */
	private Date dateBeforeDays(int days) {
		Calendar dC = Calendar.getInstance();
		dC.setTime(new Date());
		dC.set(Calendar.HOUR_OF_DAY, 0);
		dC.set(Calendar.MINUTE, 0);
		dC.set(Calendar.SECOND, 0);
		dC.set(Calendar.MILLISECOND, 0);
		dC.add(Calendar.DAY_OF_MONTH, days*-1);
		return dC.getTime();
	}
	
	protected boolean daysAfterInstallationOrUpdate(int days) {
		// Compares day starts: with an update on the 3rd at 18:00 and days 2, on the 6th the 3rd
		// is before the 4th, so true; on the 5th it compares the 3rd with the 3rd and gives false.
		return normalizeDate(appInstalledOrUpdated).before(dateBeforeDays(days));
	}

	protected boolean daysAfterFirstInstallation(int days) {
		// Uses only the first install time, so updates do not restart this count.
		return normalizeDate(new Date(appInstalled)).before(dateBeforeDays(days));
	}

	protected boolean daysAfterLastView(int days) {
		return normalizeDate(lastView).before(dateBeforeDays(days));
	}
	
}
