/*
 * Activity that shows one fragment, supplied by the subclass, inside an otherwise empty layout,
 * with a progress indicator in the title bar.
 */
package helper.neu;

import android.os.Bundle;

import com.actionbarsherlock.view.Window;

import de.caldero.R;

import org.holoeverywhere.app.Fragment;

/**
 * 
 * Mit dieser Klasse kann ein Fragment einem Activity hinzugefügt werden.
 * 
 */
public abstract class SimpleHolderActivity extends CalderoActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Feature 5: unbestimmter Fortschritt in der Titelleiste
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, which is why
		// requestWindowFeature comes first.
		setContentView(R.layout.emptylayout);

		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.ab_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(false);

		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// first creation avoids duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.emptylayout, getFragment(), "eventpics").commit();
		}
	}

	protected abstract Fragment getFragment();
}
