/*
 * Pairs a NightlifeEvent with the viewer's flags for whether check-in is possible, is done, and
 * whether a submission was made.
 */
package de.caldero.mapi;

public class NightlifeEventMeta {
	NightlifeEvent event;
	Boolean canCheckIn;
	Boolean isCheckedIn;
	Boolean isSubmitted;

	public NightlifeEvent getEvent() {
		return event;
	}

	public Boolean getCanCheckIn() {
		return canCheckIn;
	}

	public Boolean getCheckedIn() {
		return isCheckedIn;
	}

	public Boolean getSubmitted() {
		return isSubmitted;
	}
}
