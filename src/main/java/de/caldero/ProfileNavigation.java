package de.caldero;

import de.caldero.navigation.ProfilePager;

import helper.neu.SimpleHolderActivity;

import org.holoeverywhere.app.Fragment;

/**
 * Shows the profile of the user named in the extra "username" by hosting ProfilePager, which sets
 * the title and keeps its tab fragments in this activity's fragment manager.
 */
public class ProfileNavigation extends SimpleHolderActivity {

	@Override
	protected Fragment getFragment() {
		return (Fragment) ProfilePager.newInstance(getIntent().getStringExtra("username"));
	}
}
