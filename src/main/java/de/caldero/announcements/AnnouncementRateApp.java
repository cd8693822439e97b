/*
 * Asks for a star rating in a custom dialog and then branches: under four stars it asks for a
 * written comment, four or five stars offer a store visit. Each path ends in sendRating, which
 * posts referer code, note and rating to the rate endpoint and switches the announcement off once
 * a reply arrives. The dialog field and rating are shared by execute, the star handlers and
 * setRating, so setRating works only after execute has built the dialog.
 */
package de.caldero.announcements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.R;

import helper.JQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class AnnouncementRateApp extends AnnouncementAbstract {

	/**
	 * Referer codes sent to the server tell which path was taken: low rating with comment, or high
	 * rating with or without the store visit.
	 */
	private static final int REFERER_BAD = 1;
	private static final int REFERER_GOOD_CANCEL = 4;
	private static final int REFERER_GOOD_STORE = 3;
   
	Dialog dialog;
	Integer rating = 0;
	Resources res = null;
	public AnnouncementRateApp(Activity activity) {
		super(activity);
		res = activity.getResources();
	}

	public boolean isValid() {
		// The don't-show flag from the base class is checked first.
		if(!super.isValid()) {
			return false;
		}

		// Installation or update at least 5 days ago?
		if(!daysAfterInstallationOrUpdate(5)) {
			return false;
		}

		
		return true;
	}
	
	protected void setRating(int rating) {
		this.rating = rating;
		
		List <ImageView> myImages = Arrays.asList(new ImageView[] {
		    (ImageView) dialog.findViewById(R.id.rateStar1),
		    (ImageView) dialog.findViewById(R.id.rateStar2),
		    (ImageView) dialog.findViewById(R.id.rateStar3),
		    (ImageView) dialog.findViewById(R.id.rateStar4),
		    (ImageView) dialog.findViewById(R.id.rateStar5)
		});
    	
		Iterator<ImageView> imgIterator = myImages.iterator();
		while (imgIterator.hasNext()) {
			ImageView star = imgIterator.next();
            // Each star's content description holds its number as text; with rating 3, stars
            // described 1 to 3 turn on and 4 and 5 turn off. A non-numeric description makes
            // Integer.valueOf throw NumberFormatException.
            int starNumber = Integer.valueOf(star.getContentDescription().toString());
            if(this.rating >= starNumber){
                star.setImageResource(R.drawable.btn_rating_star_on_normal_holo_dark);
            }else{
                star.setImageResource(R.drawable.btn_rating_star_off_normal_holo_dark);
            }
		}
		// The rate button is enabled on a star tap; its starting state comes from the layout.
		dialog.findViewById(R.id.rateButton).setEnabled(true);
	}
	
	protected void sendRating(String note, Integer referer) {
        JQuery aq = new JQuery(activity);
        
        List <NameValuePair> pairs = new ArrayList <NameValuePair> ();
        pairs.add(new BasicNameValuePair("referer",      referer.toString()));
        pairs.add(new BasicNameValuePair("note",         note));
        pairs.add(new BasicNameValuePair("rating",       rating.toString()));

        // dontShowAgain waits for the reply callback, while the toast below shows at once.
        aq.http_post("/rateapp", pairs, new AjaxCallback<JSONObject>() {
        	public void callback(String url, JSONObject jo, AjaxStatus status) {
        		dontShowAgain();
        	}
	    });

        // Both high-rating codes share one thank-you toast; the low-rating code has its own.
        switch(referer) {
	        case REFERER_BAD:
				Toast.makeText(activity, res.getString(R.string.announcement_rate_bad_success), 2).show();

				break;
	        case REFERER_GOOD_STORE:
	        case REFERER_GOOD_CANCEL:
	        	Toast.makeText(activity, res.getString(R.string.announcement_rate_good_success), 2).show();
	        	break;
        }
	}
	
	protected void highRating() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title());
		dialog.setCancelable(false);
		dialog.setMessage(res.getString(R.string.announcement_rate_good));
		dialog.setPositiveButton(R.string.announcement_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	// The rating goes out with an empty note before the store page opens.
	        	sendRating("", REFERER_GOOD_STORE);

	        	String packageName = activity.getApplicationContext().getPackageName();
	        	Intent i = new Intent(Intent.ACTION_VIEW);
		        // The page is addressed by the runtime package name, e.g. id=de.caldero for that
		        // package.
		        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		        activity.startActivity(i);
		    }
		});
		dialog.setNegativeButton(res.getString(R.string.announcement_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	sendRating("", REFERER_GOOD_CANCEL);
		    }
		});

		dialog.create().show();
	}
	
	protected void lowRating() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(title());
		alert.setCancelable(false);
		
		alert.setMessage(res.getString(R.string.announcement_rate_bad_comment));

		// Set an EditText view to get user input 
		final EditText input = new EditText(activity); 
		input.setHint(R.string.announcement_rate_feedback_hint);
		input.requestFocus();
		alert.setView(input);
		
		// Only a positive button is set and the alert cannot be cancelled, so sending the comment,
		// even an empty one, is the one way out.
		alert.setPositiveButton(res.getText(R.string.announcement_rate_bad_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			
			sendRating(input.getText().toString(), REFERER_BAD);
			}
		});

		alert.create().show();
	}
	
	public void execute() {
		// A new dialog is built on each call and kept in the field that setRating reads.
		dialog = new Dialog(activity);
		// Not cancelable, so the user leaves only through the rate button.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.announcement_rate);
		dialog.setTitle(
				res.getString(R.string.announcement_rate_title,
						res.getString(R.string.app_name))
		);
		
		// Rate button leads to the low or high rating follow-up
		Button rateButton = (Button) dialog.findViewById(R.id.rateButton);
		rateButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
	        	dialog.dismiss();
		    	// Ratings 1 to 3 take the comment path, 4 and 5 the store path; a rating still at
		    	// 0 would also go to lowRating.
		    	if(rating < 4) {
		    		lowRating();
		    	} else {
		    		highRating();
		    	}
		    }
		});
		
		// Set rating handlers
		List <View> myviews = Arrays.asList(new View[] {
		    dialog.findViewById(R.id.rateStar1),
		    dialog.findViewById(R.id.rateStar2),
		    dialog.findViewById(R.id.rateStar3),
		    dialog.findViewById(R.id.rateStar4),
		    dialog.findViewById(R.id.rateStar5)
		});
    	
		Iterator<View> imgIterator = myviews.iterator();
		while (imgIterator.hasNext()) {
			View v = imgIterator.next();
            // All five stars share one handler that reads the tapped view's content description,
            // so their order in the list does not matter.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setRating(Integer.valueOf(v.getContentDescription().toString()));
                }
            }); 
		}
		dialog.show();
	}

	public String title() {
		return res.getString(R.string.announcement_rate_title,
				res.getString(R.string.app_name)
		);
	}
}
