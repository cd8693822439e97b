/*
 * Shows a preview of a photo given as a file path or as a content/file URI, lets the user turn it
 * in quarter steps and enter a title and description, then uploads it in background tasks through
 * HTTPHelper. Sending uploads at once to album "0", or, when the folder box is checked, first
 * loads the user's albums with HttpSend and lets a picker call photoUpload with the chosen album.
 * Both tasks log in again and repeat their request once when the server asks for a new login, and
 * they report results by toast. After an upload whose response has shortUrl, a status naming it is
 * posted, and that task closes the dialog. The fields PHOTO_URI, mHochkant, thumb and progressSend
 * are shared between the dialog callbacks and the tasks.
 */
package de.caldero.single;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import de.caldero.App;
import de.caldero.R;
import de.caldero.Splash;
import de.caldero.navigation.FeedPager;

import helper.HTTPHelper;
import helper.HTTPHelperFactory;
import helper.JQuery;
import helper.Utils;
import helper.neu.CalderoDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.EditText;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUpload extends CalderoDialogFragment implements DialogInterface.OnDismissListener{
	protected SharedPreferences settings;
	protected ProgressDialog progressSend;
	protected String json;
	private Activity mContext;
 
	protected EditText title;
	protected EditText description;
	protected CheckBox checkFolder;
	protected DialogInterface.OnDismissListener dismissListener;
	/**
	 * Replaced in onCreateDialog by the "uri" argument when present. A value containing
	 * "content:/" or "file:/" is opened through the ContentResolver; any other value is opened as
	 * a plain file path.
	 */
	protected String PHOTO_URI="tempimg.jpg";
	/**
	 * Counts the quarter turns the user applied to the preview, cycling 0 to 3, and is handed to
	 * SendPostWithPicture when the upload runs.
	 */
	protected int mHochkant=0;
	/**
	 * Stays null until the posted runnable decodes the preview, and stays null if decoding fails;
	 * each rotation replaces it with a turned copy.
	 */
	protected Bitmap thumb=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE,R.style.Holo_Theme_Dialog_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Holo_Theme_Dialog_Alert);
		View v = View.inflate(getSupportActivity(), R.layout.photouploaddialog, null);
        setRootView(v);
		// getArguments() is called without a null check here and when sending, so the fragment
		// needs an arguments bundle, which also supplies "username".
		if (getArguments().containsKey("uri")){
			PHOTO_URI = getArguments().getString("uri");
		}
		JQuery.d("uri: "+PHOTO_URI);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		
		title = (EditText) v.findViewById(R.id.editTitle);
		description = (EditText) v.findViewById(R.id.editDescription);
		
		checkFolder = (CheckBox) v.findViewById(R.id.checkBoxFolder);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(title.getApplicationWindowToken(), 0);
		final ImageView imgThumb = (ImageView) v.findViewById(R.id.image);
		

        // Posting to the ImageView runs the decode on the UI thread after the view is queued. If
        // the path is missing, a toast is shown and thumb stays null, and any exception is only
        // logged.
        imgThumb.post(new Runnable() {
            @Override
            public void run() {
				try {			
					if (PHOTO_URI == null){
						Toast.makeText(getSupportActivity(), getString(R.string.photo_couldnotcreate), Toast.LENGTH_LONG).show();
					} else {
						File file = new File(PHOTO_URI);
						if (!file.exists() && !PHOTO_URI.contains("content:/") && !PHOTO_URI.contains("file:/")){
							Toast.makeText(getSupportActivity(), getString(R.string.photo_couldnotcreate), Toast.LENGTH_LONG).show();
						} else {
							// two streams: one to read the bounds, one to decode
							InputStream fileInputStream;
							InputStream fileInputStreamRaw;
							// The bounds read consumes a stream, so a second stream of the same
							// source is opened for the actual decode.
							if (PHOTO_URI.contains("content:/") || PHOTO_URI.contains("file:/")){
								fileInputStream = getSupportActivity().getContentResolver().openInputStream(Uri.parse(PHOTO_URI));
								fileInputStreamRaw = getSupportActivity().getContentResolver().openInputStream(Uri.parse(PHOTO_URI));
							} else {
								fileInputStream = new FileInputStream(PHOTO_URI);
								fileInputStreamRaw = new FileInputStream(PHOTO_URI);
							}
							
							int max = 800;
							// getOptions reads the first stream with 800 as both width and height
							// limits, and the options it returns drive the decode of the second
							// stream.
							BitmapFactory.Options opt = HTTPHelper.getOptions(fileInputStream, max, max);
							thumb = BitmapFactory.decodeStream(fileInputStreamRaw, null, opt);
							imgThumb.setImageBitmap(thumb);
				        }
					}
				} catch (Exception e) {
					Log.e("CALDERO!", "",e);
				}
            }
        });
		
		v.findViewById(R.id.imageRotate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a decoded preview there is nothing to turn yet.
				if (thumb == null) return;
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				// Each tap turns the bitmap that is already turned. For example, three taps give a
				// preview turned 270 degrees with mHochkant at 3, and a fourth tap brings both
				// back to the start.
				thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
				imgThumb.setImageBitmap(thumb);
				// Only this switch changes mHochkant, so the value stays within 0 to 3.
				switch (mHochkant) {
					case 0: mHochkant=1;
							break;
					case 1: mHochkant=2;
							break;
					case 2: mHochkant=3;
							break;
					case 3: mHochkant=0;
							break;
				}
			}
			
		});
		
		builder.setView(v);
		builder.setPositiveButton(R.string.lay_sendlabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
				String username = getArguments().getString("username");
				// When checked, the album list is fetched with an empty body. HttpSend recognises
				// the reply by "\"photos\":" and opens the picker, which calls photoUpload with an
				// album id.
				if (checkFolder.isChecked()){
					progressSend = ProgressDialog.show(getSupportActivity(),null ,getString(R.string.photoupload_loadingalbums));
		            progressSend.setCancelable(true);
		            (new HttpSend()).execute(username+"/photos"+"?__env=json","");
				} else {
					photoUpload(username,"0");
				}
			}

		});
		builder.setNegativeButton(R.string.about_discardlabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The file is deleted only when PHOTO_URI names an existing file, so a content URI
				// leaves its source alone.
				File file = new File(PHOTO_URI);
				if (file.exists()){
					file.delete();
				}
				dismiss();
			}
		});
		// With cancelling turned off, the back key does not close the dialog, and the user leaves
		// through one of the two buttons.
		builder.setCancelable(false);

		Dialog dial = builder.create();
		// The fragment registers itself on the dialog only if setOnDismissListener was called
		// before the dialog was built.
		if (dismissListener!=null) dial.setOnDismissListener(this);
		return dial;
	}
	 /**
	  * In the title and description, "&" and "=" are swapped for marker strings before sending.
	  * group is "0" for a direct upload, or otherwise the album id chosen in the picker.
	  */
	 private void photoUpload(String username, String group){
			try {
				progressSend = ProgressDialog.show(getSupportActivity(),null, getSupportActivity().getString(R.string.sendingdata));
		        progressSend.setCancelable(true);
		        (new HttpSendPic()).execute(username+"/photos/upload"+"?__env=json",title.getText().toString().replace("&", "€€€€€€€and€€€€€").replace("=", "€€€€€€€equals€€€€€")
		        		,description.getText().toString().replace("&", "€€€€€€€and€€€€€").replace("=", "€€€€€€€equals€€€€€")
		        		,PHOTO_URI,false,group,false);
			} catch (Exception e) {
				Log.w("CALDERO!", "",e);
			}
	 }
		
	/**
	 * Carries its outcome from the background thread to onPostExecute in two fields: error is set
	 * when a request fails, and json holds the server or login reply.
	 */
	protected class HttpSendPic extends AsyncTask<Object, Object, Object> {
		protected String error;
		protected String json;
		@Override
		protected Object doInBackground(Object... params) {
			HTTPHelper helper = HTTPHelperFactory.getInstance();
			try {
				// params[0] already ends in "?__env=json", so "&" extends the query with __auth,
				// an md5 of the stored "md5" preference (default "empty"), and the app id.
				String url = params[0].toString()+ "&__auth="
						+ Utils.md5(settings.getString("md5", "empty")) + "&__app="
						+ getSupportActivity().getResources().getText(R.string.apiid);
				// mHochkant is read when the background work starts, so a turn made after Send is
				// tapped is not part of this upload.
				String tempjson = helper.SendPostWithPicture(url, params[1].toString(), params[2].toString(), params[3].toString(),
						params[4].toString(), params[5].toString(), getSupportActivity(),mHochkant);
				// The stored login is sent with its password decrypted and both URL-encoded. Only
				// a reply containing "\"loggedIn\":true" repeats the upload; otherwise the login
				// reply becomes json, so onPostExecute reports it.
				if (Utils.needNewLogin(tempjson)){
					settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
					String loginResponse = helper.SendPostLogin("caldero_username="+URLEncoder.encode(settings.getString("login", ""), "UTF-8")+"&caldero_password="+URLEncoder.encode(Utils.decrypt(settings.getString("password", "")), "UTF-8")+"&save_login=on",getSupportActivity());
					if (loginResponse.contains("\"loggedIn\":true")){
						aq.storeSession(new JSONObject(loginResponse));
						json = helper.SendPostWithPicture(url, params[1].toString(), params[2].toString(),
								params[3].toString(), params[4].toString(), params[5].toString(), getSupportActivity(),mHochkant);
					} else {
						json = loginResponse;
					}
				} else {
					json = tempjson;
				}
			} catch (IOException e) {
				error = e.getMessage();
			} catch (OutOfMemoryError e) {
				App.lowMemory();
				error = getSupportActivity().getString(R.string.outOfMemory);
			} catch (JSONException e) {
				JQuery.e(e);
			}
			// The return value is not read; onPostExecute relies only on the error and json
			// fields.
			return true;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			progressSend.dismiss();
			// A failed request leaves json null and only error set, so error is checked first.
			if (error != null) {
				Toast.makeText(getSupportActivity(), error, Toast.LENGTH_LONG).show();
			} else if (Utils.needNewLogin(json)) {
				Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.caldero_wronginput), Toast.LENGTH_LONG)
				.show();
				getSupportActivity().startActivity(new Intent(getSupportActivity(), Splash.class));
				dismiss();
			} else if (json.startsWith("{\"exceptionMessage\"") || json.startsWith("{\"errorMsg\"") || json.startsWith("{\"error\":true")
						|| json.contains("uploadError:")) {
				Toast.makeText(getSupportActivity(), Utils.resolveError(json), Toast.LENGTH_LONG).show();
			} else if (json.contains("uploadSucceeded\":true")) {
				// The file at PHOTO_URI is deleted only after the server confirms the upload.
				File file = new File(PHOTO_URI);
				if (file.exists()){
					file.delete();
				}
				if (json.contains("shortUrl")){
					Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.photoupload_uploaded), Toast.LENGTH_LONG).show();
					// Index 2 is shortUrl, which the contains check above makes likely to be
					// present. The status posted next is title + " - " + shortUrl, with "&" and "="
					// kept from splitting the form, and HttpSend closes the dialog once status_set
					// is true.
					ArrayList<String> list = parsePictureUpload(json);
					progressSend = ProgressDialog.show(getSupportActivity(),null ,getSupportActivity().getString(R.string.photoupload_sendingstatus));
		            progressSend.setCancelable(true);
		            (new HttpSend()).execute("index/setStatus?__env=json","statusText="+Utils.resolveEntities(title.getText().toString()+" - "+list.get(2)));
		            // The feed reloads only if a fragment tagged "feed" is present.
		            if (getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")!=null) ((FeedPager) getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")).reloadFeed();
				} else {
					Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.photoupload_uploaded), Toast.LENGTH_LONG).show();
		            if (getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")!=null) ((FeedPager) getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")).reloadFeed();
					// Without a shortUrl no status is posted, so the dialog closes here and an
					// outside listener is told directly, with null as the dialog.
					dismiss();
		            if (dismissListener!=null) dismissListener.onDismiss(null);
				}
				
			} else if (json.contains("uploadSucceeded\":false")) {
				Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.photoupload_failed), Toast.LENGTH_LONG).show();
			}		
		}
	}
	
	/**
	 * Returns contentId, then albumId, then shortUrl when the reply has one. On an exception the
	 * bold error text and "" are appended after whatever was already added. For example,
	 * {"contentId":"5","albumId":"2"} gives ["5","2"], and a reply without albumId gives ["5",
	 * error text, ""].
	 */
	public static ArrayList<String> parsePictureUpload(String json) {
		ArrayList<String> MESSAGE = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(json);
			MESSAGE.add(data.getString("contentId"));
			MESSAGE.add(data.getString("albumId"));
			if (data.has("shortUrl")){
				MESSAGE.add(data.getString("shortUrl"));
			}
		} catch (Exception e) {
			String error = e.toString();
			MESSAGE.add("<b>"+error+"</b><br>");
			MESSAGE.add("");
		}
		return MESSAGE;
	}
	
	/**
	 * Sends a form body with the stored "sessionId". Here it either loads the album list or posts
	 * the status text after an upload, and onPostExecute tells the two apart by the reply.
	 */
	protected class HttpSend extends AsyncTask<Object, Object, Object> {
		String json;
		String error;
		
		@Override
		protected Object doInBackground(Object... params) {
			HTTPHelper helper = HTTPHelperFactory.getInstance();
			try {
				String tempjson = helper.SendPost(params[0].toString() + "&__auth="
						+ Utils.md5(settings.getString("md5", "empty")) + "&__app="
						+ getSupportActivity().getResources().getText(R.string.apiid), params[1].toString(),settings.getString("sessionId", ""));
				// This repeats HttpSendPic's re-login: a single retry after a successful login,
				// otherwise the login reply becomes json.
				if (Utils.needNewLogin(tempjson)){
					settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
					String loginResponse = helper.SendPostLogin("caldero_username="+URLEncoder.encode(settings.getString("login", ""), "UTF-8")+"&caldero_password="+URLEncoder.encode(Utils.decrypt(settings.getString("password", "")), "UTF-8")+"&save_login=on",getSupportActivity());
					if (loginResponse.contains("\"loggedIn\":true")){
						aq.storeSession(new JSONObject(loginResponse));
						json = helper.SendPost(params[0].toString() + "&__auth="
							+ Utils.md5(settings.getString("md5", "empty")) + "&__app="
							+ getSupportActivity().getResources().getText(R.string.apiid), params[1].toString(),settings.getString("sessionId", ""));
					} else {
						json = loginResponse;
					}
				} else {
					json = tempjson;
				}
			} catch (IOException e) {
				error = e.getMessage();
			} catch (OutOfMemoryError e) {
				App.lowMemory();
				error = getSupportActivity().getString(R.string.outOfMemory);
			} catch (JSONException e) {
				JQuery.e(e);
			}
			return true;
		}

		/**
		 * Takes the first key present among errorMsg, exceptionMessage and textMsg. It returns ""
		 * when none is present, and a fixed word when the text is not JSON.
		 */
		public String resolveMsg(String json){
			String token = "";
			try {
				JSONObject data = new JSONObject(json);
				if (data.has("errorMsg")){
					token = data.getString("errorMsg");
				} else if (data.has("exceptionMessage")){
					token = data.getString("exceptionMessage");
				} else if (data.has("textMsg")){
					token = data.getString("textMsg");
				}
			} catch (JSONException e) {
				token = "Fehler";
				Log.w("CALDERO!", "",e);
			}
			return token;
		}
		
		/**
		 * Flattens the reply into pairs of display label and key, chosen by jsontype 1, 2, 4, 5 or
		 * 6; any other type gives an empty list. A parse error stops the filling but keeps the
		 * entries already added. For example, type 6 with folders
		 * [{"title":"Trip","pics":"3","albumid":"7"}] gives ["Trip (3)","7"].
		 */
		public ArrayList<String> resolveFolders(String json, int jsontype) {
			ArrayList<String> MESSAGE = new ArrayList<String>();
			try {
				JSONObject data = new JSONObject(json);
				if (jsontype == 1) { //messages
					JSONObject msgs = data.getJSONObject("counter");
					MESSAGE.add("Empfangen"	+ msgs.getString("recv") + ")");
					MESSAGE.add("recv");
					MESSAGE.add("Gesendet" + msgs.getString("sent") + ")");
					MESSAGE.add("sent");
					MESSAGE.add("Geparkt" + msgs.getString("parked") + ")");
					MESSAGE.add("parked");
					MESSAGE.add("Spam" + msgs.getString("spam") + ")");
					MESSAGE.add("spam");
				}
				if (jsontype == 2){ //mailfolders
					JSONArray msgs = data.getJSONArray("folders");
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject msgnr = msgs.getJSONObject(i);
						MESSAGE.add(msgnr.getString("beautyname") + " ("
								+ msgnr.getString("status").replace("&nbsp;", "")+ ")");
						MESSAGE.add(msgnr.getString("name"));
					}
				}
				if (jsontype == 4){ //buddygroups
					JSONArray msgs = data.getJSONArray("groups");
					MESSAGE.add("Alle");
					MESSAGE.add("getAll");
					MESSAGE.add("Online");
					MESSAGE.add("onlineOnly");
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject msgnr = msgs.getJSONObject(i);
						MESSAGE.add(msgnr.getString("groupname") + " ("
								+ msgnr.getString("buddies")+ ")");
						MESSAGE.add(msgnr.getString("id"));
					}
				}
				if (jsontype == 5){ //photoListalben
					JSONArray msgs = data.getJSONArray("folders");
					MESSAGE.add("Alle ("+data.getString("piccount")+")");
					MESSAGE.add("0");
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject msgnr = msgs.getJSONObject(i);
						MESSAGE.add(msgnr.getString("title") + " ("
								+ msgnr.getString("pics")+ ")");
						MESSAGE.add(msgnr.getString("albumid"));
					}
				}
				if (jsontype == 6){ //photoUploadalben
					JSONArray msgs = data.getJSONArray("folders");
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject msgnr = msgs.getJSONObject(i);
						MESSAGE.add(msgnr.getString("title") + " ("
								+ msgnr.getString("pics")+ ")");
						MESSAGE.add(msgnr.getString("albumid"));
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
			return MESSAGE;
		}

		/**
		 * Labels sit at the even indices and are rendered as HTML. Tapping item i passes the id at
		 * index 2i+1 to photoUpload; for example, the second album is item 1 and id index 3.
		 */
		private void showAlert(String json){
			final ArrayList<String> listArray = resolveFolders(json, 6 );
			ArrayList<CharSequence> listBeautyOrdner = new ArrayList<CharSequence>();
			// Integer halving means that an odd-length list, such as one ending after a parse
			// error, shows no entry for its last label.
			final int listSize = listArray.size()/2;
			for (int i=0;i<listSize;i++){
				listBeautyOrdner.add(Html.fromHtml(listArray.get(i*2)));
			}
			CharSequence[] beauties = new CharSequence[listBeautyOrdner.size()];
			final CharSequence[] beautyOrdner = listBeautyOrdner.toArray(beauties);
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(getSupportActivity().getString(R.string.maillist_folderchoice));
			builder.setItems(beautyOrdner, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
					String username = getArguments().getString("username");
			        photoUpload(username,listArray.get((item*2)+1));
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		@Override
		protected void onPostExecute(Object result) {
			if (error != null){
				Toast.makeText(getSupportActivity(), error, Toast.LENGTH_LONG).show();
			} else if (Utils.needNewLogin(json)) {
				Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.caldero_wronginput), Toast.LENGTH_LONG)
				.show();
				getSupportActivity().startActivity(new Intent(getSupportActivity(), Splash.class));
				dismiss();
			} else if (json.startsWith("{\"exceptionMessage\"") || json.startsWith("{\"errorMsg\"") || json.startsWith("{\"error\":true")) {
				Toast.makeText(getSupportActivity(), Utils.resolveError(json), Toast.LENGTH_LONG).show();
			} else if (json.contains("status_set\":true")) {
				Toast.makeText(getSupportActivity(), resolveMsg(json), Toast.LENGTH_LONG).show();
				progressSend.dismiss();
				dismiss();
	            if (dismissListener!=null) dismissListener.onDismiss(null);
	            if (getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")!=null) ((FeedPager) getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")).reloadFeed();
			} else if (json.contains("\"photos\":")) {
				progressSend.dismiss();
				showAlert(json);
			} else {
				progressSend.dismiss();
				Toast.makeText(getSupportActivity(), getSupportActivity().getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			}
			
		}
	}

	/**
	 * Must be called before the dialog is built to take effect on dismissal; the upload and status
	 * success paths also call the listener directly.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

	@Override
	public void processData(int http_type, JSONObject json)
			throws JSONException {
		
	}
}
