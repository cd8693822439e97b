/*
 * Produces short relative labels by formatting the given date and its nearby days with the same
 * default-locale date format and comparing the strings. A match swaps the date for a word, German
 * when the default country code is DE and English otherwise. Any exception is logged and turned
 * into "???".
 */
package helper;

import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class DateFormatter {
	/**
	 * Takes milliseconds since the epoch and delegates to the Date overload.
	 */
	public static String autoFormat(long milliseconds) {
		return autoFormat(new Date(milliseconds));
	}
	public static String autoFormat(Date date) {
		String dateTime;
		try {
			DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
			DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

			// The day string is compared as text below, so two instants count as the same day
			// exactly when their medium-style dates are equal.
			String day = dateFormatter.format(date);
			String time = timeFormatter.format(date);

			String ccode = Locale.getDefault().getCountry();
			// Central European Time with daylight saving from the last Sunday in March to the last Sunday in October
			SimpleTimeZone CET = new SimpleTimeZone(0, "CET");
			CET.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2*60*60*1000);
			CET.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2*60*60*1000);
			// The calendar starts at the current instant; the zone only governs how the day steps
			// below move it.
			Calendar cal = GregorianCalendar.getInstance(CET);
			String today = dateFormatter.format(cal.getTime());
			// The two steps back give yesterday and then the day before yesterday.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String yesterday = dateFormatter.format(cal.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String dayBeforeYesterday = dateFormatter.format(cal.getTime());
			// In German the time gains " Uhr", so a date from yesterday comes out as "Gestern",
			// the time and " Uhr".
			if (ccode.equalsIgnoreCase("de")) {
				time += " Uhr";
				if (day.equals(today)) {
					dateTime = time;
				} else if (day.equals(yesterday)) {
					dateTime = "Gestern " + time;
				} else if (day.equals(dayBeforeYesterday)) {
					dateTime = "vor zwei Tagen " + time;
				} else {
					dateTime = day + " " + time;
				}
			} else {
				// A time formatted as 3:05 PM becomes 3:05 pm.
				time = time.replace("AM", "am");
				time = time.replace("PM", "pm");
				if (day.equals(today)) {
					dateTime = time;
				} else if (day.equals(yesterday)) {
					dateTime = "Yesterday " + time;
				} else if (day.equals(dayBeforeYesterday)) {
					dateTime = "Two days ago " + time;
				} else {
					dateTime = day + " " + time;
				}
			}
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
			dateTime = "???";
		}
		return dateTime;
	}
	/**
	 * Uses the same string comparison as autoFormat but leaves out the time, and checks tomorrow
	 * instead of two days ago; an exception is logged and falls through to "???".
	 */
	public static String autoFormatDay(Date date) {
		try {
			DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
			String day = dateFormatter.format(date);
			String ccode = Locale.getDefault().getCountry();
			SimpleTimeZone CET = new SimpleTimeZone(0, "CET");
			CET.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2*60*60*1000);
			CET.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2*60*60*1000);
			Calendar cal = GregorianCalendar.getInstance(CET);
			String today = dateFormatter.format(cal.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String yesterday = dateFormatter.format(cal.getTime());
			// Steps forward two days from yesterday, so the last date is tomorrow, not two days ago.
			cal.add(Calendar.DAY_OF_MONTH, 2);
			String tomorrow = dateFormatter.format(cal.getTime());
			if (ccode.equalsIgnoreCase("de")) {
				if (day.equals(today)) {
					return "Heute";
				} else if (day.equals(yesterday)) {
					return "Gestern";
				} else if (day.equals(tomorrow)) {
					return "Morgen";
				} else {
					return day;
				}
			} else {
				if (day.equals(today)) {
					return "Today";
				} else if (day.equals(yesterday)) {
					return "Yesterday";
				} else if (day.equals(tomorrow)) {
					return "Tomorrow";
				} else {
					return day;
				}
			}
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
		}
		return "???";
	}
}
