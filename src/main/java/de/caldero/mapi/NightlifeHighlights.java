/*
 * Holds one list of nightlife events and one list of event-picture galleries, and exposes each
 * through its own getter.
 */
package de.caldero.mapi;

public class NightlifeHighlights {
	NightlifeEvent[] events;
	NightlifeGallery[] eventpics;
	
	public NightlifeEvent[] getEvents() {
		return events;
	}
	public NightlifeGallery[] getEventpics() {
		return eventpics;
	}

	
	
}
