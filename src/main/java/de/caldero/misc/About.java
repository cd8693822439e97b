/*
 * Shows one of several screens chosen by the "modus" intent extra: a web view that renders a
 * single image URL, a loader that opens the conversation a notification points to, a one-off error
 * toast, or a compose form for a message, mail, status, guestbook entry or blog post. The compose
 * forms share one layout (or the blog layout) and hide the fields a mode does not use; every edit
 * invalidates the options menu so onCreateOptionsMenu can switch the send icon between ids 1022
 * and 1023. onOptionsItemSelected routes 1022 to the send method for the current mode, which posts
 * through aq with a JsonCallback task id that processData later matches. Blog posts instead go
 * through the HttpSend AsyncTask, which logs in again and retries once when the session has
 * expired. Photos uploaded through imageProxy come back as a URL appended to the body text.
 */
package de.caldero.misc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.caldero.ImageProxy;
import de.caldero.R;
import de.caldero.Splash;
import de.caldero.cache.JsonHelper;
import de.caldero.emoji.Emoji;
import de.caldero.emoji.Keyboard;
import de.caldero.mapi.NotificationOldItem;
import de.caldero.messages.Conversation;
import de.caldero.single.PhotoUpload;

import helper.HTTPHelper;
import helper.HTTPHelperFactory;
import helper.JQuery;
import helper.Utils;
import helper.html.ImageGetter;
import helper.neu.CalderoActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class About extends CalderoActivity {

	/**
	 * Request code checked in onActivityResult. The other constants below are task ids handed to
	 * JsonCallback and matched in processData; LOAD_NOTIFICATION shares the value 1 with a request
	 * code in onActivityResult, but the two are compared in separate places.
	 */
	protected static final int REQUEST_NEWBLOG = 0;
	protected static final int HTTP_SEND_MAIL = 6;
	protected static final int HTTP_SEND_GUESTBOOK = 7;
	protected static final int HTTP_SEND_MESSAGE = 4;
	/**
	 * Negative, so it cannot collide with the small positive task ids; imageProxy delivers its
	 * upload result under this id.
	 */
	protected static final int HTTP_IMAGEPROXY = -9128;
	protected static final int HTTP_SEND_STATUS = 5;
	protected static final int HTTP_SET_SNEAK = 3;
	protected static final int HTTP_SET_STATUS = 2;
	private static final int LOAD_NOTIFICATION = 1;

	ImageProxy imageProxy;
	SharedPreferences settings;

	/**
	 * Shared by every send path and replaced on each send; processData cancels it and
	 * HttpSend.onPostExecute dismisses it, so both must null-check it.
	 */
	private ProgressDialog progressSend;

	/**
	 * Read once in onCreate and consulted again by onCreateOptionsMenu and onOptionsItemSelected,
	 * so it decides both the menu and which send method runs.
	 */
	private String modus;

	ImageView imView;

	/**
	 * True only in the compose modes, where back asks before throwing away typed text; in all
	 * other modes back simply finishes.
	 */
	private boolean checkonbackkey = false;

	/**
	 * Set only by bindEmojiKeyboard, which only the compose modes call; the smiley menu item
	 * (1026) uses it.
	 */
	Keyboard emojiKeyboard;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode has to be known before super.onCreate, because setTheme and
		// requestWindowFeature only take effect before the window content is created. A missing
		// extras bundle or missing "modus" throws here.
		modus = this.getIntent().getExtras().getString("modus");

		if (modus.equals("inetpic"))
			requestWindowFeature(Window.FEATURE_PROGRESS);

		// Hier Theme fuer die entsprechende View anpassen
		if (!modus.equals("error") && !modus.equals("inetpic") && !modus.equals("onlinestatus")) {
			setTheme(R.style.Theme_Caldero_Light);
		}
		if (modus.equals("notification"))
			setTheme(R.style.Theme_Sherlock_Light_NoActionBar);

		super.onCreate(savedInstanceState);
		aq = new JQuery(this);

		// ImageProxy is built with aq, so aq must exist first.
		imageProxy = new ImageProxy(this, aq);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		Log.v("CALDERO!", "Modus: " + modus);

		if (modus.equals("notification")) {
			setContentView(R.layout.notificationloader);

			String id = getIntent().getStringExtra("id");

			// The id is appended with no separator; if the extra is absent, Java string
			// concatenation appends the text "null". The result comes back to processData as
			// LOAD_NOTIFICATION.
			aq.http_get("notifications/get" + id, new JsonCallback(LOAD_NOTIFICATION));

		} else if (modus.equals("inetpic"))
			initInetPic();
		else if (modus.equals("blog"))
			initBlog();
		else if (modus.equals("onlinestatus")) {
			setContentView(R.layout.statusrow);
			checkonbackkey = false;
		} else if (modus.equals("error")) {
			// Texts containing "errorMsg" are server JSON errors that Utils.resolveError can turn
			// into a message. Any other text, such as the "Errormessage: ..." strings built by
			// HttpSend (these do not contain "errorMsg"), shows the generic network error. The
			// activity finishes right away, so this mode only ever shows the toast.
			String error = getIntent().getExtras().getString("error");
			Log.e("CALDERO!", "Error: " + error);
			if (error.contains("errorMsg"))
				android.widget.Toast.makeText(this, Utils.resolveError(error), android.widget.Toast.LENGTH_LONG).show();
			else
				android.widget.Toast.makeText(this, getString(R.string.about_neterror), android.widget.Toast.LENGTH_LONG)
						.show();
			finish();
		} else if (modus.equals("message"))
			initMessage();
		else if (modus.equals("status"))
			initStatus();
		else if (modus.equals("mail"))
			initMail();
		else if (modus.equals("guestbook"))
			initGuestbook();
	}

	/**
	 * Puts a label above a zoomable WebView and shows the page load progress in the title bar; the
	 * label disappears once loading reaches 100 percent.
	 */
	void initInetPic() {
		setSupportProgressBarVisibility(true);
		setSupportProgressBarIndeterminateVisibility(false);

		LinearLayout lin = new LinearLayout(this);
		lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		lin.setOrientation(LinearLayout.VERTICAL);

		WebView web = new WebView(this);
		web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setUseWideViewPort(true);
		web.setLayoutParams(lin.getLayoutParams());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		final TextView text = new TextView(this);
		text.setText(getString(R.string.loadingdata));
		text.setTextSize(18);
		text.setLayoutParams(params);

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, but the window progress bar runs from 0
				// to 10000, so 50 percent becomes 5000.
				About.this.setSupportProgress(progress * 100);

				if (progress == 100)
					text.setVisibility(View.GONE);
			}
		});

		lin.addView(text);
		lin.addView(web);

		setContentView(lin);

		String url = getIntent().getStringExtra("url");
		web.loadDataWithBaseURL("caldero://", "<img src=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\" />",
				"text/html", "UTF-8", null);
	}

	/**
	 * Message form built on the shared layout: the about text, image and subject field are hidden,
	 * the body is capped at 500 characters, and the buttons are hidden so sending goes through the
	 * action bar.
	 */
	void initMessage() {
		checkonbackkey = true;
		setContentView(R.layout.about);
		setTitle(getString(R.string.about_newmessage));

		JQuery.trackPageView(this, "page_newEntry_Message");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, getFriends());
		AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);
		textView.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.autocomplete_textview);

		TextView about = (TextView) findViewById(R.id.about_content);
		about.setVisibility(View.GONE);

		imView = (ImageView) findViewById(R.id.ImageView01);
		imView.setVisibility(View.GONE);

		EditText editText3 = (EditText) findViewById(R.id.EditText03);
		editText3.setVisibility(View.GONE);

		EditText editText2 = (EditText) findViewById(R.id.EditText02);
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(500);
		editText2.setFilters(filters);

		Button sendButton = (Button) findViewById(R.id.sendButton);

		// A given receiver moves focus to the body. A given text then moves focus back to the
		// receiver field, because that request runs later; with both extras present, the receiver
		// field ends up focused.
		if (getIntent().hasExtra("receiver")) {
			textView.setText(getIntent().getExtras().getString("receiver"));
			editText2.requestFocus();
		} else
			textView.setHint(getString(R.string.about_hintreceiver));

		if (getIntent().hasExtra("text")) {
			editText2.setText(getIntent().getExtras().getString("text"));
			textView.requestFocus();
		}

		editText2.setSingleLine(false);

		sendButton.setVisibility(View.GONE);
		findViewById(R.id.discardButton).setVisibility(View.GONE);

		// The watchers only trigger a menu rebuild, so that the send icon reflects whether
		// receiver and body are filled.
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});
		// Enter sends at once instead of adding a line; the keyboard is then hidden for all three
		// fields, and returning true consumes the key.
		editText2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					sendMessage();

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(About.this.findViewById(R.id.autoCompleteFriends).getWindowToken(), 0);
					imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText03).getWindowToken(), 0);
					imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText02).getWindowToken(), 0);

					// verhindert den Zeilensprung des EditText
					return true;
				}
				return false;
			}

		});
		
		bindEmojiKeyboard();
	}

	/**
	 * Status form: only the body is visible, capped at 210 characters. onCreateOptionsMenu skips
	 * the receiver check in this mode because the receiver field is hidden.
	 */
	void initStatus() {
		checkonbackkey = true;
		setContentView(R.layout.about);
		setTitle("Statusmeldung");

		findViewById(R.id.about_content).setVisibility(View.GONE);
		findViewById(R.id.ImageView01).setVisibility(View.GONE);
		findViewById(R.id.autoCompleteFriends).setVisibility(View.GONE);
		findViewById(R.id.EditText03).setVisibility(View.GONE);

		EditText editText2 = (EditText) findViewById(R.id.EditText02);
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(210);
		editText2.setFilters(filters);
		editText2.setSingleLine(false);

		editText2.requestFocus();
		editText2.setHint("");
		Button sendButton = (Button) findViewById(R.id.sendButton);

		if (getIntent().hasExtra("text"))
			editText2.setText(getIntent().getExtras().getString("text"));

		sendButton.setVisibility(View.GONE);
		findViewById(R.id.discardButton).setVisibility(View.GONE);

		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});
		
		bindEmojiKeyboard();
	}

	/**
	 * Mail form: receiver, subject and body stay visible; the button row and bottom bar are
	 * hidden, so sending goes through the action bar.
	 */
	void initMail() {
		checkonbackkey = true;
		setContentView(R.layout.about);

		JQuery.trackPageView(this, "page_newEntry_Mail");

		getSupportActionBar().setTitle(getString(R.string.about_newmail));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, getFriends());
		AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);
		editText.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.autocomplete_textview);

		EditText editText2 = (EditText) findViewById(R.id.EditText02);
		EditText editText3 = (EditText) findViewById(R.id.EditText03);
		Button sendButton = (Button) findViewById(R.id.sendButton);

		editText2.setSingleLine(false);

		if (getIntent().hasExtra("receiver")) {
			editText.setText(getIntent().getExtras().getString("receiver"));
			editText2.requestFocus();
		} else
			editText.setHint(getString(R.string.about_hintreceiver));
		// Subject and text extras fill the fields without changing which field the receiver logic
		// focused.
		if (getIntent().hasExtra("subject"))
			editText3.setText(getIntent().getExtras().getString("subject"));
		if (getIntent().hasExtra("text")) {
			editText2.setText(getIntent().getExtras().getString("text"));
			sendButton.requestFocus();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		findViewById(R.id.discardButton).setVisibility(View.GONE);
		findViewById(R.id.bottomBar).setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		
		bindEmojiKeyboard();
	}

	/**
	 * Blog form on its own layout. The view with id autoCompleteFriends is a plain EditText
	 * holding the title here, and onCreateOptionsMenu and onKeyDown treat it the same way they
	 * treat the receiver field. The body allows up to 9800 characters.
	 */
	void initBlog() {
		JQuery.trackPageView(this, "page_newEntry_Blog");

		checkonbackkey = true;
		setContentView(R.layout.aboutblog);
		setTitle(getString(R.string.about_newblog));

		EditText textView = (EditText) findViewById(R.id.autoCompleteFriends);
		EditText editText2 = (EditText) findViewById(R.id.EditText02);

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(9800);
		editText2.setFilters(filters);

		textView.setHint(getString(R.string.about_hintblogtitle));

		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		final CheckBox checkPin = (CheckBox) findViewById(R.id.checkBoxPin);
		final CheckBox checkSocial = (CheckBox) findViewById(R.id.checkBoxSocial);

		// A "text" extra means an existing post is being edited. Its HTML is turned into styled
		// text with images by ImageGetter, and emoji are encoded for display. The toast warns when
		// the text contains "<", because some formatting may not survive the round trip. The
		// social-share option stays hidden when editing.
		if (getIntent().getStringExtra("text") != null) {
			String txt = getIntent().getStringExtra("text");

			if (txt.contains("<"))
				android.widget.Toast.makeText(this, R.string.about_formatmightbelost, android.widget.Toast.LENGTH_LONG)
						.show();

			ImageGetter getter = new ImageGetter(this);
			JQuery.d("text BEFORE " + txt);

			editText2.setLinkTextColor(Color.parseColor("#DE570E"));

			Emoji emoji = new Emoji(this);
			editText2.setText(emoji.encode(Html.fromHtml(txt, getter, null)));
			textView.setText(getIntent().getExtras().getString("title"));

			checkPin.setChecked(getIntent().getExtras().getBoolean("isPinned"));

			checkSocial.setVisibility(View.GONE);

		}

		final TextView optionsHeader = (TextView) findViewById(R.id.optionsHeader);
		// The header label itself holds the toggle state: while it reads the "more options"
		// string, a tap shows the options and switches the label to "less options". The share
		// checkbox is only shown for new posts, which have no "text" extra.
		optionsHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (optionsHeader.getText().toString().equals(getString(R.string.about_blogmoreoptions))) {
					checkPin.setVisibility(View.VISIBLE);

					if (!getIntent().getExtras().containsKey("text"))
						checkSocial.setVisibility(View.VISIBLE);

					optionsHeader.setText(getString(R.string.about_bloglessoptions));
				} else {
					checkPin.setVisibility(View.GONE);
					checkSocial.setVisibility(View.GONE);
					optionsHeader.setText(getString(R.string.about_blogmoreoptions));
				}
			}
		});
		
		bindEmojiKeyboard();
	}

	void initGuestbook() {
		JQuery.trackPageView(this, "page_newEntry_Guestbook");
		checkonbackkey = true;
		setContentView(R.layout.about);
		setTitle(getString(R.string.about_newguestbook));

		TextView about = (TextView) findViewById(R.id.about_content);
		about.setVisibility(View.GONE);

		imView = (ImageView) findViewById(R.id.ImageView01);
		imView.setVisibility(View.GONE);

		EditText editText3 = (EditText) findViewById(R.id.EditText03);
		editText3.setVisibility(View.GONE);

		EditText editText2 = (EditText) findViewById(R.id.EditText02);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, getFriends());
		AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);
		editText.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.autocomplete_textview);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		editText2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				About.this.supportInvalidateOptionsMenu();
			}
		});

		if (getIntent().hasExtra("receiver")) {
			editText.setText(getIntent().getExtras().getString("receiver"));
			editText2.requestFocus();
		} else
			editText.setHint(getString(R.string.about_hintreceiver));
		if (getIntent().hasExtra("text")) {
			editText2.setText(getIntent().getExtras().getString("text"));
			editText.requestFocus();
		}

		editText2.setSingleLine(false);

		Button sendButton = (Button) findViewById(R.id.sendButton);

		findViewById(R.id.discardButton).setVisibility(View.GONE);
		findViewById(R.id.bottomBar).setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);

		bindEmojiKeyboard();
	}
	
	/**
	 * Must run after setContentView, because it looks up EditText02, mainLayout and
	 * keyboardPlaceholder in the current layout.
	 */
	void bindEmojiKeyboard() {
		emojiKeyboard = new Keyboard(this);
		emojiKeyboard.bind(null, aq.id(R.id.EditText02).getEditText(), aq.id(R.id.mainLayout).getView(), aq.id(R.id.keyboardPlaceholder).getView());
	}

	/**
	 * Compose modes finish straight away when all three fields are empty, and otherwise ask before
	 * discarding. Other modes finish on back. The home button also calls this method, so both
	 * paths ask the same question.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (checkonbackkey) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				final EditText editText = (EditText) findViewById(R.id.autoCompleteFriends);
				final EditText editText2 = (EditText) findViewById(R.id.EditText02);
				final EditText editText3 = (EditText) findViewById(R.id.EditText03);

				// The comparison uses exact empty strings without trimming, so a field holding
				// only spaces counts as input and triggers the prompt.
				if (editText.getText().toString().equals("") && editText2.getText().toString().equals("")
						&& editText3.getText().toString().equals("")) {
					finish();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.about_discardinput)).setCancelable(false)
							.setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Hides the soft keyboard from every field before finishing,
									// so it does not stay on screen over the previous activity.
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
									imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
									imm.hideSoftInputFromWindow(editText3.getWindowToken(), 0);

									About.this.finish();
								}
							}).setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// imageProxy gets the first look at every result; when it consumes one, the upload answer
		// comes back through processData as HTTP_IMAGEPROXY, and the checks below are skipped.
		if (!imageProxy.onActivityResult(requestCode, resultCode, data, new JsonCallback(HTTP_IMAGEPROXY))) {
			if (requestCode == 1339 && resultCode == RESULT_OK) {
				finish();
			} else if (requestCode == REQUEST_NEWBLOG && resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == REQUEST_NEWBLOG && resultCode == RESULT_CANCELED) {
				// A cancelled REQUEST_NEWBLOG only records the cancel and leaves this activity
				// open.
				setResult(RESULT_CANCELED);
			} else if (requestCode == 1 && resultCode == RESULT_OK) {
				// Request 1 with RESULT_OK hands the fixed picture.jpg under the app's external
				// files directory to PhotoUpload, together with the stored login name, and then
				// closes this screen.
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
						+ "Android/data/" + getPackageName() + "/files/picture.jpg";
				startActivity(new Intent(this, PhotoUpload.class).putExtra("username",
						settings.getString("login", "")).putExtra("uri", path));
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (modus.equals("message") || modus.equals("mail") || modus.equals("status") || modus.equals("guestbook")
				|| modus.equals("blog")) {

			// Id 1023 (the inactive icon) appears when the trimmed body is empty, or, outside
			// status mode, when the trimmed receiver or title is empty; otherwise id 1022 appears.
			// Only 1022 is routed to a send method. For example, a status of "hi" gets 1022
			// because status mode ignores the receiver, while a message with body "hi" and no
			// receiver gets 1023.
			if (aq.id(R.id.EditText02).getText().toString().trim().equals("")
					|| (!modus.equals("status") && aq.id(R.id.autoCompleteFriends).getText().toString().trim().equals(""))) {
				menu.add(Menu.NONE, 1023, 10, R.string.menu_send).setIcon(R.drawable.ic_menu_send_nota)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add(Menu.NONE, 1022, 10, R.string.menu_send).setIcon(R.drawable.ic_menu_send)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			menu.add(Menu.NONE, 1026, 10, R.string.smiley_insert)
					.setIcon(R.drawable.emoji_people)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Photo submenu: -2 takes a new photo and -3 picks one from the card; both go through
			// imageProxy.
			SubMenu sub = menu.addSubMenu(Menu.NONE, Menu.FIRST + 9, Menu.NONE, R.string.photopreview_upload);
			sub.getItem().setIcon(R.drawable.ic_menu_new_pic).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			sub.add(Menu.NONE, -2, 0, getString(R.string.about_newphoto));
			sub.add(Menu.NONE, -3, 0, getString(R.string.about_fromcard));
		} else if (modus.equals("inetpic")) {
			// Image viewer actions: 1024 copies the link and 1025 opens it in a browser.
			menu.addSubMenu(Menu.NONE, 1024, Menu.NONE, R.string.menu_copylink).setIcon(
					android.R.drawable.ic_menu_send);
			menu.addSubMenu(Menu.NONE, 1025, Menu.NONE, R.string.menu_openinbrowser).setIcon(
					android.R.drawable.ic_menu_share);
		}

		return true;
	}

	public static String resolveYoutubeWrongSetLinks(String text) {
		String result = text;
		try {
			String reg = "<img\\ssrc=\".*\"><a\\shref=\"http(s)?://(www.)?youtube.com/watch\\?.*\"></a>";

			Matcher myMatcher = Pattern.compile(reg).matcher(text);

			while (myMatcher.find()) {
				int pos = myMatcher.start();
				int end = myMatcher.end();

				String source = text.substring(pos, end);
				// link is cut from "<a " up to, but not including, "</a>", which leaves only the
				// opening tag; img is everything before the anchor.
				String link = source.substring(source.indexOf("<a "), source.indexOf("</a>"));
				String img = source.substring(0, source.indexOf("<a "));

				String neu = link + img + "</a>";

				result = result.replace(source, neu);
			}

		} catch (Exception e) {
			JQuery.e(e);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While aq reports a request in progress, every item is consumed without doing anything.
		if (!aq.isLoading()) {
			if (item.getItemId() == 1024) {
				// The ClipData clipboard only exists from Honeycomb on; on older versions this
				// item does nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("",
							getIntent().getStringExtra("url").replace("caldero://", "http://"));
					clipboard.setPrimaryClip(clip);
				}
			} else if (item.getItemId() == 1025) {
				startActivity(Intent.createChooser(
						new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getIntent().getStringExtra("url").replace(
								"caldero://", "http://"))), null));
			} else if (item.getItemId() == 1026) {
				emojiKeyboard.handleOptionsItemClick();
			} else if (item.getItemId() == 1022 && modus.equals("message")) {
				return sendMessage();
			} else if (item.getItemId() == -2) {
				imageProxy.uploadFromCameraToImageProxy();
				return true;
			} else if (item.getItemId() == -3) {
				imageProxy.uploadFromGalleryToImageProxy();
				return true;
			} else if (item.getItemId() == 1022 && modus.equals("mail"))
				return sendMail();
			else if (item.getItemId() == 1022 && modus.equals("status"))
				return sendStatus();
			else if (item.getItemId() == 1022 && modus.equals("guestbook"))
				return sendGuestbook();
			else if (item.getItemId() == 1022 && modus.equals("blog"))
				return sendBlog();
			else if (item.getItemId() == android.R.id.home) {
				// A synthetic back press reuses the discard prompt in onKeyDown.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				return true;
			}
			// Unmatched ids, including the inactive send item 1023 and the photo submenu header,
			// fall through to the default handling.
			return super.onOptionsItemSelected(item);
		} else
			return true;
	}

	/**
	 * The receiver field names the user whose guestbook is written, and it becomes the first
	 * segment of the request path. The body is not trimmed and needs at least 2 characters: "a" is
	 * rejected, "ab" is sent.
	 */
	boolean sendGuestbook() {
		AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);
		EditText editText2 = (EditText) findViewById(R.id.EditText02);

		String username = editText.getText().toString();
		String msg = editText2.getText().toString();

		if (username.equals("")) {
			editText.setError(getString(R.string.about_noreceiver));
			editText.requestFocus();
			return true;
		}
		if (msg.length() < 2) {
			editText2.setError(getString(R.string.friend_giveinput));
			editText2.requestFocus();
			return true;
		}

		progressSend = new ProgressDialog(this);
		progressSend.setMessage(getString(R.string.sendingdata));
		progressSend.setCancelable(true);
		progressSend.show();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("text", msg));
		aq.progress(progressSend).http_post(username + "/guestbook/write", list, new JsonCallback(HTTP_SEND_GUESTBOOK));

		return true;
	}

	/**
	 * Clears focus, then reads and validates the fields in a Runnable that runs on the UI thread
	 * 300 ms later, so the method returns true before any check has happened.
	 */
	boolean sendBlog() {
		final EditText textView = (EditText) findViewById(R.id.autoCompleteFriends);
		final EditText editText2 = (EditText) findViewById(R.id.EditText02);
		final CheckBox checkPin = (CheckBox) findViewById(R.id.checkBoxPin);
		final CheckBox checkSocial = (CheckBox) findViewById(R.id.checkBoxSocial);

		textView.clearFocus();
		editText2.clearFocus();
		final Emoji emoji = new Emoji(this);

		editText2.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressSend = new ProgressDialog(About.this);
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);
				progressSend.show();

				// Emoji are decoded back before the conversion to HTML. The title is then stripped
				// of every tag and used as plain text.
				String title = Html.toHtml(emoji.decode(textView.getText()));
				String text = Html.toHtml(emoji.decode(editText2.getText()));

				String titleText = title.replaceAll("\\<[^>]*>", "");

				// A title that is empty once tags are removed is rejected. A body that is empty
				// once tags are removed is rejected too, unless it contains an image tag.
				if (title.replaceAll("<[^>]*>", "").trim().equals("")) {
					progressSend.dismiss();
					textView.setError(getString(R.string.about_blognotitle));
					textView.requestFocus();
				} else if (text.replaceAll("<[^>]*>", "").trim().equals("") && !text.contains("<img ")) {
					progressSend.dismiss();
					editText2.setError(getString(R.string.friend_giveinput));
					editText2.requestFocus();
				} else {
					JQuery.e("text AFTER " + text);

					// For a new post the HTML body is turned back into plain text, so formatting
					// is dropped. Editing keeps the HTML and runs resolveYoutubeWrongSetLinks on
					// it.
					if (!getIntent().hasExtra("text")) {
						text = Html.fromHtml(text).toString();

						StringBuilder add = new StringBuilder();
						add.append("&isPinned=");

						if (checkPin.isChecked())
							add.append("1");
						else
							add.append("0");

						add.append("&shareExternal=");

						if (checkSocial.isChecked())
							add.append("1");
						else
							add.append("0");

						// The form body reads title=...&isPinned=0|1&shareExternal=0|1&text=...,
						// and the path already has a query string, which HttpSend extends with
						// "&".
						new HttpSend().execute(settings.getString("login", "") + "/blog/create?__env=json", "title="
								+ Utils.resolveEntities(titleText) + add.toString() + "&text=" + Utils.resolveEntities(text));
					} else {
						String blogid = About.this.getIntent().getExtras().getString("blogid");

						// Keeps only the part after the last underscore: "blog_123" gives "123".
						// Without an underscore, lastIndexOf returns -1, the start index is 0, and
						// the whole id is kept.
						blogid = blogid.substring(blogid.lastIndexOf("_") + 1);

						text = resolveYoutubeWrongSetLinks(text);
						
						JQuery.d("text AFTER EDIT " + text);

						StringBuilder add = new StringBuilder();
						add.append("&isPinned=");

						if (checkPin.isChecked())
							add.append("1");
						else
							add.append("0");

						add.append("&shareExternal=");

						if (checkSocial.isChecked())
							add.append("1");
						else
							add.append("0");

						new HttpSend().execute(settings.getString("login", "") + "/blog/update/" + blogid + "?__env=json",
								"title=" + Utils.resolveEntities(titleText) + add.toString() + "&text=" + Utils.resolveEntities(text));
					}
				}
			}
		}, 300);
		return true;
	}

	/**
	 * Receiver, body and subject are trimmed; the subject may be empty.
	 */
	boolean sendMail() {
		EditText editText2 = (EditText) findViewById(R.id.EditText02);
		AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);
		EditText editText3 = (EditText) findViewById(R.id.EditText03);

		String rec = editText.getText().toString().trim();
		String msg = editText2.getText().toString().trim();
		String subject = editText3.getText().toString().trim();

		if (rec.equals("")) {
			editText.setError(getString(R.string.about_noreceiver));
			editText.requestFocus();
			return true;
		}
		if (msg.equals("")) {
			editText2.setError(getString(R.string.friend_giveinput));
			editText2.requestFocus();
			return true;
		}

		msg = msg.replace("\n", "<br />");

		// Bilder finden und einfuegen
		msg = msg.replaceAll("((?:https|http)://[^ ]+\\.(?:jpg|jpeg|gif))", "<img src=\"$1\" />");
		// The quoted text is appended after the conversion, so it is sent exactly as passed in.
		if (getIntent().hasExtra("quote"))
			msg += getIntent().getExtras().getString("quotedtext");

		progressSend = new ProgressDialog(this);
		progressSend.setMessage(getString(R.string.sendingdata));
		progressSend.setCancelable(true);
		progressSend.show();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("receiver", rec));
		list.add(new BasicNameValuePair("subject", subject));
		list.add(new BasicNameValuePair("content", msg));
		// A "folder" extra marks a reply: the int extra "id" (0 if absent) and the folder name are
		// sent with the mail.
		if (getIntent().hasExtra("folder")) {
			list.add(new BasicNameValuePair("replyMsg", String.valueOf(getIntent().getIntExtra("id", 0))));
			list.add(new BasicNameValuePair("folder", getIntent().getStringExtra("folder")));
		}
		aq.progress(progressSend).http_post("email/send", list, new JsonCallback(HTTP_SEND_MAIL));

		return true;
	}

	/**
	 * The body is not trimmed here, so only an empty field is rejected. The menu check does trim,
	 * so a body of only spaces shows the inactive send icon.
	 */
	boolean sendStatus() {
		EditText editText2 = (EditText) findViewById(R.id.EditText02);

		String msgText = editText2.getText().toString();

		if (msgText.equals("")) {
			editText2.setError(getString(R.string.friend_giveinput));
			editText2.requestFocus();
			return true;
		}

		progressSend = new ProgressDialog(this);
		progressSend.setMessage(getString(R.string.sendingdata));
		progressSend.setCancelable(true);
		progressSend.show();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("statusText", msgText));
		aq.progress(progressSend).http_post("index/setStatus", list, new JsonCallback(HTTP_SEND_STATUS));

		return true;
	}

	/**
	 * Receiver and body are trimmed, and any "<br>" in the body is sent as a space. The dialog is
	 * passed to aq.progress without calling show here.
	 */
	private boolean sendMessage() {
		EditText editText2 = (EditText) findViewById(R.id.EditText02);
		AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.autoCompleteFriends);

		String rec = editText.getText().toString().trim();
		String msgText = editText2.getText().toString().trim();

		if (rec.equals("")) {
			editText.setError(getString(R.string.about_noreceiver));
			editText.requestFocus();
			return true;
		}
		if (msgText.equals("")) {
			editText2.setError(getString(R.string.friend_giveinput));
			editText2.requestFocus();
			return true;
		}
		progressSend = new ProgressDialog(this);
		progressSend.setMessage(getString(R.string.sendingdata));
		progressSend.setCancelable(true);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("receiver", rec));
		list.add(new BasicNameValuePair("msgText", msgText.replace("<br>", " ")));
		aq.progress(progressSend).http_post("message/send", list, new JsonCallback(HTTP_SEND_MESSAGE));

		return true;
	}

	@Override
	public void processData(int task, JSONObject result) throws JSONException {
		// Every task first closes whatever send dialog is open.
		if (progressSend != null)
			progressSend.cancel();

		if (task == HTTP_SET_STATUS) {
			Intent intent = new Intent();

			Boolean sneak = false;
			// The result intent and the stored settings both get the "schleichen" flag before the
			// check below reads the settings back.
			intent.putExtra("schleichen", sneak);
			settings.edit().putBoolean("schleichen", sneak).commit();

			if (settings.contains("schleichen") && settings.getBoolean("schleichen", false) != sneak) {
				progressSend = new ProgressDialog(this.getApplicationContext());
				progressSend.setMessage(getString(R.string.sendingdata));
				progressSend.setCancelable(true);

				aq.progress(progressSend).http_get("status/sneak/0", new JsonCallback(HTTP_SET_SNEAK));
			} else {
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (task == LOAD_NOTIFICATION) {
			NotificationOldItem notif = new NotificationOldItem(result);

			// A new-message notification opens the matching conversation, whose id is built as
			// "recv/0/" + user_id + "/" + channel, for example "recv/0/42/7". Mail notifications
			// open nothing. The loader finishes in every case.
			if (notif.type.equals("MESSAGE::NEW")) {
				String messageid = "recv/0/" + notif.user_id + "/" + notif.message_data_channel;

				Intent start = new Intent(this, Conversation.class);
				start.putExtra("messageid", messageid);
				startActivity(start);
			} else if (notif.type.equals("MAIL::NEW")) {

			}
			finish();
		} else if (task == HTTP_SEND_MESSAGE) {
			// Message, mail and guestbook all end the same way: hide the keyboard for all three
			// fields, show a toast, return RESULT_OK and finish.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.autoCompleteFriends).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText03).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText02).getWindowToken(), 0);

			android.widget.Toast.makeText(this, getString(R.string.friend_messagesent), android.widget.Toast.LENGTH_LONG)
					.show();
			setResult(RESULT_OK);
			finish();
		} else if (task == HTTP_SEND_MAIL) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.autoCompleteFriends).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText03).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText02).getWindowToken(), 0);

			android.widget.Toast.makeText(this, getString(R.string.friend_emailsent), android.widget.Toast.LENGTH_LONG)
					.show();
			setResult(RESULT_OK);
			finish();
		} else if (task == HTTP_SEND_GUESTBOOK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.autoCompleteFriends).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText03).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(About.this.findViewById(R.id.EditText02).getWindowToken(), 0);

			android.widget.Toast.makeText(this, getString(R.string.friend_gbsaved), android.widget.Toast.LENGTH_LONG)
					.show();
			setResult(RESULT_OK);
			finish();
		} else if (task == HTTP_SEND_STATUS) {
			// Shows the server's own text; if textMsg is missing, getString throws a JSONException
			// out of processData.
			android.widget.Toast.makeText(this, result.getString("textMsg"), android.widget.Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		} else if (task == HTTP_IMAGEPROXY) {
			// Appends a space and the uploaded image URL to the body, then moves the cursor to the
			// end: "hi" becomes "hi " followed by the URL, and an empty body ends up with a
			// leading space.
			String url = result.getString("url");

			EditText editText2 = (EditText) findViewById(R.id.EditText02);
			String text = editText2.getText().toString() + " " + url;

			editText2.setText(text);
			editText2.setSelection(editText2.getText().toString().length());
		}
	}

	/**
	 * Feeds the receiver autocomplete adapters in the message, mail and guestbook forms.
	 */
	public List<String> getFriends() {
		return JsonHelper.getInstance().getFRIENDS(getContentResolver());
	}

	/**
	 * Sends a blog post off the UI thread. params[0] is the path with its query string and
	 * params[1] is the form body. The method returns the response text, or an "Errormessage: "
	 * string on an IOException, and onPostExecute decides what to show from that text.
	 */
	private class HttpSend extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			String json = "";
			HTTPHelper helper = HTTPHelperFactory.getInstance();

			try {
				// params[0] already contains "?__env=json", so the auth and app values are added
				// with "&".
				String url = params[0].toString() + "&__auth=" + Utils.md5(settings.getString("md5", "empty")) + "&__app="
						+ getResources().getText(R.string.apiid);

				String tempjson = helper.SendPost(url, params[1].toString(), settings.getString("sessionId", ""));

				// If the session has expired, the code logs in with the stored login and decrypted
				// password, saves the new session through a fresh JQuery, and sends the same
				// request once more with the new sessionId. A failed login passes the login
				// response on unchanged.
				if (Utils.needNewLogin(tempjson)) {
					settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					tempjson = helper.SendPostLogin("caldero_username=" + URLEncoder.encode(settings.getString("login", ""), "UTF-8") + "&caldero_password="
							+ URLEncoder.encode(Utils.decrypt(settings.getString("password", "")), "UTF-8") + "&save_login=on", getApplicationContext());

					// A successful login is recognised only by the literal substring
					// "loggedIn":true in the raw response.
					if (tempjson.contains("\"loggedIn\":true")) {
						JQuery aqNew = new JQuery(getApplicationContext());
						aqNew.storeSession(new JSONObject(tempjson));

						json = helper.SendPost(
								params[0].toString() + "&__auth=" + Utils.md5(settings.getString("md5", "empty")) + "&__app="
										+ getResources().getText(R.string.apiid), params[1].toString(),
								settings.getString("sessionId", ""));
					} else {
						json = tempjson;
					}
				} else {
					json = tempjson;
				}
			} catch (IOException e) {
				json = "Errormessage: " + e.getMessage();
			} catch (JSONException e) {
				JQuery.wf(e.getMessage());
			}

			return json;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressSend != null)
				progressSend.dismiss();
			String json = (String) result;

			// Checks run in this order: expired session opens Splash and finishes; a transport
			// error opens this activity in error mode and keeps the form open; a server error JSON
			// shows a toast, sets RESULT_CANCELED and keeps the form open for another try.
			if (Utils.needNewLogin(json)) {
				Log.d("CALDERO!", "Session abgelaufen");
				startActivity(new Intent(getApplicationContext(), Splash.class));
				finish();
			} else if (json.startsWith("Errormessage: ")) {
				startActivity(new Intent(About.this, About.class).putExtra("modus", "error").putExtra("error",
						json));
			} else if (json.startsWith("{\"exceptionMessage\"") || json.startsWith("{\"errorMsg\"")
					|| json.startsWith("{\"error\":true")) {
				android.widget.Toast.makeText(getApplicationContext(), Utils.resolveError(json),
						android.widget.Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
			} else {
				// Only a response containing "isPinned" counts as a saved post, and it is returned
				// to the caller under "json". Any other response does nothing beyond the dismissed
				// dialog.
				if (json.contains("isPinned")) {
					android.widget.Toast.makeText(About.this, getString(R.string.about_blogsent),
							android.widget.Toast.LENGTH_LONG).show();

					Intent intent = new Intent();
					intent.putExtra("json", json);
					setResult(RESULT_OK, intent);
					finish();
				}

			}
		}
	}
}
