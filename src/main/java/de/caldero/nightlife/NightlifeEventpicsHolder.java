/*
 * Hosts the gallery list, creating a new fragment each time getFragment is called.
 */
package de.caldero.nightlife;

import helper.neu.SimpleHolderActivity;

import org.holoeverywhere.app.Fragment;

public class NightlifeEventpicsHolder extends SimpleHolderActivity {

	@Override
	protected Fragment getFragment() {
		return new NightlifeEventpics();
	}

}
