/*
 * Holds one nightlife event with its location, schedule, coordinates, flyer, counters and address.
 * Nothing in this class assigns the package-private fields; the getters return them and unescape
 * HTML entities in the event and location names. getStartDateTime and getEndDateTime join a date
 * string, a time and ":00", then parse the result with the ISO 8601 format built by
 * Gson.DateTypeAdapter.
 */
package de.caldero.mapi;

import helper.Gson;
import helper.JQuery;
import helper.html.StringEscapeUtils;

import java.text.ParseException;
import java.util.Date;

public class NightlifeEvent {
	Integer eventId;
	String eventName;
	Integer locationId;
	String locationName;
	String start;
	String startTime;
	String end;
	String endTime;
	float longitude;
	float latitude;
	String benefit;
	String description;
	String thumbnail;
	String flyer;
	Integer flyerHeight;
	Integer flyerWidth;
	Boolean hasBenefit;
	Integer hasFlyer;
	Integer checkins;
	Integer submissions;
	Integer comments;
	Address address;

	public String getEventName() {
		return StringEscapeUtils.unescapeHtml(eventName);
	}

	public Integer getEventId() {
		return eventId;
	}

	public String getLocationName() {
		return StringEscapeUtils.unescapeHtml(locationName);
	}

	public Integer getLocationId() {
		return locationId;
	}

	public String getStart() {
		return start;
	}

	public String getStartTime() {
		return startTime;
	}

	public Date getStartDateTime() {
		try {
			// Example: start d with startTime 20:30 is parsed as "d 20:30:00". A parse failure is
			// reported and returns the current time instead of throwing.
			return Gson.DateTypeAdapter.buildIso8601Format().parse(start + " " + startTime + ":00");
		} catch (ParseException e) {
			JQuery.e(e);
			return new Date();
		}
	}

	public String getEnd() {
		return end;
	}

	public String getEndTime() {
		return endTime;
	}

	public Date getEndDateTime() {
		try {
			// Same rule as the start: an unparsable end is reported and falls back to the current
			// time.
			return Gson.DateTypeAdapter.buildIso8601Format().parse(end + " " + endTime + ":00");
		} catch (ParseException e) {
			JQuery.e(e);
			return new Date();
		}
	}

	public String getBenefit() {
		return benefit;
	}

	public Boolean getHasBenefit() {
		return hasBenefit;
	}

	public Integer getCheckins() {
		return checkins;
	}

	public Integer getSubmissions() {
		return submissions;
	}

	public Integer getComments() {
		return comments;
	}

	public Address getAddress() {
		return address;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getFlyer() {
		return flyer;
	}

	public Integer getHasFlyer() {
		return hasFlyer;
	}

	public Integer getFlyerWidth() {
		return flyerWidth;
	}

	public Integer getFlyerHeight() {
		return flyerHeight;
	}

	/**
	 * A non-static inner class, so each Address belongs to an enclosing NightlifeEvent instance.
	 */
	public class Address {
		String street;
		String zipcode;
		String city;

		public String getStreet() {
			return street;
		}

		public String getZipcode() {
			return zipcode;
		}

		public String getCity() {
			return city;
		}
	}
}
