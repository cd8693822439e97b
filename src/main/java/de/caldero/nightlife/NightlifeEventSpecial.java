/*
 * Shows the event special screen, titled with the special action label and displaying the current
 * user's name from getUserContext; it reads no intent extras, so it looks the same for every
 * event.
 */
package de.caldero.nightlife;

import android.os.Bundle;
import android.view.Window;

import de.caldero.R;

import helper.neu.CalderoActivity;

public class NightlifeEventSpecial extends CalderoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nightlife_event_special);

        getSupportActionBar().setTitle(R.string.nightlife_action_special);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ab_icon);

        aq.id(R.id.username).text(getUserContext().getUsername());
    }
}
