/*
 * Shows a single social object: an empty container layout with a titleless action bar, plus a
 * fragment picked by the intent's "socialObject_type" extra, which gets all intent extras as its
 * arguments.
 */
package de.caldero.single;

import android.os.Bundle;

import com.actionbarsherlock.view.Window;

import de.caldero.R;
import de.caldero.socialobject.SOFragment;

import helper.JQuery;
import helper.neu.CalderoActivity;

public class FeedSO extends CalderoActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emptylayout);
		// this avoids a complete overdraw of the canvas
		getWindow().setBackgroundDrawable(null);

		
		getSupportActionBar().setTitle("");

		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setIcon(R.drawable.ab_icon);


		setSupportProgressBarIndeterminateVisibility(false);
		
		String soType = getIntent().getStringExtra("socialObject_type");
		
		JQuery.d("Open SO with extras: "+getIntent().getExtras().toString());
		
		// On recreation the fragment manager restores the "feed" fragment itself, so adding it
		// again here would stack a duplicate.
		if (savedInstanceState == null) {

			SOFragment fragment = SOFragment.create(soType);
			fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction()
					.add(R.id.emptylayout, fragment, "feed").commit();
		}

	}

}
