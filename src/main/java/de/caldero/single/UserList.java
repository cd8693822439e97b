/*
 * Hosts a UserListFragment in an otherwise empty layout and passes the launching intent's extras
 * through as its arguments. An optional "title" extra replaces the action bar title. The TYPE_
 * constants are values for the "type" extra, which the fragment combines with "reference" to build
 * its request URL.
 */
package de.caldero.single;

import android.os.Bundle;
import android.view.Window;

import de.caldero.R;

import helper.neu.CalderoActivity;

public class UserList extends CalderoActivity {

	/**
	 * Values for the "type" extra; the fragment URL-encodes them into the userlist request path.
	 */
	public static final String TYPE_BLOG_SUBSCRIBERS = "Subscribers";
	public static final String TYPE_BLOG_SUBSCRIPTIONS = "Subscriptions";
	public static final String TYPE_FRIENDS = "Friends";
	public static final String TYPE_FAN = "Fan";
	public static final String TYPE_STARS = "Star";
	public static final String TYPE_FAVORITES = "Favorites";
	public static final String TYPE_COMMON_FRIENDS = "CommonFriends";
	public static final String TYPE_IGNORED_MEMBERS = "IgnoredMembers";
	public static final String TYPE_EVENT = "Event";
	public static final String TYPE_EVENT_CHECKINS = "EventCheckins";
	public static final String TYPE_SO_LIKES = "SocialObjectLikes";
	public static final String TYPE_RANKING = "Ranking";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, which is why this comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptylayout);

		if (getIntent().getStringExtra("title") != null)
			getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

		UserListFragment list = new UserListFragment();
		list.setArguments(getIntent().getExtras());

		// The fragment goes into the emptylayout container under the tag "userlist".
		getSupportFragmentManager().beginTransaction()
				.add(R.id.emptylayout, list, "userlist").commit();
	}
}
