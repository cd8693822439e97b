package helper;

import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class DateFormatter {
	public static String autoFormat(long milliseconds) {
		return autoFormat(new Date(milliseconds));
	}
	public static String autoFormat(Date date) {
		String dateTime;
		try {
			// Relative labels compare formatted day strings, not timestamps, so "today" means the
			// same calendar day as printed by the default formatter.
			DateFormat dateFormatter2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
			DateFormat timeFormatter2 = DateFormat.getTimeInstance(DateFormat.SHORT);

			String date1 = dateFormatter2.format(date);
			String time1 = timeFormatter2.format(date);

			// Only a country code of DE gets German wording; German speakers in other countries
			// get English.
			String ccode = Locale.getDefault().getCountry();
			// Central European Time with daylight saving from the last Sunday in March to the last Sunday in October
			SimpleTimeZone CET = new SimpleTimeZone(0, "CET");
			// Only the day stepping of the calendar below uses this zone; every string is
			// formatted in the formatter's own zone.
			CET.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2*60*60*1000);
			CET.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2*60*60*1000);
			Calendar cal = GregorianCalendar.getInstance(CET);
			String date2 = dateFormatter2.format(cal.getTime());
			// After these two steps, date3 is yesterday and date4 is the day before yesterday.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String date3 = dateFormatter2.format(cal.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String date4 = dateFormatter2.format(cal.getTime());
			if (ccode.equalsIgnoreCase("de")) {
				time1 += " Uhr";
				if (date1.equals(date2)) {
					dateTime = time1;
				} else if (date1.equals(date3)) {
					dateTime = "Gestern " + time1;
				} else if (date1.equals(date4)) {
					dateTime = "vor zwei Tagen " + time1;
				} else {
					dateTime = date1 + " " + time1;
				}
			} else {
				// Lowercases the marker, e.g. "3:05 PM" becomes "3:05 pm".
				time1 = time1.replace("AM", "am");
				time1 = time1.replace("PM", "pm");
				if (date1.equals(date2)) {
					dateTime = time1;
				} else if (date1.equals(date3)) {
					dateTime = "Yesterday " + time1;
				} else if (date1.equals(date4)) {
					dateTime = "Two days ago " + time1;
				} else {
					dateTime = date1 + " " + time1;
				}
			}
		} catch (Exception e) {
			// Any failure gives the placeholder "???" instead of throwing to the caller.
			Log.w("CALDERO!", "", e);
			dateTime = "???";
		}
		return dateTime;
	}
	public static String autoFormatDay(Date date) {
		try {
			DateFormat dateFormatter2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
			String date1 = dateFormatter2.format(date);
			String ccode = Locale.getDefault().getCountry();
			SimpleTimeZone CET = new SimpleTimeZone(0, "CET");
			CET.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2*60*60*1000);
			CET.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2*60*60*1000);
			Calendar cal = GregorianCalendar.getInstance(CET);
			String date2 = dateFormatter2.format(cal.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			String date3 = dateFormatter2.format(cal.getTime());
			// Steps forward two days from yesterday, so date4 is tomorrow, not two days ago.
			cal.add(Calendar.DAY_OF_MONTH, 2);
			String date4 = dateFormatter2.format(cal.getTime());
			if (ccode.equalsIgnoreCase("de")) {
				if (date1.equals(date2)) {
					return "Heute";
				} else if (date1.equals(date3)) {
					return "Gestern";
				} else if (date1.equals(date4)) {
					return "Morgen";
				} else {
					return date1;
				}
			} else {
				if (date1.equals(date2)) {
					return "Today";
				} else if (date1.equals(date3)) {
					return "Yesterday";
				} else if (date1.equals(date4)) {
					return "Tomorrow";
				} else {
					return date1;
				}
			}
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
		}
		// Reached only when formatting threw.
		return "???";
	}
}
