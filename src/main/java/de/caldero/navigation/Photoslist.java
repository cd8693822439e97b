/*
 * Shows a user's photos as a paged thumbnail grid, with an action-bar list for choosing the album
 * and menu items for reloading and, on the user's own profile, uploading. load() requests page 0,
 * and processData with type 1 builds a PhotoHolder, fills the grid and album list, and sets
 * urlNext when more pages exist. Scrolling to the bottom requests urlNext, and type 2 appends
 * those items to the held photos. Album choice, refresh and results from the photo view or an
 * upload either replace the holder or merge a refreshed page into it.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import de.caldero.ImageProxy;
import de.caldero.R;
import de.caldero.mapi.PhotoHolder;
import de.caldero.mapi.PhotoItem;
import de.caldero.single.PhotoSingle;

import helper.JQuery;
import helper.PagerActiveListener;
import helper.neu.CalderoFragment;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photoslist extends CalderoFragment implements PagerActiveListener{
	/**
	 * Null until the first type-1 response arrives; the adapter reports zero items until then, and
	 * most readers check for null first.
	 */
	public PhotoHolder photoHolder;
	SharedPreferences settings;
	private String username;
	private ImageAdapter gridAdapter;	
	/**
	 * Zero-based position in the album list; albums are read with getGroup(spinnerpos+1) because
	 * updateSpinner fills the list from group 1 upward, so position 2 means group 3.
	 */
	private int spinnerpos;
	private ArrayAdapter<CharSequence> spinneradapter;
	/**
	 * Static, so every instance shares one list; showPhotos rebuilds it from the current item
	 * urls.
	 */
	public static ArrayList<String> imageUriList = new ArrayList<String>();
	private ImageProxy imageProxy;
	/**
	 * Last loaded page, zero-based; the next page url is built from page+1.
	 */
	private int page = 0;
	/**
	 * Makes the listener skip the first selection event after the callbacks are registered, so
	 * registering them does not refetch the album.
	 */
	private boolean setNavigationAdapter = true;
	/**
	 * Keeps the list navigation from being registered more than once; with retained instances this
	 * holds across view recreation.
	 */
	private boolean actionBarInitialized = false;

	/**
	 * Callback type whose response is merged into the held photos instead of replacing them.
	 */
	public static final int HTTP_RELOAD = 3;
	
	/**
	 * The username goes into the arguments, which onCreate reads back.
	 */
	public static Photoslist newInstance(String username){
		Photoslist f = new Photoslist();
		Bundle b = new Bundle();
		b.putString("username", username);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		username = getArguments().getString("username");
		
		// A case-insensitive match with the stored login decides between own-profile and
		// other-profile tracking; onCreateOptionsMenu repeats the check for the upload menu.
		if(username.equalsIgnoreCase(settings.getString("login", ""))){
			JQuery.trackPageView(getActivity(), "main_Fotos");
		}else{
			JQuery.trackPageView(getActivity(), "profile_Fotos");
		}
		
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoslistnoheader, container, false);
		aq = new JQuery(getSupportActivity(), v);
		
		// Built after aq because ImageProxy takes it.
		imageProxy = new ImageProxy(this, aq);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ImageView loaderImg = (ImageView) getView().findViewById(R.id.loaderImg);
		// The spinning loader stays until init_phone_image_grid stops and hides it.
		loaderImg.setVisibility(View.VISIBLE);
		loaderImg.startAnimation(AnimationUtils.loadAnimation(getSupportActivity(), R.anim.rotate));
		load();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(username.equalsIgnoreCase(settings.getString("login", ""))){
			// Upload submenu ids -2 and -3 are dispatched in onOptionsItemSelected.
			SubMenu sub = menu.addSubMenu(Menu.NONE, 10, 1, R.string.photopreview_upload);
			sub.getItem().setIcon(R.drawable.ic_menu_new_pic).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			sub.add(Menu.NONE, -2, Menu.NONE, getString(R.string.about_newphoto));
			sub.add(Menu.NONE, -3, Menu.NONE, getString(R.string.about_fromcard));
		}
		//Bildschirm aktualisieren
		menu.add(Menu.NONE, JQuery.MENU_ITEM_REFRESH_PHOTOS, Menu.NONE, R.string.menu_reload).setIcon(R.drawable.header_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	
		// aq is only set once onCreateView has run.
		if(aq!=null){
			aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_PHOTOS));
		}
		
		// spinneradapter exists only after updateSpinner, which invalidates the menu so this
		// method runs again and can install the list navigation.
		if(spinneradapter!=null && !actionBarInitialized){
			getSupportActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			setNavigationAdapter = true; 
			actionBarInitialized = true; 
			getSupportActivity().getSupportActionBar().setListNavigationCallbacks(spinneradapter, new ActionBar.OnNavigationListener() {
				
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					JQuery.d("ONNAVIGATIONITEMSELECTED");
					
					// Selections before the first page has loaded are ignored.
					if(photoHolder==null){
						return true;
					}
					
					if(!setNavigationAdapter){
						spinnerpos = itemPosition;
						aq.id(R.id.ImageGrid).invisible();
						
						// A new album starts at page 0; the type-1 response replaces photoHolder.
						page = 0;
						
						String newAlbum = photoHolder.getGroup(spinnerpos+1).albumid;
						
						aq.http_get(username+"/photos/0"+ "?albumid="+newAlbum, new JsonCallback(1));
					}else{
						setNavigationAdapter = false;
					}
					
					return false;
				}
			});
		}
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case JQuery.MENU_ITEM_REFRESH_PHOTOS:
			// Clearing first makes the adapter count 0, so load() fetches page 0 again, and paging
			// goes on from there.
			page = 0;
			if(photoHolder!=null)
				photoHolder.clear();
			
			if(gridAdapter!=null)
				gridAdapter.notifyDataSetChanged();
			load();
			break;
		// Ids of the upload submenu entries added for the own profile.
		case -2:
			imageProxy.uploadFromCameraToGallery();
			break;
		case -3:
			imageProxy.uploadFromGalleryToGallery();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The callback given to imageProxy refetches the current page as HTTP_RELOAD, so new
		// uploads are merged in; otherwise the request code from openPic is checked.
		if(!imageProxy.onActivityResult(requestCode, resultCode, data, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				if(photoHolder!=null){
					aq.http_get(username+"/photos/"+page+"/?albumid="+photoHolder.getGroup(spinnerpos+1).albumid , new JsonCallback(HTTP_RELOAD));	
				}
			}
		})){
			Log.d("CALDERO!", "onACtivityResult "+resultCode+"  "+requestCode+" "+data);
			if(requestCode==1337 && resultCode==Activity.RESULT_OK){
				// When the photo view returns an id, the current page is fetched again as type 1,
				// which replaces photoHolder.
				if(data.hasExtra("id")){
					aq.http_get(username+"/photos/"+page+"/?albumid="+photoHolder.getGroup(spinnerpos+1).albumid+"&__env=json" , new JsonCallback(1));		
				}			
			}
		}
	}

	@Override
	public void processData(int http_type, JSONObject json) throws JSONException {
		// Type 1 replaces the whole holder. With maxPage 3: at page 0, 2 > 0 so urlNext points to
		// page 1; at page 2, 2 > 2 fails and urlNext is null.
		if(http_type==1){
			photoHolder = new PhotoHolder(json);
			showPhotos();
			if(photoHolder.maxPage - 1 > page){
				urlNext = username+"/photos/"+(page+1)+"/?albumid="+photoHolder.getGroup(spinnerpos+1).albumid;
			}else{
				urlNext = null;
			}
		}
		else if(http_type==2){
			aq.id(R.id.loader).animate(android.R.anim.fade_out).gone();
			
			// The page number comes from the response, so the next url follows the server's count
			// rather than a local increment.
			page = json.getInt("page");
			
			//Maxpage is in photoHolder 
			JSONArray photos = json.getJSONArray("photos");
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.getJSONObject(i);
				PhotoItem phitem = new PhotoItem();
				phitem.albumid= photo.getString("albumid");
				phitem.id = photo.getString("id");
				phitem.title = photo.getString("title");
				phitem.url = photo.getString("url");
				
				if(photoHolder!=null)
					photoHolder.addItem(phitem);
			}
			
			gridAdapter.notifyDataSetChanged();
			
			if(photoHolder!=null)
				JQuery.d("maxPage: "+photoHolder.maxPage +" - "+page);
			
			// Without a holder maxPage counts as 0, so 0 - 1 > page fails for any page of 0 or
			// more and paging stops.
			if((photoHolder!=null?photoHolder.maxPage: 0) - 1 > page){
				urlNext = username+"/photos/"+((page+1))+"/?albumid="+(photoHolder!=null?photoHolder.getGroup(spinnerpos+1).albumid:null);
			}else{
				urlNext = null;
			}
			
		}else if(http_type==HTTP_RELOAD){
			// Trace: held ids [a,b,c], refreshed [n,a,b]. At i=0, a differs from n, so n is
			// inserted at 0 and pos becomes 1; at i=1, a matches; at i=2, b matches. The result is
			// [n,a,b,c].
			PhotoHolder ph = new PhotoHolder(json);
			int pos = 0;
			for(int i=0;i<ph.getCount();i++){
				// Each entry of the refreshed page is compared by id with the current entry at
				// pos; pos advances past a match and past an inserted entry.
				if(!photoHolder.getItem(pos).id.equals(ph.getItem(i).id)){
					photoHolder.addItem(i, ph.getItem(i));
					pos++;
				}else{
					pos++;
				}
			}
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Restarts the current album at page 0, but only when a group exists at spinnerpos+1.
	 */
	public void reload(){
		if(photoHolder!=null && photoHolder.getGroup(spinnerpos+1)!=null){
			page = 0;
			aq.http_get(username+"/photos/0/?albumid="+photoHolder.getGroup(spinnerpos+1).albumid, new JsonCallback(1));
		}
	}
	
	//oeffnet Bild
	public void openPic(String id, String albumid){
		Intent intent = new Intent(getSupportActivity(), PhotoSingle.class);
		intent.putExtra("id", id);
		intent.putExtra("album", albumid);
		intent.putExtra("username", username);
		// Request code 1337 is matched in onActivityResult.
		startActivityForResult(intent, 1337);

	}
	
	public void showPhotos() throws JSONException{
		// The "no photos" text shows only when the holder is empty.
		aq.id(R.id.textNoPhotos).visibility(photoHolder.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
		
		imageUriList.clear();		
		
		for(int i=0; i<photoHolder.getCount(); i++){
			imageUriList.add(photoHolder.getItem(i).url);
		}
		
		init_phone_image_grid();
		
	}
	
	public void updateSpinner(){
		
		// The adapter is reused, so the action bar keeps the instance it was given and only its
		// contents change.
		if(spinneradapter==null){
			spinneradapter = new ArrayAdapter<CharSequence>(getSupportActivity(), R.layout.sherlock_spinner_item);
			spinneradapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		}else{
			spinneradapter.clear();
		}
		
		for(int i=1; i<=photoHolder.getGroupSize(); i++){
			spinneradapter.add(Html.fromHtml(photoHolder.getGroup(i).title));
		}
		getSupportActivity().supportInvalidateOptionsMenu();
	}
	
	private void init_phone_image_grid() {
		
		// The adapter reads photoHolder on each call, so replacing the holder needs only a notify,
		// not a new adapter.
		if(gridAdapter==null){
			gridAdapter = new ImageAdapter(getSupportActivity());
		}
		
		// bottomListener drives paging; then the loader animation is cleared and hidden.
		aq.id(R.id.ImageGrid).visible().adapter(gridAdapter).scrolled( bottomListener );
		ImageView loaderImg = aq.id(R.id.loaderImg).getImageView();
		loaderImg.setAnimation(null);
		loaderImg.setVisibility(View.INVISIBLE);
		
		updateSpinner();
	}
	
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater) getSupportActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return photoHolder!=null? photoHolder.getCount() : 0;
		}

		/**
		 * Returns the position only; rows read their data straight from photoHolder.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Views without a holder tag, such as the placeholder returned for a missing item, are
			// inflated afresh instead of reused.
			if (convertView == null || convertView.getTag() == null) {

				convertView = mInflater.inflate(R.layout.photothumbs, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.iconeee);
				holder.imageOverlay = (FrameLayout) convertView.findViewById(R.id.imageOverlay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			if(photoHolder!=null)
			{
				PhotoItem item = photoHolder.getItem(position);
				try {
					if (item == null) {
						// Platzhalter mit fester Groesse, wenn kein Eintrag vorhanden ist
						View nullView = new View(getSupportActivity());
						nullView.setLayoutParams(new AbsListView.LayoutParams(AQUtility.dip2pixel(getSupportActivity(), 160), AQUtility.dip2pixel(getSupportActivity(), 100)));

						return nullView;
					} else {
						String imageUrl = photoHolder.getItem(position).url;
						// Thumbnails are requested at 160 dp width, the same width as the
						// placeholder.
						aq.id(holder.image).image(imageUrl, true, true, AQUtility.dip2pixel(getSupportActivity(), 160), 0,null,AQuery.FADE_IN_NETWORK);
						aq.id(holder.imageOverlay).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Checked again at click time because photoHolder may have been
								// replaced since the row was bound.
								if(photoHolder!=null && photoHolder.getItem(position) != null)
									openPic(photoHolder.getItem(position).id, photoHolder.getItem(position).albumid);
							}
						});
					}

				}
				catch (Exception e) {
					// Any failure while binding shows a toast and is logged; the row view is still
					// returned.
					Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
					JQuery.e(e);
				}
			}
			
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			FrameLayout imageOverlay; 
		}
	}
	
	//laedt beim Scrollen der Liste neue Bilder nach
	protected AbsListView.OnScrollListener bottomListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// No further page is requested while a request is running.
			if (aq.isLoading()) {
				return;
			}
			// True once the last item is visible, e.g. first 10 + visible 6 == total 16.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				scrolledBottom();
			}
		}
	};
	
	public void scrolledBottom() {
		// urlNext is null after the last page, which stops further requests.
		if (hasMoreItems() && !aq.isLoading()) {
			aq.id(R.id.loader).animate(android.R.anim.fade_in).visible();
			aq.http_get(urlNext, new JsonCallback(2));
		}
	}
	
	
	public boolean hasMoreItems() {
		return urlNext != null;
	}

	@Override
	public void load() {		
		
		//only when not already buffered
		if(gridAdapter==null || gridAdapter.getCount()==0){
			aq.http_get(username+"/photos/0", new JsonCallback(1));
		}else{
			init_phone_image_grid();
		}
	}
}
