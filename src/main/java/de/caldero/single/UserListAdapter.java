/*
 * Binds rows of the mailitem layout from raw items wrapped in VCard. Username, sex and age go into
 * a FeedHeaderView, the userpic into the icon, and an HTML subheader into the bottom text. Row
 * views are reused through convertView, and one JQuery is recycled onto each row.
 */
package de.caldero.single;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import de.caldero.R;
import de.caldero.mapi.VCard;

import helper.FeedHeaderView;
import helper.JQuery;
import helper.neu.CalderoAdapter;

import org.holoeverywhere.app.Activity;

public class UserListAdapter extends CalderoAdapter {

	Activity context;
	JQuery listAq;

	UserListAdapter(Activity context) {
		super();
		this.context = context;
		this.listAq = new JQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			convertView = context.getLayoutInflater().inflate(
					R.layout.mailitem, null);
		}
		// Any failure while binding is logged through JQuery.e, and the view is still returned.
		try {

			VCard vc = new VCard(getItem(position));

			JQuery aq = listAq.recycle(convertView);

			FeedHeaderView v = (FeedHeaderView) aq.id(R.id.toptext).getView();

			v.setUsername(vc.username);
			v.setMeta(vc.sex, vc.age, null);
			v.compile();

			aq.id(R.id.icon).imgSquare(vc.userpic);

			// getSubheader takes the localized "from" string, and its result is parsed as HTML.
			aq.id(R.id.bottomtext).text(Html.fromHtml(vc
					.getSubheader(context.getString(R.string.friendslist_from))));

		} catch (Exception e) {
			JQuery.e(e);
		}
		return convertView;
	}

}
