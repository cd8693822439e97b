/*
 * Hosts one gallery fragment and copies "title" and "galleryId" from the launching intent, where a
 * missing galleryId becomes 0.
 */
package de.caldero.nightlife;

import helper.neu.SimpleHolderActivity;

import org.holoeverywhere.app.Fragment;

public class NightlifeEventpicsGalleryHolder extends SimpleHolderActivity {

	@Override
	protected Fragment getFragment() {
		NightlifeEventpicsGallery f = new NightlifeEventpicsGallery();
		f.setTitle(getIntent().getStringExtra("title"));
		f.setGalleryId(getIntent().getIntExtra("galleryId", 0));
		return f;
	}

}
