/*
 * Offers an invite-friends announcement on Facebook. execute shows a dialog whose OK button passes
 * a status callback to the app's Facebook class; that callback opens a requests dialog limited to
 * friends who don't use the app and marks the announcement viewed. When a request is sent, the
 * recipient ids are posted to the friendrequest endpoint, and on reply a toast is shown and the
 * announcement is switched off for good. Cancel marks it viewed at once, which together with
 * isValid holds it back for five days.
 */
package de.caldero.announcements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import de.caldero.Facebook;
import de.caldero.R;

import helper.JQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class AnnouncementFacebook extends AnnouncementAbstract {
	
	public AnnouncementFacebook(Activity activity) {
		super(activity);
	}
	
    private void sendRequestDialog(final Session session) {
        Bundle params = new Bundle();
        params.putString(
	      "message", 
          activity.getResources().getString(R.string.facebook_invite_message, activity.getResources().getString(R.string.app_name))
		);
        // The filters parameter limits the friend picker to people not using the app.
        params.putString("filters", "['app_non_users']");

	    final AnnouncementFacebook facebook = this;
	    
        final WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(activity, session, params))
                .build();
        requestsDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
	        	// A cancel just closes the dialog; any other error clears the session token and
	        	// runs execute again, so the user is asked anew from the first dialog.
	        	if(error != null) {
	        		if (error instanceof FacebookOperationCanceledException) {
	        			requestsDialog.dismiss();
	        		} else {
	        			session.closeAndClearTokenInformation();
	        			facebook.execute();
	        		}
	        	} else {
	        		final String requestId = values.getString("request");
	        		if (requestId != null) {
	        			// Send Friends to API
	        			List <NameValuePair> pairs = new ArrayList <NameValuePair> ();
	        			
	        			// Build pair array
	        			int i = 0;
	        			// The result bundle lists recipients as to[0], to[1] and so on; the loop
	        			// reads them in order until the first missing index, so three friends give
	        			// three facebookIds[] pairs.
	        			while(values.containsKey("to[" + i + "]")) {
	        				pairs.add(new BasicNameValuePair("facebookIds[]", values.getString("to[" + i + "]")));
	        				i++;
	        			}
	                    
	                    JQuery aq = new JQuery(activity);
	                    pairs.add(new BasicNameValuePair("referer", "androidApp"));

	                    // The callback does not read status, so the toast and dontShowAgain follow
	                    // any reply.
	                    aq.http_post("/facebook/invite/friendrequest", pairs, new AjaxCallback<JSONObject>() {
	                    	public void callback(String url, JSONObject result, AjaxStatus status) {
	                          	Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.facebook_invite_success), Toast.LENGTH_SHORT).show();
	                          	requestsDialog.dismiss();
	                          	facebook.dontShowAgain();
	                    	}
	                    });
	        		} else {
	        			// Without a request id the dialog is only dismissed; nothing is posted or
	        			// stored.
	        			requestsDialog.dismiss();
	        		}
	        	}
			}
        });
        requestsDialog.show();
	}

	public boolean isValid() {
		// Parses as (a && b) ? c : false, so all three must hold: not switched off, last view more
		// than five days back, and install or update more than two days back.
		return super.isValid() && daysAfterLastView(5)?daysAfterInstallationOrUpdate(2):false;
	}
	
	public void execute() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(title());
		dialog.setCancelable(true);

		Resources res = activity.getResources();

		dialog.setPositiveButton(R.string.announcement_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	Facebook.getInstance(activity.getApplicationContext()).connectAndExecute(
		    			activity, null, new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state,
									Exception exception) {
								// setViewed runs right after the requests dialog is shown, so the
								// five-day pause starts even if nothing is sent.
								sendRequestDialog(session);
								setViewed();
							}
		    			}
		    	);
		        dialog.dismiss();
		    }
		});
		dialog.setNegativeButton(res.getString(R.string.announcement_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	setViewed();
		    }
		});

		dialog.create().show();
	}
	
	public String title() {
		return activity.getResources().getString(R.string.announcement_facebook_title, activity.getResources().getString(R.string.app_name));
	}
}
