/*
 * Loads one blog entry by the author and entry id packed in the social object identifier, shows it
 * in the inherited web view header, and adds an edit menu item when the logged-in user wrote it.
 * init starts the request, and its JSON comes back through processData under the HTTP_LOAD_BLOG
 * action id. processData parses the entry, fills the inherited comment and like state and sets
 * isOwn. It then rebuilds the menu, so onCreateOptionsMenu sees the new isOwn, and editBlog opens
 * the About activity in blog mode.
 */
package de.caldero.socialobject;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.R;
import de.caldero.mapi.BlogItem;
import de.caldero.misc.About;

import helper.JQuery;
import helper.UserContext;
import helper.neu.CalderoFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogFragment extends WebContent {

	/**
	 * Action id that routes the blog response to the branch in processData; any other id goes to
	 * the parent.
	 */
	public static int HTTP_LOAD_BLOG = 15;
	/**
	 * Stays false until a loaded entry's userId matches the logged-in user, and only then is the
	 * edit item added.
	 */
	private boolean isOwn = false;
	
	@Override
	protected void setupView(LayoutInflater inflater) {			
		this.getSupportActivity().getSupportActionBar().setTitle(R.string.header_blogentry);
		super.setupView(inflater);
	}


	@Override
	protected void init() {
		// Part 0 is the author name and part 1 the blog id, so parts {user1, 42} request
		// user1/blog/get/42.
		String[] parts = socialObject.getIdentifierParts();
		String blogid = parts[1];
		String username = parts[0];

		aq.http_get(username + "/blog/get/" + blogid, new CalderoFragment.JsonCallback(HTTP_LOAD_BLOG));
		aq.id(R.id.linSocialLoader).clicked(this);
		aq.id(R.id.headerText).clicked(this);
	}


	@Override
	public void processData(int actionID, JSONObject data) throws JSONException {
		if (actionID == HTTP_LOAD_BLOG) {			
			// Two display formats, one for the full timestamp and one for the day, plus the
			// server's source format, all handed to BlogItem for parsing.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
			SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");		
			SimpleDateFormat sdfOrig = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			BlogItem blogitem;
			try {
				blogitem = new BlogItem(sdf, dateDay, sdfOrig, data);				
								
				isOwn = UserContext.getInstance().isLoggedInUser(blogitem.userId);
				
				// The menu is rebuilt only while attached, so the edit item appears once isOwn is
				// known.
				if (getSupportActivity() != null) {
					getSupportActivity().invalidateOptionsMenu();
				}
				
				this.socialObject_id = blogitem.socialObject_id;
				this.socialObject_type = blogitem.socialObject_type;
				this.commentsCount = blogitem.comments;
				this.likesHolder.likesCount = blogitem.likes;		

				setTextWebview(blogitem.title, blogitem.text, blogitem.isPinned, blogitem.getDate());			
				this.setComments();

			} catch (ParseException e) {
				JQuery.e(e);
			}			
		
		} else {
			super.processData(actionID, data);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isOwn) {
	        // Order 4 sets its place among the parent's menu items.
	        MenuItem item = menu.add(0, R.id.menu_edit, 4, getString(R.string.about_blogedit));
	        item.setIcon(android.R.drawable.ic_menu_edit);
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit is handled here and reported as consumed; every other item is left to the parent.
        boolean ret = true;
        if(item.getItemId() == R.id.menu_edit) {
        	editBlog(); 
        } else {
        	ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

	public void editBlog() {
		String blogid = this.socialObject_id;
		
		
		String username = UserContext.getInstance().getUsername();
		// The id sent is the text after the last underscore of socialObject_id, so blog_7_123
		// gives 123, and a value with no underscore is sent whole; title, text and pin state come
		// from the fragment's launch bundle, not from the loaded entry.
		this.startActivityForResult(new Intent(getSupportActivity(), About.class).putExtra("modus", "blog").putExtra("username", username).putExtra("title", getIntent().getString("title")).putExtra("text", getIntent().getString("text")).putExtra("isPinned", getIntent().getBoolean("isPinned", false)).putExtra("blogid", this.socialObject_id.substring(blogid.lastIndexOf("_")  + 1)), 1997);
	}
}
