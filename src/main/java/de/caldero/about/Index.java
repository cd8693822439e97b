/*
 * Shows an about screen: it inflates the agbtos layout, writes the app version into a text view
 * and wires three buttons that each hand an intent to a system chooser. The feedback button builds
 * a plain-text send intent with a preset recipient and a subject made of the app name and version.
 * The market button opens the app's store page by package name, and the recommend button shares a
 * German text with a store link. Nothing is kept between clicks; each listener reads the final
 * locals captured in onCreate.
 */
package de.caldero.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import de.caldero.R;

import helper.JQuery;
import helper.neu.CalderoActivity;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class Index extends CalderoActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The view ids read just below belong to this layout, so it is set before them.
        setContentView(getLayoutInflater().inflate(R.layout.agbtos));
        
        final TextView textVersion = aq.id(R.id.textVersion).getTextView();  
        final Button buttonFeedback = (Button) aq.id(R.id.buttonFeedback).getButton();
        final Button buttonRecommend = (Button) aq.id(R.id.buttonRecommend).getButton();
        final Button buttonMarket = (Button) aq.id(R.id.buttonMarket).getButton();

        final String packageName = getPackageName();
        final String versionName = getString(R.string.versionName);
        int versionCode = 0;
        
		try {
			// If the package lookup fails, the stack trace is printed and versionCode stays 0.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        String version = "App Version: " + versionName;
        if("release".equals("beta") || "release".equals("debug")) {
        	version = version + " (" + String.valueOf(versionCode) + ")";
        }
        textVersion.setText(version);

        buttonFeedback.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Any exception while building or starting the intent is caught and logged as a
        		// warning, so it never leaves the click handler.
        		try {
        			Intent emailIntent = new Intent(Intent.ACTION_SEND);
        			emailIntent.setType("plain/text");
        			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@nexly.example" });
        			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " Android App " + versionName);
        			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        			startActivity(Intent.createChooser(emailIntent, "Feedback"));
        		} catch (Exception e) {
        			Log.w("Nexly!", "", e);
        		}
        	}
        });

        buttonMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        		startActivity(Intent.createChooser(goToMarket, "Market"));
        		JQuery.trackEvent("Info", "Click", "Market", 0);
            }
        });
        
        buttonRecommend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        		sharingIntent.setType("text/plain");
        		// The shared text embeds the app name and a web store link built from the same
        		// package name.
        		String shareBody = "Schau Dir mal die " + getString(R.string.app_name) + " App für Android Handys an: https://market.android.com/details?id=" + packageName;
        		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        		startActivity(Intent.createChooser(sharingIntent, "Share"));
        		JQuery.trackEvent("Info", "Click", "Empfehlen", 0);
            }
        }); 
	}

	/**
	 * Overrides the base class callback with an empty body, so any data passed here is ignored.
	 */
	@Override
	public void processData(int http_type, JSONObject jo) throws JSONException {
	}
	
}
