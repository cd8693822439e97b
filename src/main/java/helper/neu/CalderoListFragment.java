package helper.neu;

import de.caldero.AdManager;
import de.caldero.R;

import helper.JQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ListFragment Implementierung. 
 * Erbt alles, was die Klasse {@link CalderoFragment} bietet und im Zusammenhang mit Listen benötigt wird.
 * 
 */
public abstract class CalderoListFragment extends AbstractListFragment
		implements CalderoListListener {
	protected CalderoAdapter adapter;

	@Override
	protected void showAd() {
		if (!AdManager.adsEnabled())
			return;
		aq.id(R.id.ad_container).gone();
		try {
			// The ad placeholder is a JSONObject with ISBADAD at position 0. It is inserted only
			// if the list is empty or does not already start with it, so repeated calls add at
			// most one.
			if ((adapter.getCount() > 0 && !adapter.getItem(0).has("ISBADAD"))
					|| adapter.getCount() == 0) {
				loadRectBanner();
				adapter.add(0, new JSONObject().put("ISBADAD", true));
				adapter.notifyDataSetChanged();
				// Hack für das Einfügen der Ad...
			}
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}

	@Override
	protected boolean hasItems() {
		// A list holding only the ad placeholder counts as empty.
		return adapter != null
				&& adapter.getCount() != 0
				&& !(adapter.getCount() == 1 && adapter.getItem(0).has("ISBADAD"));
	}

	@Override
	protected void reachedEnd() {
		// Clearing urlNext and the footer marks that no further page follows.
		urlNext = null;
		aq.removeFooter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
