/*
 * Shows one social object with its likes and a pageable list of comments, plus an input bar for
 * writing comments with emoji and an attached image. create picks a subclass by type string.
 * onCreate reads the id and type from the arguments, and onActivityCreated builds the comment
 * adapter and requests the object's data. handleData then calls setComments, which fetches the
 * first two comments and the likes. Most replies are routed by a request-type constant into
 * processData, which updates the adapter, commentsCount, offset and likesHolder and calls
 * setVisibilities; like state and changed counts are mirrored into the arguments bundle, the
 * options menu and the activity result.
 */
package de.caldero.socialobject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import de.caldero.emoji.Emoji;
import de.caldero.emoji.Keyboard;
import de.caldero.mapi.FeedComment;
import de.caldero.mapi.SocialObject;
import de.caldero.mapi.SocialObjectLikesHolder;
import de.caldero.mapi.VCard;
import de.caldero.single.UserList;

import helper.JQuery;
import helper.Utils;
import helper.html.ImageGetter;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.PopupMenu;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for a social object screen. Subclasses hook in through setupView, init and
 * handleData. Its onClick serves the send, delete, load-more and likes-header views.
 */
public class SOFragment extends CalderoFragment implements View.OnClickListener {
	/**
	 * Request-type keys handed to JsonCallback and matched in processData; the private negative
	 * ones are used only inside this class.
	 */
	private static final int HTTP_IMAGEPROXY = -129;
	private static final int HTTP_LOAD_COMMENT_SINGLE = -1382;
	public static int HTTP_LOAD_COMMENTS = 11;
	public static int HTTP_ACTION_LIKE = 12;
	public static int HTTP_LOAD_LIKES = 13;
	public static int HTTP_ACTION_COMMENT = 14;
	public static int HTTP_LOAD_COMMENTS_INITIAL = 21;
	public static int HTTP_ACTION_DONT_LIKE = 16;
	public static int HTTP_ACTION_DELETE_COMMENT = 17;
	public static int HTTP_ACTION_DELETE_ENTRY = 18;
	public static int HTTP_ACTION_BAN = 22;
	private static final int HTTP_LOAD_DATA = -13292;
	private CalderoAdapter adapter;
	/**
	 * Server offset of the next comment page. setComments resets it to 0 and moves it to 2, each
	 * load-more tap advances it by 10, and deleting a comment while more pages remain moves it
	 * back by one.
	 */
	private int offset = 0;
	protected String socialObject_id;
	protected String socialObject_type;
	protected ListView list;
	private BroadcastReceiver receiver;
	/**
	 * Starts empty. handleData fills only its count, and it is replaced as a whole when the likes
	 * reply arrives.
	 */
	protected SocialObjectLikesHolder likesHolder = new SocialObjectLikesHolder();

	/**
	 * Total comment count, taken from handleData and then adjusted locally on add and delete; a
	 * negative value lets the load-more tap request a page without comparing counts.
	 */
	protected int commentsCount;
	protected ImageGetter imageGetter;
	private BroadcastReceiver globalreceiver;
	protected boolean canDelete = false;
	protected VCard owner;
	/**
	 * Set from the hasOptIn field in handleData; while it is false, focusing or tapping the input
	 * opens the opt-in page if OptinManager asks for it.
	 */
	protected boolean hasOptInInfo;
	private ImageProxy imageProxy;
	/**
	 * Emoji picker bound to the input in onCreateView; it is dismissed when the list is touched
	 * and after a comment is sent.
	 */
	Keyboard emojiKeyboard;
	protected View headerView;
	protected SocialObject socialObject;

	/**
	 * Picks the fragment subclass from the social object type string, and any unknown type gets
	 * FeedFragment. The caller must still set arguments with socialObject_id and
	 * socialObject_type, because onCreate reads both from getArguments().
	 */
	public static SOFragment create(String soType) {
		SOFragment fragment;
		if (soType.equals("Profile_Guestbook_Entry")) {
			fragment = new Guestbook();
		} else if (soType.equals("Profile_Blog_Entry")) {
			fragment = new BlogFragment();
		} else if (soType.equals("Forum_Post")) {
			fragment = new ForumPost();
		} else if (soType.equals("Microblog")) {
			fragment = new Microblog();
		} else if (soType.equals("Profile_Photos_Photo")) {
			fragment = new PhotoFragment();
		} else if (soType.equals("Event")) {
			fragment = new EventFragment();
		} else if (soType.equals("Magazine")) {
			fragment = new MagazineFragment();
		} else
			fragment = new FeedFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The instance is retained across configuration changes, so fields such as commentsCount,
		// offset and likesHolder survive a rotation.
		setRetainInstance(true);
		socialObject_id = getArguments().getString("socialObject_id");
		socialObject_type = getArguments().getString("socialObject_type");
		// socialObject carries the same type and id as the two string fields; request URLs are
		// built from either form.
		socialObject = new SocialObject(getArguments().getString("socialObject_type"), getArguments().getString("socialObject_id"));
		JQuery.trackPageView(getActivity(), "/view/SocialObject::" + socialObject_type + "/open");
	}

	/**
	 * Hook for subclasses, called in onCreateView after reloadMenu and before the input bar
	 * listeners are wired; it is empty here.
	 */
	protected void setupView(LayoutInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.socialdialog, container, false);
		list = (ListView) v.findViewById(R.id.list);
		list.setOnTouchListener(touchListener);
		aq = new JQuery(getSupportActivity(), v);
		imageProxy = new ImageProxy(this, aq);
		reloadMenu();
		setupView(inflater);

		// Send starts disabled and is enabled later by the text watcher or by an uploaded image.
		aq.id(R.id.sendButton).enabled(false).clicked(SOFragment.this).clickable(false);

		aq.id(R.id.imageCamera).clicked(new View.OnClickListener() {
			public void onClick(final View view) {
				// With an image attached, the popup offers only the removal item (id -1);
				// otherwise it offers camera (-2) and gallery (-3).
				PopupMenu popup = new PopupMenu(getSupportActivity(), view);
				// an attached image is kept as its URL in the button's tag
				if (view.getTag() != null && view.getTag().toString().startsWith("http")) {
					popup.getMenu().add(Menu.NONE, -1, Menu.NONE, "Entfernen");
				} else {
					popup.getMenu().add(Menu.NONE, -2, Menu.NONE, getString(R.string.about_newphoto));
					popup.getMenu().add(Menu.NONE, -3, Menu.NONE, getString(R.string.about_fromcard));
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem pitem) {
						// Removing restores the placeholder icon and clears the tag, which is what
						// send and the text watcher check to detect an attachment.
						if (pitem.getItemId() == -1) {
							((ImageButton) view).setImageResource(R.drawable.ic_icon_content_new_picture);
							view.setTag(null);
						} else if (pitem.getItemId() == -2) {
							imageProxy.uploadFromCameraToImageProxy();
						} else {
							// Any id other than -1 and -2 falls to the gallery upload; the
							// uploaded URL comes back through onActivityResult as an
							// HTTP_IMAGEPROXY reply.
							imageProxy.uploadFromGalleryToImageProxy();
						}
						return false;
					}
				});
				popup.show();
			}
		});

		emojiKeyboard = new Keyboard(getActivity());
		emojiKeyboard.bind(aq.id(R.id.emoticon).getView(), aq.id(R.id.socialEditText).getEditText(), aq.id(R.id.relSocialDialog).getView(), aq.id(R.id.keyboardPlaceholder).getView());

		// Touching the comment list closes the emoji picker; returning false lets the list still
		// scroll and handle the touch.
		aq.id(R.id.list).getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				emojiKeyboard.dismiss();
				return false;
			}
		});
		final EditText socialEdit = aq.id(R.id.socialEditText).getEditText();
		// Comment input is capped at 500 characters.
		socialEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });

		socialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Boolean.TRUE.equals tolerates a null flag from OptinManager and treats it as
				// false.
				if (hasFocus && Boolean.TRUE.equals(OptinManager.getWriteComment())) {
					if (!hasOptInInfo) {
						openOptInView();
					}
				}
			}
		});
		// Tapping a field that already has focus fires no focus change, so the click listener
		// repeats the same opt-in check.
		socialEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Boolean.TRUE.equals(OptinManager.getWriteComment())) {
					if (!hasOptInInfo) {
						openOptInView();
					}
				}
			}
		});
		socialEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Send is disabled only when the text is empty, no image is attached and the
				// button is currently enabled; any other change enables it if it is disabled. For
				// example, clearing the text while an image is attached keeps send enabled.
				if (s.toString().equals("") && aq.id(R.id.imageCamera).getTag() == null && aq.id(R.id.sendButton).getView().isEnabled()) {
					aq.id(R.id.sendButton).enabled(false).clickable(false).image(R.drawable.ic_menu_send_dark);
				} else if (!aq.id(R.id.sendButton).getView().isEnabled()) {
					aq.id(R.id.sendButton).enabled(true).clickable(true).image(R.drawable.ic_menu_send_dark);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				System.out.println("TAB");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		socialEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down is always consumed, so no newline is inserted; it triggers
				// send only when the button is enabled.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (aq.id(R.id.sendButton).getView().isEnabled()) {
						aq.id(R.id.sendButton).click();
					}
					return true;
				}
				return false;
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadInterstitial();
		
		// One formatter for full timestamps and one for the day alone, both passed to every
		// FeedComment built in getView.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		// A single JQuery is recycled onto each row view in getView instead of creating one per
		// row.
		final JQuery listAq = new JQuery(getSupportActivity());
		imageGetter = new ImageGetter(getSupportActivity());
		// When an inline image referenced by comment HTML finishes caching, the list and the main
		// text view are redrawn so the image spans render.
		imageGetter.setCachedListener(new ImageGetter.CachedListener() {

			@Override
			public void onSourceCached(String source) {
				adapter.notifyDataSetChanged();
				if (list != null) {
					list.invalidateViews();
				}
				if (aq.id(R.id.text).getView() != null) {
					aq.id(R.id.text).getView().invalidate();
				}
			}
		});

		adapter = new CalderoAdapter() {
			@Override
			public boolean isEnabled(int position) {
				JQuery.ef("View Is Enabled At Pos: " + position + " : " + super.isEnabled(position));
				return false;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				try {
					// Row views are recycled, and a fresh socialcomment layout is inflated only
					// when none is passed in.
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(R.layout.socialcomment, null);
					}

					// The comment is parsed anew from the adapter's JSON on each bind, so any
					// state change must be written back into that JSON to survive a rebind.
					final FeedComment message = new FeedComment(sdf, dateDay, getItem(position));

					final JQuery aq = listAq.recycle(convertView);
					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent newIntent = new Intent (getSupportActivity(), ProfileNavigation.class);
							newIntent.putExtra("username", message.vcard_username);
							newIntent.putExtra("profilepic", message.vcard_userpic);
							startActivity(newIntent);
						}
					};
					
					aq.id(R.id.icon).imgSquare(message.vcard_userpic).clicked(listener);
					aq.id(R.id.toptext).text(Html.fromHtml(message.getHeader())).clicked(listener);
					final Emoji emoji = new Emoji(getActivity());
					// Comment text passes through the YouTube resolver and emoji encoding before
					// it is parsed as HTML, with imageGetter loading inline images;
					// LinkMovementMethod makes its links tappable.
					Spanned htmlSpan = Html.fromHtml(emoji.encodeHtml(Utils.resolveYoutube(message.getText(),false)), imageGetter, null);
					aq.id(R.id.bottomtext).text(htmlSpan).getTextView().setMovementMethod(LinkMovementMethod.getInstance());

					aq.id(R.id.timestamp).text(Html.fromHtml(message.getTimestamp()));

					// The like count is shown only when it is positive, so zero likes leave the
					// button blank.
					String text = "";
					if (message.likeCount > 0) {
						text = message.likeCount + "";
					}
					aq.id(R.id.likeButton).text(text)
							.textColor(message.hasLiked ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"))
							.background(message.hasLiked ? R.drawable.ic_menu_like_a : R.drawable.ic_menu_like)
							.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sends 1 to like or 0 to unlike, the opposite of the current
								// state.
								int like = message.hasLiked ? 0 : 1;
								String url = "socialobject/" + socialObject.getType() + "/" + socialObject.getId() + "/comment/like/set/" + message.id + "/" + like;
								aq.http_get(url, (new AjaxJsonCallback() {
									@Override
									public void onSuccess(JSONObject json) throws JSONException {
										// On success, the local count moves by one and hasLiked
										// flips, then both are written into the row's JSON and
										// stored back at its position, because the next getView
										// rebuilds the FeedComment from that JSON. Example:
										// likeCount 3 and hasLiked false become 4 and true.
										JSONObject item = getItem(position);
										if (message.hasLiked) {
											message.likeCount--;
										} else {
											message.likeCount++;
										}
										message.hasLiked = !message.hasLiked;
										item.put("hasLiked", message.hasLiked);
										item.put("likeCount", message.likeCount);
										model.set(position, item);
										notifyDataSetChanged();
									}
								}));
							}
						});

					if (message.canDelete) {
						// The delete button carries the comment id in its tag, which onClick
						// passes to deleteComment.
						aq.id(R.id.delete).visible().tag(message.id).clicked(SOFragment.this);
					} else {
						aq.id(R.id.delete).gone();
					}
				} catch (Exception e) {
					JQuery.e("CALDERO!", "", e);
				}
				return convertView;
			}

		};

		aq.id(R.id.list).adapter(adapter, false, false);
		
		aq.id(R.id.loaderText).visible();
		// Loads the object itself. A reply with error true shows a not-found toast and closes the
		// activity. Any other reply, including one whose error field cannot be read as a boolean,
		// goes to the inherited callback under HTTP_LOAD_DATA, whose branch in processData calls
		// handleData.
		aq.http_get("socialobject/" + socialObject.getType() + "/" + socialObject.getId(), new JsonCallback(HTTP_LOAD_DATA) {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (json.has("error") && json.getBoolean("error")) {
						processRequestFinished();
						Toast.makeText(getActivity(), R.string.socialObjectNotFound, Toast.LENGTH_LONG).show();
						getActivity().finish();
					} else {
						super.callback(url, json, status);
					}
				} catch (JSONException e) {
					super.callback(url, json, status);
				}
			}
		});
		// init is posted to the list so that it runs on a later pass of the UI thread, after this
		// method returns; without a list it runs at once.
		if (list != null) {
			list.post(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
		} else
			init();
	}

	/**
	 * Hook for subclasses, run after onActivityCreated; it is empty here.
	 */
	protected void init() {

	}

	/**
	 * Returns the arguments bundle. setResult copies it into the result intent, and reloadMenu
	 * stores the likedSelf flag in it.
	 */
	public Bundle getIntent() {
		return getArguments();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each receiver is set to null after it is unregistered, so a second pause does not
		// unregister it again, which Android rejects with an exception.
		if (receiver != null) {
			getSupportActivity().unregisterReceiver(receiver);
			receiver = null;
		}

		if (globalreceiver != null) {
			getSupportActivity().unregisterReceiver(globalreceiver);
			globalreceiver = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the unsent comment text under the key text.
		outState.putString("text", aq.id(R.id.socialEditText).getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * For views other than the list, every touch is consumed and the release is treated as a click
	 * through onClick; the list returns false so its own scrolling keeps working.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.list) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				onClick(v);
			}
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		// Dispatches on view id, and a null view is ignored.
		if (v != null)
			switch (v.getId()) {
				case R.id.sendButton:
					send();
					break;

				case R.id.delete:
					deleteComment((String) v.getTag());
					break;
					
				case R.id.linSocialLoader:
					JQuery.e("offset: " + offset + " commentsC " + commentsCount);
					// Requests the next ten comments when the total is unknown (negative), or when
					// both the loaded rows and the offset are still below it. Example: with 25
					// comments, 2 loaded and offset 2, comments are fetched from offset 2 and
					// offset moves to 12.
					if (commentsCount < 0 || (adapter.getCount() < commentsCount && offset < commentsCount)) {
						aq.progress(R.id.progress).http_get("socialobject/" + socialObject_type + "/" + socialObject_id
								+ "/comment/find/10/" + offset + "?__env=json", (new JsonCallback(HTTP_LOAD_COMMENTS)));
						// offset advances as soon as the request is sent, not when it returns, so
						// two quick taps fetch two different pages.
						offset = offset + 10;
					}
					break;

				case R.id.headerText:
					// Opens the full list of users who liked this object, referenced as type|id.
					startActivity(new Intent(getActivity(), UserList.class)
					.putExtra("type", "SocialObjectLikes")
					.putExtra("reference", socialObject.getType() + "|" + socialObject.getId())
					.putExtra("title", getString(R.string.header_likesholder)));
					break;

				default:
					break;
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		JQuery.e("onAtivityRes: " + requestCode);
		// ImageProxy gets the first claim on every result. Only a result it does not handle is
		// checked for request 1997, which passes the data on to the hosting activity and closes
		// it.
		if (!imageProxy.onActivityResult(requestCode, resultCode, data, new JsonCallback(HTTP_IMAGEPROXY))) {
			if (requestCode == 1997 && resultCode == Activity.RESULT_OK && data != null) {
				getSupportActivity().setResult(Activity.RESULT_OK, data);
				getSupportActivity().finish();
			}
		}
	}

	/**
	 * Both overloads return RESULT_OK with all arguments plus one changed value (comments, likes
	 * or deleted), so the caller learns the object's id and type along with what changed.
	 */
	private void setResult(String name, Integer value) {
		getSupportActivity().setResult(Activity.RESULT_OK, (new Intent().putExtras(getIntent()).putExtra(name, value)));
	}

	private void setResult(String name, Boolean value) {
		getSupportActivity().setResult(Activity.RESULT_OK, (new Intent().putExtras(getIntent()).putExtra(name, value)));
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		// Handles the first page of two comments from setComments: it replaces the adapter
		// contents and derives commentsCount when the server gave none.
		if (type == HTTP_LOAD_COMMENTS_INITIAL) {
			aq.setLoadingEnd();
			aq.removeFooter();
			adapter.clear();
			if (json.has("data")) {
				JSONArray comments = json.getJSONArray("data");
				for (int i = 0; i < comments.length(); i++) {
					adapter.add(comments.getJSONObject(i));
				}

				// Hides the load-more header when fewer than two comments came back, or exactly
				// two out of a total of two, since nothing further is left to fetch.
				if (comments.length() < 2 || (comments.length() == 2 && commentsCount == 2)) {
					aq.id(R.id.socialcommentsloaderheader).gone();
				}
				if (adapter.getCount() == 0) {
					commentsCount = 0;
				}
				// A zero or negative count is replaced by the loaded row count. For guestbook
				// entries this happens only when at most one comment loaded. Example: a
				// non-guestbook object with commentsCount 0 and 2 rows gets 2.
				if (commentsCount <= 0 && !socialObject.getType().equals("Profile_Guestbook_Entry")) {
					commentsCount = adapter.getCount();
				} else if (commentsCount <= 0 && socialObject.getType().equals("Profile_Guestbook_Entry") && adapter.getCount() <= 1) {
					commentsCount = adapter.getCount();
				}
				setVisibilities();
			}
			adapter.notifyDataSetChanged();
			aq.id(R.id.footerText).text(getStringS(R.string.lay_footerloadadditional_label));
		} else if (type == HTTP_LOAD_DATA) {
			handleData(json);
		} else if (type == HTTP_LOAD_COMMENTS) {
			if (json.has("data")) {
				JSONArray comments = json.getJSONArray("data");
				// Iterates the page backwards and inserts each comment at position 0, so the page
				// lands above the existing rows in its original order. Example: page a, b onto
				// existing c gives b, c and then a, b, c.
				for (int i = comments.length() - 1; i >= 0; i--) {
					adapter.add(0, comments.getJSONObject(i));
				}
				// A page shorter than ten means no further page exists, so the total becomes the
				// number of loaded rows and the load-more header is hidden.
				if (comments.length() == 0 || comments.length() < 10) {
					commentsCount = adapter.getCount();
					aq.id(R.id.socialcommentsloaderheader).gone();
				}
			}
			setVisibilities();
			aq.id(R.id.footerText).text(getStringS(R.string.lay_footerloadadditional_label));
		} else if (type == HTTP_LOAD_COMMENT_SINGLE) {
			// The newly created comment is appended at the end and counted, and the new count is
			// reported to the caller.
			JSONObject comment = json.getJSONObject("data");
			adapter.add(comment);
			adapter.notifyDataSetChanged();
			commentsCount++;
			setResult("comments", commentsCount);
			setVisibilities();
		} else if (type == HTTP_ACTION_BAN) {
			// The menu is refreshed and the server's message shown only when the reply carries
			// textMsg.
			if (json.has("textMsg")) {
				getSupportActivity().supportInvalidateOptionsMenu();
				Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
			}
		} else if (type == HTTP_LOAD_LIKES) {
			// Replaces the holder with the server's like data, then redraws the like header and
			// the menu icon.
			likesHolder = new SocialObjectLikesHolder(json);
			setLikes();
			reloadMenu();
		} else if (type == HTTP_ACTION_LIKE) {
			// Applies the like locally without refetching: own is set and the count moved by one,
			// then the header, menu and result are updated. The unlike branch mirrors it.
			if (likesHolder != null) {
				likesHolder.own = true;
				likesHolder.likesCount++;
				setLikes();
				reloadMenu();
				setResult("likes", likesHolder.likesCount);
			}
		} else if (type == HTTP_ACTION_DONT_LIKE) {
			if (likesHolder != null) {
				likesHolder.own = false;
				likesHolder.likesCount--;
				setLikes();
				reloadMenu();
				setResult("likes", likesHolder.likesCount);
			}
		} else if (type == HTTP_ACTION_DELETE_ENTRY) {
			Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
			setResult("deleted", true);
			getSupportActivity().finish();
		} else if (type == HTTP_ACTION_COMMENT) {
			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(aq.id(R.id.socialEditText).getView().getWindowToken(), 0);
			// After a successful post, the emoji picker closes, the input is cleared and send is
			// re-enabled without its grey filter, undoing what send() did.
			emojiKeyboard.dismiss();
			aq.id(R.id.socialEditText).getEditText().setText("");
			aq.id(R.id.sendButton).enabled(true).getImageView().setColorFilter(null);
			// The reply holds only the new comment's id under comment; the full comment is fetched
			// and appended through HTTP_LOAD_COMMENT_SINGLE.
			aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/comment/" + json.getLong("comment") + "/get", new JsonCallback(HTTP_LOAD_COMMENT_SINGLE));
			// The attachment is dropped by resetting the icon and clearing the tag that send
			// reads.
			aq.id(R.id.imageCamera).getImageView().setImageResource(R.drawable.ic_icon_content_new_picture);
			aq.id(R.id.imageCamera).getImageView().setTag(null);
		} else if (type == HTTP_ACTION_DELETE_COMMENT) {
			if (json.has("payload")) {
				// The comment is removed by the id the server returns in payload.
				adapter.delete(json.getString("payload"), CalderoAdapter.CounterType.SOCIALOBJECT);
			}
			aq.id(R.id.socialEditText).getEditText().setText("");
			commentsCount--;
			// While the load-more header is visible, the deleted row shifts the server's list down
			// by one, so offset steps back to avoid skipping a comment. Example: offset 12 becomes
			// 11, where the comment formerly at 12 now sits.
			if (aq.id(R.id.socialcommentsloaderheader).getView().getVisibility() == View.VISIBLE) {
				offset--;
			}
			setVisibilities();
			setResult("comments", commentsCount);
		} else if (type == HTTP_IMAGEPROXY) {
			// An uploaded image's URL is shown in the camera button and kept as its tag, which
			// marks the attachment for send; send is enabled even when the text is empty.
			String url = json.getString("url");
			aq.id(R.id.imageCamera).img(url).tag(url);
			aq.id(R.id.sendButton).enabled(true).clickable(true).image(R.drawable.ic_menu_send_dark);
		}
	}

	/**
	 * Applies the object's data reply: owner card, opt-in flag, comment and like totals, and the
	 * delete right. It then enables the options menu and starts loading comments and likes through
	 * setComments.
	 */
	protected void handleData(JSONObject json) throws JSONException {
		aq.id(R.id.loaderText).gone();
		if (json.has("ownerVcard")) {
			VCard vcard = new VCard();
			vcard.userpic = json.getJSONObject("ownerVcard").getString("thumbnail");
			vcard.username = json.getJSONObject("ownerVcard").getString("username");
			vcard.sex = json.getJSONObject("ownerVcard").getString("gender");
			vcard.status = json.getJSONObject("ownerVcard").getInt("onlinestatus");
			vcard.city = json.getJSONObject("ownerVcard").getString("city");
			vcard.age = json.getJSONObject("ownerVcard").getString("age");
			setUser(vcard);
		}
		if (json.has("hasOptIn")) {
			hasOptInInfo = json.getBoolean("hasOptIn");
		}
		if (json.has("commentsCount")) {
			commentsCount = json.getInt("commentsCount");
		}
		if (json.has("likesCount")) {
			likesHolder.likesCount = json.getInt("likesCount");
		}
		canDelete = json.getBoolean("deletable");
		// The options menu is enabled only here, after canDelete has been read, which
		// onCreateOptionsMenu checks for the delete item.
		setHasOptionsMenu(true);
		setComments();
	}

	public static enum SOTYPE {
		BLOG, PHOTO, GUESTBOOK, FEED
	}

	/**
	 * Shows the owner in the action bar and the user row; the subtitle comes from the city, or
	 * from the status text when the city is null.
	 */
	protected void setUser(final VCard vcard) {
		owner = vcard;
		getSupportActivity().getSupportActionBar().setTitle(vcard.username);
		aq.id(R.id.textTitle).text(Html.fromHtml(vcard.getHeaderNoColor()));
		if (vcard.city != null)
			aq.id(R.id.textSubtitle).text(Html.fromHtml(vcard.getSubheader(getString(R.string.friendslist_from))));

		if (vcard.userpic != null) {
			aq.id(R.id.userIcon).img(vcard.userpic).visible();
		} else {
			aq.id(R.id.userIcon).gone();
		}

		// Status is shown only when it is not -1 and the subtitle view exists; status 2 sets only
		// the text, not an icon.
		if (vcard.status != -1 && aq.id(R.id.textSubtitle).getView() != null) {
			aq.id(R.id.imageStatus).visible();
			aq.id(R.id.textSubtitle).getTextView().setCompoundDrawablePadding(4);
			// online status: 0 offline, 1 online, 2 away, 3 do not disturb, 4 invisible
			switch (vcard.status) {
				case 0:
					((ImageView) getView().findViewById(R.id.imageStatus)).setImageResource(R.drawable.k_offline);
					if (vcard.city == null)
						aq.id(R.id.textSubtitle).text(getString(R.string.status_offline));
					break;
				case 1:
					((ImageView) getView().findViewById(R.id.imageStatus)).setImageResource(R.drawable.k_online);
					if (vcard.city == null)
						aq.id(R.id.textSubtitle).text(getString(R.string.status_online));
					break;
				case 2:
					if (vcard.city == null)
						aq.id(R.id.textSubtitle).text(getString(R.string.status_inactive));

					break;
				case 3:
					((ImageView) getView().findViewById(R.id.imageStatus)).setImageResource(R.drawable.k_dnd);
					if (vcard.city == null)
						aq.id(R.id.textSubtitle).text(getString(R.string.status_dnd));
					break;
				case 4:
					((ImageView) getView().findViewById(R.id.imageStatus)).setImageResource(R.drawable.k_invisible);
					if (vcard.city == null)
						aq.id(R.id.textSubtitle).text(getString(R.string.status_invisible));
					break;
			}
		}
		// Tapping the owner row opens the owner's profile; if starting it fails, a generic error
		// toast is shown and the failure logged.
		aq.id(R.id.relUserRow).clicked(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					Intent newIntent = new Intent(getSupportActivity(), ProfileNavigation.class);
					newIntent.putExtra("username", vcard.username);
					newIntent.putExtra("profilepic", vcard.userpic);
					startActivity(newIntent);
				} catch (Exception e) {
					Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
					Log.w("CALDERO!", "", e);
				}
			} // onClick()
		});
	}

	/**
	 * Restarts comment paging at offset 0 with a first page of two, skipped only when the count is
	 * exactly zero. Likes are fetched when their count is positive or -1.
	 */
	protected void setComments() {
		if (commentsCount != 0) {
			offset = 0;
			aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/comment/find/2/" + offset, (new JsonCallback(HTTP_LOAD_COMMENTS_INITIAL)));
			offset = offset + 2;
		}

		if (likesHolder.likesCount > 0 || likesHolder.likesCount == -1) {
			list.setHeaderDividersEnabled(false);
			aq.id(R.id.headerText).text(getString(R.string.social_load_likes));
			aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/like/getData?__env=json", (new JsonCallback(HTTP_LOAD_LIKES)));
		}
		setVisibilities();
	}

	/**
	 * Builds the like header sentence from whether the user liked the object and from the total.
	 * With an own like it starts with you and adds the others in singular or plural form;
	 * otherwise it starts with another liker. Example: own with count 3 gives you, and, then the
	 * plural extra-likes text.
	 */
	private void setLikes() {
		setVisibilities();
		Spanned newText = null;
		if (likesHolder.own && likesHolder.likesCount == 2) {
			newText = Html.fromHtml(getString(R.string.social_you) + " " + getString(R.string.blog_and) + " "
					+ likesHolder.getAdditional(getString(R.string.blog_additional_likes_single), getString(R.string.blog_like_plural)));
		} else if (likesHolder.own && likesHolder.likesCount == 1) {
			newText = Html.fromHtml(getString(R.string.social_you) + " " + getString(R.string.blog_like_single_you));
		} else if (likesHolder.own && likesHolder.likesCount > 2) {
			newText = Html.fromHtml(getString(R.string.social_you) + " " + getString(R.string.blog_and) + " "
					+ likesHolder.getAdditional(getString(R.string.blog_additional_likes_plural), getString(R.string.blog_like_plural)));
		} else if (likesHolder.likesCount == 2) {
			newText = Html.fromHtml(likesHolder.getOther() + " " + getString(R.string.blog_and) + " "
					+ likesHolder.getAdditional(getString(R.string.blog_additional_likes_single), getString(R.string.blog_like_plural)));
		} else if (likesHolder.likesCount > 2) {
			newText = Html.fromHtml(likesHolder.getOther() + " " + getString(R.string.blog_and) + " "
					+ likesHolder.getAdditional(getString(R.string.blog_additional_likes_plural), getString(R.string.blog_like_plural)));
		} else {
			// Every remaining case, such as one like that is not the user's own, uses the
			// single-like sentence.
			newText = Html.fromHtml(likesHolder.getOther() + " " + getString(R.string.blog_like_single));
		}

		if (newText != null)
			((TextView) headerView.findViewById(R.id.headerText)).setText(newText);
		reloadMenu();
	}

	private void setVisibilities() {
		// The top area hides only when there is no own like, no likes and no comments.
		if (!likesHolder.own && likesHolder.likesCount <= 0 && commentsCount == 0) {
			aq.id(R.id.listTop).gone();
		} else {
			aq.id(R.id.listTop).visible();
		}
		aq.id(R.id.dividerLoaderButton).visible();

		if (commentsCount == 0) {
			aq.id(R.id.socialcommentsloaderheader).gone();
		}

		// Without likes, the like row and its divider hide, and header dividers show only while
		// the load-more header is visible.
		if (!likesHolder.own && likesHolder.likesCount <= 0) {
			aq.id(R.id.socialDialogLikesLoader).gone();
			aq.id(R.id.sociallikesloaderdivider).gone();
			View header = aq.id(R.id.socialcommentsloaderheader).getView();
			if (header != null && header.getVisibility() != View.VISIBLE)
				list.setHeaderDividersEnabled(false);
			else
				list.setHeaderDividersEnabled(true);
		} else {
			aq.id(R.id.socialDialogLikesLoader).visible();
			aq.id(R.id.sociallikesloaderdivider).visible();
			list.setHeaderDividersEnabled(true);
		}
		list.requestLayout();
	}

	private void send() {
		String commentText = "";
		commentText = aq.id(R.id.socialEditText).getText().toString();

		// An attached image URL is sent as part of the text: alone if the text is blank, otherwise
		// on a new line after it. Example: hi plus an attached URL becomes hi, a newline and the
		// URL.
		if (aq.id(R.id.imageCamera).getTag() != null && aq.id(R.id.imageCamera).getTag().toString().startsWith("http")) {
			if (commentText.trim().equals("")) {
				commentText = aq.id(R.id.imageCamera).getTag().toString();
			} else {
				commentText = commentText + "\n" + aq.id(R.id.imageCamera).getTag().toString();
			}
		}

		// Only a fully empty string is rejected; whitespace-only text without an image is sent as
		// typed.
		if (commentText.equals("")) {
			aq.id(R.id.socialEditText).getEditText().setError(getString(R.string.feed_commentinput));
			aq.id(R.id.socialEditText).getView().requestFocus();
		} else {
			// Send is disabled and greyed while the post is in flight; the HTTP_ACTION_COMMENT
			// branch re-enables it.
			aq.id(R.id.sendButton).enabled(false).getImageView().setColorFilter(Color.GRAY);
			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("text", commentText));
			aq.http_post("socialobject/" + socialObject_type + "/" + socialObject_id + "/comment/create", postData, new JsonCallback(HTTP_ACTION_COMMENT));
		}
	}

	/**
	 * Toggles the like: 1 when not yet liked, 0 when already liked, each handled by its own
	 * processData branch.
	 */
	public void likeEntry() {
		if (!likesHolder.own) {
			aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/like/" + 1, new JsonCallback(HTTP_ACTION_LIKE));
		} else {
			aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/like/" + 0, new JsonCallback(HTTP_ACTION_DONT_LIKE));
		}
	}

	private String deleteUrl() {
		return "socialobject/" + socialObject_type + "/" + socialObject_id + "/delete?__env=json";
	}
	
	/**
	 * Deletes the whole object after confirmation. The reply is read as raw text: an empty JSON
	 * array, or an object with textMsg, success true or error false, counts as success and closes
	 * the screen with deleted set. Any other reply leaves the screen open.
	 */
	public void deleteEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setMessage(getString(R.string.about_blogreallydelete)).setCancelable(false)
		.setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				ProgressDialog progressSend = new ProgressDialog(getActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				aq.http_delete(deleteUrl(), new AjaxCallback<String>(){
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						if (json != null && json.equals("[]")) {
							Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
							getSupportActivity().setResult(Activity.RESULT_OK, (new Intent().putExtras(getIntent()).putExtra("deleted", true)));
							getSupportActivity().finish();
						} else if (json != null && json.startsWith("{")) {
							try {
								JSONObject res = new JSONObject(json);
								if (res.has("textMsg") || (res.has("success") && res.getBoolean("success")) || (res.has("error") && !res.getBoolean("error"))) {
									Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
									getSupportActivity().setResult(Activity.RESULT_OK, (new Intent().putExtras(getIntent()).putExtra("deleted", true)));
									getSupportActivity().finish();
								}
							} catch (JSONException e1) {
								JQuery.e(e1);
							}
						}
					}
				});
				
			}
		}).setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes one comment after confirmation; the reply is handled in the
	 * HTTP_ACTION_DELETE_COMMENT branch of processData.
	 */
	public void deleteComment(final String commentId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setMessage(getString(R.string.about_blogreallydelete)).setCancelable(false)
		.setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				ProgressDialog progressSend = new ProgressDialog(getActivity());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);

				aq.http_get("socialobject/" + socialObject_type + "/" + socialObject_id + "/comment/" + commentId + "/delete", new JsonCallback(
						HTTP_ACTION_DELETE_COMMENT, false, commentId));
			}
		}).setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Mirrors the own like into the likedSelf argument, which onCreateOptionsMenu reads to pick
	 * the like icon, then asks for the menu to be rebuilt. A null holder leaves the previous flag
	 * in place.
	 */
	public void reloadMenu() {
		if (likesHolder != null && likesHolder.own) {
			getIntent().putBoolean("likedSelf", true);
		} else if (likesHolder != null) {
			getIntent().putBoolean("likedSelf", false);
		}
		getSupportActivity().supportInvalidateOptionsMenu();
	}

	protected boolean canDelete() {
		return canDelete;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// clear menu before inflating
		menu.clear();
		
		// Item 10 is the like toggle, drawn with the filled icon when likedSelf is set.
		if (getIntent().containsKey("likedSelf") && getIntent().getBoolean("likedSelf", false)) {
			menu.add(Menu.NONE, 10, 1, R.string.like).setIcon(R.drawable.ic_menu_like_a)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			menu.add(Menu.NONE, 10, 1, R.string.like).setIcon(R.drawable.ic_menu_like)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Delete appears only for objects marked deletable.
		if (canDelete()) {
			menu.add(Menu.NONE, R.id.menu_item01, 2, getString(R.string.menu_deleteentry)).setIcon(R.drawable.ic_menu_trash)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// Item 11 reports the object. The reload item is handed to aq, when it exists, as its
		// refresh menu item.
		menu.add(Menu.NONE, 11, 2, getString(R.string.user_report)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, JQuery.MENU_ITEM_REFRESH_FEEDSO, 0, R.string.menu_reload).setIcon(R.drawable.header_reload)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (aq != null) {
			aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_FEEDSO));
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items and false otherwise, so other handlers can still see the
		// selection.
		boolean bRet = true;
		if (item.getItemId() == 10) {
			likeEntry();
		} else if (item.getItemId() == R.string.profile_ban_really) {
			// The ban request URL is built from the vcard_username argument.
			final String username = getIntent().getString("vcard_username");
			final String url = username + "/ban/set";

			new AlertDialog.Builder(getActivity())
			.setTitle(String.format(getSupportActivity().getString(R.string.profile_ban_really), username))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					aq.http_get(url, new JsonCallback(HTTP_ACTION_BAN));
					dialog.cancel();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
		} else if (item.getItemId() == JQuery.MENU_ITEM_REFRESH_FEEDSO) {
			reload();
		} else if (item.getItemId() == R.id.menu_item01 && canDelete()) {
			deleteEntry();
		} else if (item.getItemId() == 11) {
			Report r = new Report(getSupportActivity());
			r.reportSocialObject(socialObject_type, socialObject_id);
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Clears the list, shows the load-more header again and restarts paging through setComments,
	 * which also refetches the likes.
	 */
	private void reload() {
		adapter.clear();
		aq.id(R.id.socialcommentsloaderheader).visible();
		setComments();
	}

	/**
	 * Opens the page named by the optinurl string resource in a web view with an empty title.
	 */
	public void openOptInView() {
		String optinurl = getResources().getString(R.string.optinurl);
		String title = "";
		WebProxy webProxy = new WebProxy(getActivity());
		webProxy.openTouchUrlInWebView(optinurl, title);
	}
}
