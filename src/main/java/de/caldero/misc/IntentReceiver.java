package de.caldero.misc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import de.caldero.MainNavigation;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.Splash;
import de.caldero.mapi.SocialObject;
import de.caldero.single.FeedSO;
import de.caldero.single.PhotoSingle;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;

public class IntentReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title bar and a transparent content view, so nothing visible appears while the intent
		// is forwarded.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		View v = new View(this);
		v.setBackgroundColor(Color.TRANSPARENT);
		setContentView(v);

		Intent intentRecv = getIntent();
		Log.d("CALDERO!", "Received Intent: " + intentRecv.getDataString() + ", extras: " + (intentRecv.getExtras()!=null ? intentRecv.getExtras().toString():""));
		
		// getData is checked first because getDataString is null without data, and equals would
		// then throw.
		if (intentRecv.getData() != null && intentRecv.getDataString().equals("caldero://")) { //homepage
			startActivity(new Intent(this, MainNavigation.class));
		}// Share content from other App via crossaction
		else if (getIntent().getType() != null && intentRecv.getAction().equals(Intent.ACTION_SEND)) {
			// The outer condition already checked that the type is not null.
			if (intentRecv.getType().contains("image/")) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				// An empty or missing sessionId sends the share to Splash with the photo flag;
				// otherwise the stored login and the shared stream's URI go to MainNavigation.
				if (settings.getString("sessionId", "").equals("")) {
					startActivity(new Intent(getApplicationContext(),Splash.class).putExtra("photo", true));
					finish();
				} else {
					startActivity(new Intent(this, MainNavigation.class)
							.putExtra("username",
									settings.getString("login", ""))
							.putExtra(
									"uri",
									intentRecv.getExtras()
											.getParcelable(Intent.EXTRA_STREAM)
											.toString()));
				}
				finish();
			} else if (intentRecv.getType().contains("text/")) {
				try {
					/* Selected text */
					final String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
					Log.w("CALDERO!", sharedText);
					
					// The list order fixes the index read in onClick: 0 status, 1 message, 2 mail,
					// 3 guestbook. The first label is the check-status string with "als " and "as
					// " removed.
					CharSequence[] items = {
							getString(R.string.lay_photouploaddialog_checkstatus).replace("als ", "").replace("as ", ""), 
							getString(R.string.friend_message), 
							getString(R.string.friend_mail), 
							getString(R.string.friend_guestbook)
							};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.friend_sendas));
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// Status
									if (item == 0) {
										// Each choice opens About with a modus naming the target
										// and the shared text.
										startActivity(new Intent(getApplicationContext(),About.class).putExtra(
														"modus", "status")
														.putExtra("text", sharedText));
									}
									// Message
									if (item == 1) {
										startActivity(new Intent(getApplicationContext(),About.class).putExtra("modus","message").putExtra("text", sharedText));
									}
									// Mail
									if (item == 2) {
										startActivity(new Intent(getApplicationContext(),About.class).putExtra("modus", "mail").putExtra("text", sharedText));
									}
									// Guestbook
									if (item == 3) {
										startActivity(new Intent(getApplicationContext(),About.class).putExtra("modus", "guestbook").putExtra("text", sharedText));
									}
									finish();
								}
							});
					AlertDialog alert = builder.create();
					// Listener, wenn nix ausgewählt
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							// Closing the dialog without a choice still finishes the activity, so
							// the invisible screen does not stay open.
							finish();
						}
					});
					alert.show();
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
					Log.w("CALDERO!", "", e);
				}
			}
		}
		// Photolinks in the TouchFeed on the server
		else {
			try {
				String data = getIntent().getData().toString();
				String uri = data.replace("=\"/", "").replace("\"", "");
				if (uri.startsWith("caldero://i.kw.cx") || uri.startsWith("http://i.kw.cx")) {
					startActivity(new Intent(this, About.class)
					.putExtra("url", uri.replace("caldero://", "http://")).putExtra("modus", "inetpic"));
					finish();
				} else if (uri.contains("/blog")) {
					String username, blogid;
					uri = uri.replace("caldero://", "");
					// A blogid extra takes priority over parsing, and the username then comes from
					// vcard_username.
					if (getIntent().hasExtra("blogid")) {
						username = getIntent().getStringExtra("vcard_username");
						blogid = getIntent().getStringExtra("blogid");
					} else {
						// Shortlink
						username = uri.substring(0, uri.indexOf("/blog"));
						// Example: name/blog/entry/42/title gives username name (text before
						// /blog) and, after entry/, the id 42.
						int blogidstart = uri.indexOf("entry/") + 6;
						// The id ends at the next slash, or at the end of a link without one.
						blogid = uri.substring(blogidstart).split("/")[0];
					}
					String[] parts = {username, blogid};
					// Only the type and id taken from this object reach FeedSO.
					SocialObject so = new SocialObject("Profile_Blog_Entry", parts);
					// start FeedSO Fragment-Activity
					Intent intent = new Intent(this, FeedSO.class);
					intent.putExtra("socialObject_type", so.getType());
					intent.putExtra("socialObject_id", so.getId());
					startActivity(intent);
					finish();
				} else if (uri.contains("/photos") && uri.endsWith("#comments_new")) {
					// Direct link to commentfield
					uri = uri.replace("caldero://", "").replace("/#comments_new", "");
					String url = uri.substring(0, uri.indexOf("/"))
							+ "/photos/show/0/"
							+ uri.substring(uri.lastIndexOf("/") + 1)
							+ "/0?__env=json";
					Intent intent = new Intent(this, PhotoSingle.class);
					intent.putExtra("url", url);
					intent.putExtra("id", "0");
					intent.putExtra("comingFromFeed", true);
					startActivity(intent);
					finish();
				} else if (uri.contains("/photos") && uri.contains("linkedPhoto")) {
					openLink(uri.replace("caldero://", getString(R.string.base_normal)+"/"), getString(R.string.intentreceiver_linkedphotoimpossible));
					
				} else if (uri.contains("/photo/")) {
					// Link to a photo in an album
					uri = uri.replace("caldero://", "").replace("#comments_new", "").replace("photos/photo/", "");
					String username = uri.substring(0, uri.indexOf("/"));
					String album = uri.substring(uri.indexOf("/") + 1, uri.lastIndexOf("/"));
					String id = uri.substring(uri.lastIndexOf("/") + 1);

					String url = username + "/photos/show/" + album + "/" + id
							+ "/0?__env=json";
					Intent intent = new Intent(this, PhotoSingle.class);
					intent.putExtra("url", url);
					intent.putExtra("id", "0");
					intent.putExtra("comingFromFeed", true);
					startActivity(intent);
					finish();
				} else if (uri.equals("caldero://0")) {
					Toast.makeText(getApplicationContext(), getString(R.string.intentreceiver_notsupported), Toast.LENGTH_LONG).show();
					finish();
				} else if (uri.replace("caldero://", "").contains("/") && 
						uri.replace("caldero://", "").indexOf("/") != uri.replace("caldero://", "").length() - 1) { // caldero://profil/bild
					if(uri.contains("caldero://")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.replace("caldero://", getString(R.string.base_normal)+"/")));
						startActivity(intent);
						finish();
					}
				} else {
					// Open Profile
					Intent intent = new Intent(this, ProfileNavigation.class);
					intent.putExtra("username", uri.replace("caldero://", "").replace("/", ""));
					startActivity(intent);
					finish();
				}

			} catch (NullPointerException e) {
				// A null getData() makes toString throw here; the exception is only logged.
				Log.w("CALDERO!", "", e);
			}
		}
	}

	/**
	 * Shows the message, a shortened URL and a question whether to open it in the browser. Yes
	 * opens the full URL with ACTION_VIEW, No does nothing more, and every way the dialog closes
	 * finishes the activity through the dismiss listener.
	 */
	private void openLink(String url, String message) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Held in a final local so the anonymous click listener can read it.
    	final String finalurl = url;
    	String shorturl = url;
    	// URLs longer than 35 characters are cut to their first 32 plus "...", so the shown text
    	// never exceeds 35 characters.
    	if(shorturl.length()>35){
    		shorturl = shorturl.substring(0, 32)+"...";
    	}
		builder.setMessage(Html.fromHtml(message+
		"<br><br><small>"+shorturl+"</small><br>"+
		getString(R.string.intentreceiver_openinbrowser)))
    	       .setCancelable(true)
    	       .setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	               Intent intent = new Intent(android.content.Intent.ACTION_VIEW,	Uri.parse(finalurl)); 
    	               IntentReceiver.this.startActivity(intent);
    	           }
    	       })
    	       .setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	            
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	//Listener, wenn nix ausgewählt
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
        });
    	alert.show();
    }
}
