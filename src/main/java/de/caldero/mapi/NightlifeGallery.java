/*
 * Describes one nightlife photo gallery: location, event, date, counters, photographers, minimum
 * age and thumbnail. The package-private fields are read only through getters. The location and
 * event names are HTML-unescaped on each call.
 */
package de.caldero.mapi;

import helper.html.StringEscapeUtils;

import java.util.Date;

public class NightlifeGallery {
	Integer locationId;
	Integer eventId;
	Date date;
	String location;
	Integer pins;
	Integer comments;
	Integer visits;
	boolean hasIndex;
	String photographers;
	Integer minAge;
	Integer galleryId;
	Integer countPhotos;
	String event;
	String thumbnail;

	public Integer getLocationId() {
		return locationId;
	}

	public Integer getEventId() {
		return eventId;
	}

	public Date getDate() {
		return date;
	}

	public String getLocation() {
		return StringEscapeUtils.unescapeHtml(location);
	}

	public Integer getPins() {
		return pins;
	}

	public Integer getComments() {
		return comments;
	}

	public Integer getVisits() {
		return visits;
	}

	/**
	 * The primitive boolean reads false when never set, unlike the Integer fields, which read
	 * null.
	 */
	public boolean hasIndex() {
		return hasIndex;
	}

	public String getPhotographers() {
		return photographers;
	}

	public Integer getMinAge() {
		return minAge;
	}

	public Integer getGalleryId() {
		return galleryId;
	}

	public Integer getCountPhotos() {
		return countPhotos;
	}

	public String getEvent() {
		return StringEscapeUtils.unescapeHtml(event);
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
