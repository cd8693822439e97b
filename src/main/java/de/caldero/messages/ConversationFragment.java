/*
 * Shows one message conversation with another user and lets the signed-in user reply with text,
 * emoji and an uploaded image. Requests are started through aq with a JsonCallback tagged by one
 * of the HTTP_ codes, and processData branches on that code to update the screen. The conversation
 * id and channel come from the fragment arguments that getIntent returns. Incoming-message
 * broadcasts reload the thread, and the menu offers delete, ban, report, reload and
 * forward-as-ticket. Delete, send and forward report back to the caller through the activity
 * result and can finish the activity.
 */
package de.caldero.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.ImageProxy;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.Report;
import de.caldero.WebProxy;
import de.caldero.emoji.Keyboard;
import de.caldero.mapi.MessageItem;
import de.caldero.mapi.VCard;
import de.caldero.socialobject.OptinManager;

import helper.JQuery;
import helper.UserContext;
import helper.Utils;
import helper.html.WebView;
import helper.neu.CalderoFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.PopupMenu;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends CalderoFragment implements
		View.OnClickListener {

	/**
	 * Request codes in this block are matched against the type that reaches processData, and menu
	 * ids against the selected item in onOptionsItemSelected; HTTP_REPORT serves as both a code
	 * and a menu id.
	 */
	private static final int HTTP_IMAGEPROXY = -129;
	private static final int HTTP_REPORT = 17;
	public static int HTTP_ACTION_DELETE_ENTRY = 18;
	public static int HTTP_ACTION_ANSWER_MESSAGE = 19;
	public static int HTTP_LOAD_MESSAGE = 20;
	public static int HTTP_ACTION_BAN = 22;
	public static int ACTION_DELETE = 100;
	public static int ACTION_BAN = 101;
	public static int ACTION_FORWARD_TO_TICKET = 102;
	
	private Context context;
	/**
	 * Parsed thread. It stays null until the first HTTP_LOAD_MESSAGE response, so the load-older
	 * handler and the menu check it first.
	 */
	MessageItem message;
	String messageChannel, messageId, myID;
	/**
	 * The other party's card, taken from the loaded message. The receivers are registered only
	 * once it is set, because their broadcast action includes its username.
	 */
	private VCard user;
	private BroadcastReceiver receiver;
	private BroadcastReceiver globalreceiver;
	
	Keyboard emojiKeyboard;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Retaining the instance keeps message, user and the id fields across configuration
		// changes instead of reloading them.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message, container, false);
	    // aq is bound to this fragment's inflated view, so the aq.id(...) lookups below resolve
	    // inside it.
	    aq = new JQuery(getSupportActivity(), v);
	    imageProxy = new ImageProxy(this, aq);
		context = getActivity();

        reloadMenu();
        
		// Buttons
		aq.id(R.id.sendButton).enabled(false).clicked(this).clickable(false);
		
        // The camera button's view tag holds the uploaded image URL once an upload succeeds;
        // send() and the text watcher read that tag.
        aq.id(R.id.imageCamera).clicked(this); 
        
        emojiKeyboard = new Keyboard(getActivity());
        // The emoji keyboard is tied to the emoticon button and the edit field, and uses the
        // placeholder view as its space in the layout.
        emojiKeyboard.bind(aq.id(R.id.emoticon).getView(), aq.id(R.id.socialEditText).getEditText(), v, aq.id(R.id.keyboardPlaceholder).getView());
		
        // Touching the message area dismisses the emoji keyboard
        aq.id(R.id.ScrollView01).getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	emojiKeyboard.dismiss();
                // Returning false lets the ScrollView still handle the touch and scroll.
                return false;
            }
     });

		EditText socialEdit = aq.id(R.id.socialEditText).getEditText();
		socialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The opt-in page opens only when the opt-in manager says writing needs it and the
				// last server response did not report an opt-in.
				if (hasFocus && Boolean.TRUE.equals(OptinManager.getWriteNewMessage())
						&& !hasOptInInfo) {
					openOptInView();
				}
			}
		});


	    
	    socialEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Boolean.TRUE.equals(OptinManager.getWriteNewMessage()) && !hasOptInInfo) {
					openOptInView();
				}
			}
		});


		socialEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				// Disables send once the text is emptied while no image URL is attached to the
				// camera button.
				if (s.toString().equals("") && aq.id(R.id.imageCamera).getTag() == null
						&& aq.id(R.id.sendButton).getView().isEnabled()) {
					aq.id(R.id.sendButton).enabled(false).clickable(false)
							.image(R.drawable.ic_menu_send_dark);
				} else if (!aq.id(R.id.sendButton).getView().isEnabled()) {
					aq.id(R.id.sendButton).enabled(true).clickable(true)
							.image(R.drawable.ic_menu_send_dark);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// If Enter Button pressed send message
		socialEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Enter key-down is consumed, so no line break reaches the field; the
				// message is sent only if the send button is enabled.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (aq.id(R.id.sendButton).getView().isEnabled()) {
						aq.id(R.id.sendButton).click();
					}
					return true;

				}
				return false;
			}
		});

		aq.id(R.id.loadOlder).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				if (message != null) {
					// Pages of 20 messages, using the current item count as the offset. Example:
					// with 10 items loaded the URL ends in "/20/10".
					String url = "message/history/" + messageId + "/"
					+ messageChannel + "/20" + "/" + message.getItemCount();
					aq.http_get(url, new AjaxJsonCallback() {
						@Override
						public void onSuccess(JSONObject json)
								throws JSONException {
							// A response without "history" means nothing older exists. A page
							// shorter than 20 is the last one, so the button is hidden but that
							// page is still added.
							if (!json.has("history")) {
								aq.id(R.id.loadOlder).gone();
								return;
							} else if (json.getJSONArray("history").length() < 20) {
								aq.id(R.id.loadOlder).gone();
							}
							message.addJsonMessage(json.getJSONArray("history"));
							// The REPLACETHIS placeholder in the rendered thread is replaced by
							// the signed-in user's name.
							setTextMessage(message.getText().replace("REPLACETHIS", UserContext.getInstance().getUsername()));

							
							final ScrollView scroll = (ScrollView) aq.id(R.id.ScrollView01).getView();
							// Scrolls to the top after layout so the older messages just added at
							// the start are visible.
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, 0);
								}
							});
						}
					});
				}
			}
		});

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreateView because it looks up a view in the activity's
		// layout, which is only reachable once the activity is created.
		initViews();
	}
	
	private void initViews() {
	
		// hide the user row while the keypad is shown
		final View activityRootView = getSupportActivity().findViewById(R.id.emptylayout);
            
            ViewTreeObserver vto = activityRootView.getViewTreeObserver(); 
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

                    public void onGlobalLayout() {

                        // Root view height minus the layout's height; a soft keyboard shrinks the
                        // layout and makes this grow. Example: root 1280 and layout 800 give 480,
                        // which is read as keyboard open.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                        if (heightDiff > 150) { // if more than 150 pixels, it's probably a keypad... 

                        	 // The VISIBLE check keeps the fade from restarting on every layout
                        	 // pass, because the row is set INVISIBLE right away and only becomes
                        	 // GONE when the animation ends.
                        	 if (aq.id(R.id.relUserRow).getView().getVisibility() == View.VISIBLE)
                             {
                                 Animation.AnimationListener listener = new Animation.AnimationListener()
                                 { 
                                     public void onAnimationStart( Animation animation )
                                     { 
                                     } 

                                     public void onAnimationRepeat( Animation animation )
                                     { 
                                     }

                                     public void onAnimationEnd( Animation animation )
                                     { 
                                        	aq.id(R.id.relUserRow).gone(); 
                                            ((ScrollView)aq.id(R.id.ScrollView01).getView()).smoothScrollBy(0, 10000);
                                     } 
                                 }; 

                                 
                                 // After the fade-out the row is removed and the thread scrolls to
                                 // its end, since the large offset is clamped to the bottom.
                                 aq.id(R.id.relUserRow).animate( android.R.anim.fade_out, listener ).invisible();
                             }
                    	
                            
                        } else if (heightDiff <= 150){
                        	
                        	// Only a row that is fully GONE is faded back in. It is INVISIBLE
                        	// while the fade-in runs, so later layout passes do not start it
                        	// again.
                        	if (aq.id(R.id.relUserRow).getView().getVisibility() == View.GONE)
                            {
                                Animation.AnimationListener listener = new Animation.AnimationListener()
                                { 
                                    public void onAnimationStart( Animation animation )
                                    { 
                                    } 

                                    public void onAnimationRepeat( Animation animation )
                                    { 
                                    }

                                    public void onAnimationEnd( Animation animation )
                                    { 
                                       	aq.id(R.id.relUserRow).visible();
                                        ((ScrollView)aq.id(R.id.ScrollView01).getView()).smoothScrollBy(0, 10000);
                                    } 
                                }; 

                                
                                aq.id(R.id.relUserRow).animate( android.R.anim.fade_in, listener ).invisible();
                            }                        	
                           
                        }
                    }
            });
		
		
		// Both ids come from the fragment arguments and are reused by reload, send, history paging
		// and forwarding.
		messageId = getIntent().getString("msgid");
		messageChannel = getIntent().getString("channel");
		
		// The first load always uses the "recv" folder, while reload() and PushReceiver use the
		// "folder" argument.
		String url = "message/show/recv/0/" + messageId + "/" + messageChannel;
		aq.http_get(url, new JsonCallback(HTTP_LOAD_MESSAGE));
		
	}

	/**
	 * Returns the fragment arguments.
	 */
	public Bundle getIntent() {
		return getArguments();
	}

	private void registerReceivers() {
		// Nothing is registered until setUser has supplied the username for the per-user action.
		if (user != null) {
			// Unregistering first keeps a second call (setUser while resumed, then onResume) from
			// leaving an older receiver registered.
			unregisterReceivers();
			receiver = new PushReceiver();
			// The per-user action triggers a thread reload, while the general new-message action
			// only has its result code set by GlobalReceiver.
			IntentFilter filter = new IntentFilter(
					"com.jaumo.broadcast.MESSAGE::NEW_" + user.username);
			getSupportActivity().registerReceiver(receiver, filter);
			globalreceiver = new GlobalReceiver();
			IntentFilter filter2 = new IntentFilter(
					"com.jaumo.broadcast.MESSAGE::NEW");
			getSupportActivity().registerReceiver(globalreceiver, filter2);
		}
	}

	private void unregisterReceivers() {
		if (receiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; it is ignored so the field is still cleared.
				getSupportActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {

			}
			receiver = null;
		}
		if (globalreceiver != null) {
			try {
				getSupportActivity().unregisterReceiver(globalreceiver);
			} catch (IllegalArgumentException e) {

			}
			globalreceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers live only between onResume and onPause, so no reload request starts while the
		// fragment is paused.
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("text", aq.id(R.id.socialEditText).getText()
				.toString());
		super.onSaveInstanceState(outState);
	}

	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.sendButton:
				send();
				break;
			case R.id.imageCamera:
				PopupMenu popup = new PopupMenu(getSupportActivity(), v);

				// A tag starting with "http" means an image is already attached, so the only
				// choice offered is to remove it; otherwise the choices are camera (-2) and
				// gallery (-3).
				if (v.getTag() != null && v.getTag().toString().startsWith("http")) {
					popup.getMenu().add(0, -1, 0, "Entfernen");
				} else {
					popup.getMenu().add(0, -2, 0, getString(R.string.about_newphoto));
					popup.getMenu().add(0, -3, 0, getString(R.string.about_fromcard));
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Removing resets the icon and clears the tag that send() and the text
						// watcher read.
						if (item.getItemId() == -1) {
							((ImageButton) v).setImageResource(R.drawable.ic_icon_content_new_picture);
							v.setTag(null);
						} else if (item.getItemId() == -2) {
							imageProxy.uploadFromCameraToImageProxy();
						} else {
							// Any id other than -1 and -2, which here is -3, starts the gallery
							// picker.
							imageProxy.uploadFromGalleryToImageProxy();
						}
						return false;
					}
				});
				popup.show();				
				break;
			
			}
		}
	}

	/**
	 * Created in onCreateView; onActivityResult uses it to turn picker results into an upload
	 * whose reply arrives as HTTP_IMAGEPROXY.
	 */
	private ImageProxy imageProxy;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		JQuery.e("onAtivityRes: " + requestCode);
		// The image helper handles its own request codes first. When it returns true the result is
		// consumed and the check below is skipped.
		if (imageProxy.onActivityResult(requestCode, resultCode, data, new JsonCallback(HTTP_IMAGEPROXY))) {
			return;
		}
		// A successful result for request 1997 is passed on unchanged to this activity's caller,
		// and the activity closes.
		if (requestCode == 1997 && resultCode == Activity.RESULT_OK && data != null) {
			getSupportActivity().setResult(Activity.RESULT_OK, data);
			getSupportActivity().finish();
		}
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {

		// Any response can update the opt-in flag and the own user id; the id is later used to
		// build the report key.
		if (json.has("hasOptIn"))
			hasOptInInfo = json.getBoolean("hasOptIn");

		if (json.has("userid"))
			myID = json.getString("userid");

		if (type == HTTP_ACTION_BAN) {
			if (json.has("textMsg")) {
                // After a ban the menu is rebuilt, and the server's text is shown as a toast.
                getSupportActivity().supportInvalidateOptionsMenu();
				Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
			}
		} else if (type == HTTP_ACTION_ANSWER_MESSAGE) {
			// Clears the gray filter that send() applied, so the button looks active again.
			aq.id(R.id.sendButton).enabled(true).getImageView().setColorFilter(null);
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aq.id(R.id.socialEditText).getView().getWindowToken(), 0);
				emojiKeyboard.dismiss();
			aq.id(R.id.socialEditText).getEditText().setText("");
			Toast.makeText(getSupportActivity(), getString(R.string.friend_messagesent), Toast.LENGTH_LONG).show();
			// Setting RESULT_OK with the original arguments lets the caller see that a reply was
			// sent.
			getSupportActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()));
			
			
			// With the "activateclosemessage" preference on, the screen closes after sending;
			// otherwise the thread reloads and the attached image is reset.
			if (PreferenceManager.getDefaultSharedPreferences(getSupportActivity())
					.getBoolean("activateclosemessage", false)) {
				getSupportActivity().finish();
			} else {
				reload();

				((ImageButton) aq.id(R.id.imageCamera).getView())
				.setImageResource(R.drawable.ic_icon_content_new_picture);
				aq.id(R.id.imageCamera).getView().setTag(null);
			}
		} else if (type == HTTP_ACTION_DELETE_ENTRY) {
			Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
			getSupportActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()).putExtra("deleted", true));
			getSupportActivity().finish();
		} else if (type == HTTP_LOAD_MESSAGE ) {
			// Both formats are handed to MessageItem to render timestamps and day headers.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
			SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");

			try {
				message = new MessageItem(sdf, dateDay, json);
				
				// The load-older button is offered only when at least 10 messages came back; a
				// shorter thread is taken as complete.
				if (message.getItemCount() >= 10) {
					aq.id(R.id.loadOlder).visible();
				} else {
					aq.id(R.id.loadOlder).gone();
				}
				
				setUser(message.vcard);
				getSupportActivity().getSupportActionBar()
						.setTitle(message.vcard.username);
				setTextMessage(message.getText().replace("REPLACETHIS", UserContext.getInstance().getUsername()));

				// Rebuilding the menu is needed because the ban and forward items depend on user
				// and message, which were null at the first menu build.
				getSupportActivity().invalidateOptionsMenu();

				final ScrollView scroll = (ScrollView) aq.id(R.id.ScrollView01).getView();
				scroll.post(new Runnable() {
					public void run() {
						// Posted so it runs after layout; the large offset is clamped, which lands
						// on the newest message at the bottom.
						scroll.scrollBy(0, 10000);
					}
				});

			} catch (JSONException e) {
				JQuery.e(e);
			}
		} else if (type == HTTP_IMAGEPROXY) {
			String url = json.getString("url");
			// The uploaded URL becomes the button's image and its tag, and send is enabled even if
			// the text is empty, because send() can send the image URL alone.
			aq.id(R.id.imageCamera).img(url).tag(url);
			aq.id(R.id.sendButton).enabled(true).clickable(true).image(R.drawable.ic_menu_send_dark);
		}
	}

	private void setUser(VCard vcard) {
		user = vcard;
		// A reply that comes while paused leaves the receivers to onResume.
		if (isResumed()) {
			// When not resumed, registration waits for onResume, which calls registerReceivers
			// again.
			registerReceivers();
		}
		
		aq.id(R.id.textTitle).text(Html.fromHtml(vcard.getHeaderNoColor()));
		if (vcard.city != null) {
			aq.id(R.id.textSubtitle).text(Html.fromHtml(vcard.getSubheader(getString(R.string.friendslist_from))));
		}
		if (vcard.userpic != null) {
			aq.id(R.id.userIcon).img(vcard.userpic).visible();
		} else {
			aq.id(R.id.userIcon).gone();
		}

		// Status -1 skips the indicator. For 0 to 4, a subtitle without a city shows the status
		// text in place of the location; status 2 keeps whatever icon is already set.
		if (vcard.status != -1 && aq.id(R.id.textSubtitle).getView() != null) {
			aq.id(R.id.imageStatus).visible();
			aq.id(R.id.textSubtitle).getTextView()
					.setCompoundDrawablePadding(4);
			switch (vcard.status) {
			case 0:
				((ImageView) getView().findViewById(R.id.imageStatus))
						.setImageResource(R.drawable.k_offline);
				if (vcard.city == null)
					aq.id(R.id.textSubtitle).text(getString(R.string.status_offline));
				break;
			case 1:
				((ImageView) getView().findViewById(R.id.imageStatus))
						.setImageResource(R.drawable.k_online);
				if (vcard.city == null)
					aq.id(R.id.textSubtitle).text(getString(R.string.status_online));
				break;
			case 2:
				if (vcard.city == null)
					aq.id(R.id.textSubtitle).text(getString(R.string.status_inactive));
				break;
			case 3:
				((ImageView) getView().findViewById(R.id.imageStatus))
						.setImageResource(R.drawable.k_dnd);
				if (vcard.city == null)
					aq.id(R.id.textSubtitle).text(getString(R.string.status_dnd));
				break;
			case 4:
				((ImageView) getView().findViewById(R.id.imageStatus))
						.setImageResource(R.drawable.k_invisible);
				if (vcard.city == null)
					aq.id(R.id.textSubtitle).text(getString(R.string.status_invisible));
				break;
			}
		}
		
		aq.id(R.id.relUserRow).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				 // Any failure starting the profile screen is caught, shown as an unknown-error
				 // toast and logged.
				 try {
					 Intent intent = new Intent(getSupportActivity(), ProfileNavigation.class);
					 intent.putExtra("username", vcard.username);
					 intent.putExtra("profilepic", vcard.userpic);
					 startActivity(intent);
				 } catch (Exception e) {
						Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
						Log.w("CALDERO!", "", e);
				 }

			}
		});
	}

	private void setTextMessage(String text) {

		Spannable sp;

		if (text.contains("http://")) {

			String regex = "\\b(http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			String imageLink = text;
			String[] parts = text.split(regex);

			for (String current_part : parts) {
				imageLink = imageLink.replace(current_part, "");
			}

			while (imageLink.length() > 0) {
				boolean containsImage = false;
				String tempLink = "";
				// Each round cuts from the start of the remaining links up to the first "gif",
				// else "jpg", else "png". Extensions are tried in that order, not by position, and
				// the loop stops once none is left.
				if (imageLink.contains("gif")) {
					tempLink = imageLink.substring(0, imageLink.indexOf("gif") + 3);
					containsImage = true;
				} else if (imageLink.contains("jpg")) {
					tempLink = imageLink.substring(0, imageLink.indexOf("jpg") + 3);
					containsImage = true;
				} else if (imageLink.contains("png")) {
					tempLink = imageLink.substring(0, imageLink.indexOf("png") + 3);
					containsImage = true;
				}
				if (containsImage) {
					// The preview uses the "_small" form of the URL, and the original is kept as
					// the link target.
					String imageUrl = tempLink.replace("_large", "_small");
					String imageLinkInclHTML = "<img src ='" + imageUrl + "'><br><a href='" + tempLink
							+ "'>link</a>";
					// Only a link directly after the data-title marker is replaced; the same link
					// elsewhere in the text stays as it was.
					text = text.replace("data-title=\"Benutzerbild\">" + tempLink, ">" + imageLinkInclHTML);
					imageLink = imageLink.replace(tempLink, "");
				} else {
					imageLink = "";
				}
			}

			sp = new SpannableString(Html.fromHtml(text));
		} else {
			sp = new SpannableString(Html.fromHtml(text));
		}

		// Span URLs are HTML-encoded before Html.toHtml writes them back out, so characters such
		// as & appear as entities inside the attributes.
		encodeSpanAttributes(sp);
		text = Html.toHtml(sp);
		
		ArrayList<String> urlsToReplace = new ArrayList<String>();
		// Matches an image-host link that is the whole text of a tag, from > to <. Duplicates are
		// collected once, then each is replaced by an img tag whose path has "upf" changed to
		// "up1".
		Pattern pat = Pattern.compile(">http://img\\.example/(upf|ip)/[0-9_]*.[a-z]{3}<");
		Matcher matcher = pat.matcher(text);
		while (matcher.find()) {
			String url = matcher.group();
			if (!urlsToReplace.contains(url)) {
				urlsToReplace.add(url);
			}
		}
		for (String url : urlsToReplace) {
			text = text.replace(url, String.format("><img src=\"%s\"/><", url.substring(1, url.length() - 1).replace("upf", "up1")));
		}
		
		
		urlsToReplace = new ArrayList<String>();
		// Picks up 3 to 15 letters or digits directly after an @; the lookbehind leaves the @
		// itself out of the match.
		pat = Pattern.compile("(?<=@)[A-Za-z0-9]{3,15}");
		matcher = pat.matcher(text);
		while (matcher.find()) {
			JQuery.d("found at link: " + matcher.group());
			String url = matcher.group();
			if (!urlsToReplace.contains(url)) {
				urlsToReplace.add(url);
			}
		}
		for (String url : urlsToReplace) {
			// The lookahead stops a shorter name from replacing part of a longer one. Example:
			// with both "@anna" and "@annabel", replacing "anna" skips "annabel" because a letter
			// follows.
			text = text.replaceAll("(?<=@)" + url + "(?![A-Za-z0-9])", String.format("<a href=\"%s\">%s</a>", url, url));
		}
		
		String html = WebView.prepareHtml(getActivity(), text);
		aq.id(R.id.textMessage).getWebView()
				.loadDataWithBaseURL("caldero://", html, null, "utf8", null);
		aq.id(R.id.textMessage).getWebView().setFocusable(false);

		// The reply field is capped at 1000 characters; the filter is set again on every render.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(1000);
		aq.id(R.id.socialEditText).getEditText().setFilters(filters);
	}

	/**
	 * Rebuilds each URL and image span with an HTML-encoded URL or source, keeping the span's
	 * start, end and flags; spans with a null URL or source are left as they are.
	 */
	private static void encodeSpanAttributes(Spannable sp) {
		for (URLSpan span : sp.getSpans(0, sp.length(), URLSpan.class)) {
			if (span.getURL() == null) continue;
			int start = sp.getSpanStart(span), end = sp.getSpanEnd(span), flags = sp.getSpanFlags(span);
			sp.removeSpan(span);
			sp.setSpan(new URLSpan(TextUtils.htmlEncode(span.getURL())), start, end, flags);
		}
		for (ImageSpan span : sp.getSpans(0, sp.length(), ImageSpan.class)) {
			if (span.getSource() == null) continue;
			int start = sp.getSpanStart(span), end = sp.getSpanEnd(span), flags = sp.getSpanFlags(span);
			sp.removeSpan(span);
			sp.setSpan(new ImageSpan(span.getDrawable(), TextUtils.htmlEncode(span.getSource())), start, end, flags);
		}
	}

	private void send() {
		String content = aq.id(R.id.socialEditText).getText().toString();

		// An attached image is sent as its URL, on its own line after the text. Example: "hi" with
		// an image becomes "hi\n" followed by the URL; whitespace-only text becomes just the URL.
		if (aq.id(R.id.imageCamera).getTag() != null && aq.id(R.id.imageCamera).getTag().toString().startsWith("http")) {
			if (content.trim().equals("")) {
				content = aq.id(R.id.imageCamera).getTag().toString();
			} else {
				content += "\n" + aq.id(R.id.imageCamera).getTag().toString();
			}
		}

		if (content.equals("")) {
			aq.id(R.id.socialEditText).getEditText().setError(getString(R.string.feed_commentinput));
			aq.id(R.id.socialEditText).getView().requestFocus();
		} else {
			// The send button stays disabled and gray until the HTTP_ACTION_ANSWER_MESSAGE
			// response re-enables it, which blocks double sends.
			aq.id(R.id.sendButton).enabled(false).getImageView().setColorFilter(Color.GRAY);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// The conversation id is posted as the receiver, together with the channel and the
			// text.
			list.add(new BasicNameValuePair("receiver", messageId));
			list.add(new BasicNameValuePair("channel", messageChannel));
			list.add(new BasicNameValuePair("msgText", content));
			aq.http_post("message/sendReply", list, new JsonCallback(
					HTTP_ACTION_ANSWER_MESSAGE));
		}
	}

	public void deleteEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setMessage(getString(R.string.about_blogreallydelete))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.intentreceiver_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final ProgressDialog progressSend = new ProgressDialog(  getActivity());
								progressSend.setMessage(getString(R.string.sendingdata));
								progressSend.setCancelable(true);
								// The delete URL comes from the fragment arguments, and the reply
								// is read as a raw string rather than through processData.
								aq.http_delete(getIntent().getString("deleteurl"), new AjaxCallback<String>() {
			                        @Override
			                        public void callback(String url, String json, AjaxStatus status) {
			                            JQuery.d("delete json: " + json);
			                            boolean deleted = false;
			                            // An empty JSON array, or an object with textMsg, success
			                            // true or error false, counts as deleted. Anything else
			                            // shows the resolved server error, or a generic one when
			                            // the reply is null.
			                            if (json != null && json.equals("[]")) {
			                                Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
			                                deleted = true;
			                            } else if (json != null && json.startsWith("{")) {
			                                try {
			                                    JSONObject res = new JSONObject(json);
			                                    if (res.has("textMsg") || (res.has("success") && res.getBoolean("success")) || (res.has("error") && !res.getBoolean("error"))) {
			                                        Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
			                                        deleted = true;
			                                    }
			                                } catch (JSONException e) {
			                                    JQuery.e(e);
			                                }
			                            }
			                            // Only a confirmed delete ends the screen; the caller then removes the entry.
			                            if (deleted) {
			                                // The "deleted" extra on the result tells the caller
			                                // this entry no longer exists.
			                                getSupportActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()).putExtra("deleted", true));
			                                getSupportActivity().finish();
			                            } else {
			                                Toast.makeText(getSupportActivity(), json != null ? Utils.resolveError(json) : getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			                            }
			                        }
			                    });
							}
						})
				.setNegativeButton(getString(R.string.intentreceiver_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void reloadMenu() {
		getSupportActivity().supportInvalidateOptionsMenu();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items from piling up, since the menu is rebuilt each time it is
		// invalidated.
		menu.clear();
		menu.addSubMenu(0, ACTION_DELETE, 0, getString(R.string.menu_deleteentry));
		if (user != null) {
			String senderProfilName = user.username;
			String myProfilName = UserContext.getInstance().getUsername();
			// Ban is hidden when the conversation partner is the signed-in user.
			if (!senderProfilName.equals(myProfilName))
				menu.addSubMenu(0, ACTION_BAN, 1, R.string.user_ban);
		}
		menu.addSubMenu(0, HTTP_REPORT, 2, R.string.message_report);
		
		// Forwarding is offered only when the loaded message allows it, so it is missing until the
		// thread has loaded.
		if(message != null && message.canForwardAsTicket)
			menu.addSubMenu(0, ACTION_FORWARD_TO_TICKET, 1, R.string.forward_as_ticket);

	    // Reload uses the fixed id 1702, which onOptionsItemSelected checks directly.
	    menu.add(0, 1702, 0, R.string.menu_reload).setIcon(R.drawable.header_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    if (aq != null) {
		    aq.setMenuItem(menu.findItem(1702));
	    }
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Ban and report need user; when it is still null they fall through and return false.
		if (item.getItemId() == ACTION_BAN) {
			if (user != null) {
				final String url = user.username + "/ban/set";
				new AlertDialog.Builder(getActivity())
					.setTitle(String.format(getSupportActivity().getString(R.string.profile_ban_really), user.username))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The response comes back as HTTP_ACTION_BAN, and processData then
							// shows the server's textMsg.
							aq.http_get(url, new JsonCallback(HTTP_ACTION_BAN));
							dialog.cancel();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).show();
				return true;
			}
		} else if (item.getItemId() == HTTP_REPORT) {
			if (user != null) {
				final String url = user.username + "/ban/set";
				new AlertDialog.Builder(getActivity())
				.setTitle(String.format(getSupportActivity().getString(R.string.profile_ban_really), user.username))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Report report = new Report(getSupportActivity());
						// The report key joins the partner's user id, the own user id from the
						// last response and the channel with "___"; after reporting, the same ban
						// request as the ban item is sent.
						report.reportMessages("Message", user.userId+"___"+myID+"___"+messageChannel, user.username);

						aq.http_get(url, new JsonCallback(HTTP_ACTION_BAN));
					    dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
				return true;
			}
		} else if (item.getItemId() == 1702) {
			reload();
			return true;
		} else if (item.getItemId() == ACTION_DELETE) {
			deleteEntry();
			return true;
		} else if (item.getItemId() == ACTION_FORWARD_TO_TICKET) {
			forwardAsTicket();
			return true;
		}
		return false;
	}
	
	private void forwardAsTicket() {
		String userid = messageId;
		String channel = messageChannel;
		String folder = getIntent().getString("folder");
		// The folder comes from the fragment arguments, followed by the conversation id and
		// channel.
		String url = "message/forward_as_ticket/" + folder + "/" + userid + "/" + channel;
		aq.http_get(url, new AjaxJsonCallback() {
			
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				Toast.makeText(getActivity(), R.string.forwarded_as_ticket, Toast.LENGTH_LONG).show();
				// The result is marked "deleted" so the caller drops the forwarded conversation
				// from its list.
				getSupportActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(
						getIntent()).putExtra("deleted", true));
				getSupportActivity().finish();
				
			}
		});
	}
	
	private void reload() {
		String userid = messageId;
		String channel = messageChannel;
		String folder = getIntent().getString("folder");
		// Builds the same URL as PushReceiver, so a manual reload and a push both refresh the
		// thread through HTTP_LOAD_MESSAGE.
		String url = "message/show/" + folder + "/0/" + userid + "/" + channel;
		aq.http_get(url, new JsonCallback(HTTP_LOAD_MESSAGE));
	}

	/**
	 * Reloads the conversation when a new message from this user arrives
	 */
	private class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Makes the same request as reload(), using the current id, channel and "folder"
			// argument; the response replaces message and re-renders the thread.
			String userid = messageId;
			String channel = messageChannel;
			String folder = getIntent().getString("folder");
			String url = "message/show/" + folder + "/0/" + userid + "/" + channel;
			aq.http_get(url, new JsonCallback(HTTP_LOAD_MESSAGE));
		}
	}
	
	public void openOptInView() {
		// The opt-in page URL is a string resource, opened in the app's web view with an empty
		// headline.
		String url = getResources().getString(R.string.optinurl);
		String headline="";
		WebProxy w = new WebProxy(getActivity());
		w.openTouchUrlInWebView(url, headline);
	}

	/**
	 * Set from "hasOptIn" in any server response; while false, focusing or tapping the input can
	 * open the opt-in page.
	 */
	protected boolean hasOptInInfo;

	private class GlobalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only sets the broadcast's result code to RESULT_OK while this fragment is resumed;
			// it does not reload anything.
			setResultCode(Activity.RESULT_OK);
		}

	}

}
