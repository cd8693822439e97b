/*
 * Hosts a NightlifeEvents fragment as the content of a simple holder activity.
 */
package de.caldero.nightlife;

import helper.neu.SimpleHolderActivity;

import org.holoeverywhere.app.Fragment;

public class NightlifeEventsHolder extends SimpleHolderActivity {

	@Override
	protected Fragment getFragment() {
		return new NightlifeEvents();
	}
}
