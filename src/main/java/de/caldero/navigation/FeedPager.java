/*
 * Shows two feeds as tabs in a ViewPager. Each tab is a Feedlist: the first is built for "index"
 * and the second for "index/community". Selecting a page tells that tab's Feedlist to load and
 * reload. Menu items -2 and -3 start image uploads through ImageProxy. Any other menu item sets a
 * flag so that the first tab reloads when this fragment next resumes. Activity results go to
 * ImageProxy first and reach the first tab only if ImageProxy does not take them.
 */
package de.caldero.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.viewpagerindicator.TabPageIndicator;

import de.caldero.ImageProxy;
import de.caldero.R;

import helper.JQuery;
import helper.neu.CalderoFragment;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONException;
import org.json.JSONObject;

/* 
 * Pager für Feeds, enthält in Tab1, den Feed der Persönlichen Kontakte
 * in Tab2, für öffentlichen Feed.
 * 
 */
public class FeedPager extends CalderoFragment implements ViewPager.OnPageChangeListener {
	
	/**
	 * Set by unhandled menu items, used and cleared in onResume, and reset to false whenever the
	 * view is rebuilt.
	 */
	private boolean wishToReload;	
	private TabAdapter adapter;
	private ViewPager pager;
	
	ImageProxy imageProxy;

	/**
	 * The page count equals the number of captions added. getItem ignores the captions and builds
	 * the "index" feed for position 0 and the community feed for every other position.
	 */
	class TabAdapter extends FragmentStatePagerAdapter {

	    private ArrayList<String> model=new ArrayList<String>();

	    public TabAdapter(FragmentManager fm) {
	      super(fm);
	      
	    }

	    public void addItem(String caption) {
	      model.add(caption);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	if (position==0)
	    		return Feedlist.newInstance("index");
	    	else
	    		return Feedlist.newInstance("index/community");
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	      // Titles are the captions in upper case, converted with the default locale.
	      return(model.get(position).toUpperCase());
	    }

	    @Override
	    public int getCount() {
	      return(model.size());
	    }
 
	  }
		
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    setRetainInstance(true);		
	  }
	
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
		 
	    View v = inflater.inflate(R.layout.simple_tabs); 

	    // The pager's fragments are managed by the activity's fragment manager.
	    adapter = new TabAdapter(this.getActivity().getSupportFragmentManager());

	    adapter.addItem(getString(R.string.feedpager_yours));
	    adapter.addItem(getString(R.string.feedpager_all));
	    
	    wishToReload = false;
	    
	    pager = (ViewPager) v.findViewById(R.id.pager);
	    pager.setAdapter(adapter);
	    
	    TabPageIndicator indicator = (TabPageIndicator)v.findViewById(R.id.indicator);
	    indicator.setViewPager(pager);
	    indicator.setOnPageChangeListener(this);
	    aq = new JQuery(getSupportActivity(), v);
	    imageProxy = new ImageProxy(this, aq);
	    return(v);
	  }
	
	@Override
	public void onResume() {
		super.onResume();
		if (wishToReload) {
	         ((Feedlist)adapter.instantiateItem(pager, 0)).reload();
	         wishToReload = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadInterstitial();
		// Only when the fragment is being recreated: after a 700 ms delay, the current tab runs
		// loadFeed and then load.
		if (savedInstanceState!=null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((Feedlist)adapter.instantiateItem(pager, pager.getCurrentItem())).loadFeed();	
					((Feedlist)adapter.instantiateItem(pager, pager.getCurrentItem())).load();
					
				}
			}, 700);
			
		}
	}
	
	public void reloadFeed() {
		((Feedlist)adapter.instantiateItem(pager, 0)).reload();	 
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		JQuery.d("onOptionsItemSelectedFeedPager " + item.getItemId());
		  
	    switch (item.getItemId()) {
	      case -2:
	    	  imageProxy.uploadFromCameraToGallery();
	    	  break;
	      case -3:
	      	  imageProxy.uploadFromGalleryToGallery();
	      	  break;
          default: {
        	  // Every unhandled menu item marks the first tab for reloading on the next onResume
        	  // and then passes the item to the superclass.
        	  wishToReload = true;
        	  ret = super.onOptionsItemSelected(item);
          }
	    }
	    
	    return(ret);
	  }

	@Override
	public void processData(int http_type, JSONObject json)
			throws JSONException {

	}
	  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The callback is a fresh AjaxCallback. If ImageProxy does not handle the result, it is
		// forwarded to the first tab.
		if (!imageProxy.onActivityResultForGalleryUpload(requestCode, resultCode, data, new AjaxCallback<JSONObject>()))
			((Feedlist)adapter.instantiateItem(pager, 0)).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// The options menu is rebuilt for the new page, and the selected tab then runs loadFeed,
		// load and reload in that order.
		getSupportActivity().supportInvalidateOptionsMenu();
		((Feedlist)adapter.instantiateItem(pager, position)).loadFeed();	
		((Feedlist)adapter.instantiateItem(pager, position)).load();
		((Feedlist)adapter.instantiateItem(pager, position)).reload();

	}
	
	public void setPage(int i)
	{		
		pager.setCurrentItem(i);
	}

}
