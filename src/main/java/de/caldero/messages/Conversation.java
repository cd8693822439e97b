/*
 * Hosts a conversation screen: an empty container layout that, on a first start only, gets a
 * ConversationFragment added under the tag "feed", with the launching intent's extras as the
 * fragment's arguments.
 */
package de.caldero.messages;

import android.os.Bundle;
import android.view.Window;

import de.caldero.R;

import helper.neu.CalderoActivity;

public class Conversation extends CalderoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView; asking later
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		/* Default settings */
		setContentView(R.layout.emptylayout);
		getWindow().setBackgroundDrawable(null);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setIcon(R.drawable.ab_icon);
		setSupportProgressBarIndeterminateVisibility(false);

		// After recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a duplicate.
		if (savedInstanceState == null) {
			/* First start. Launch conversation fragment */
			ConversationFragment fragment = new ConversationFragment();
			/* Pass params */
			fragment.setArguments(getIntent().getExtras());
			
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.emptylayout, fragment, "feed")
					.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	
}
