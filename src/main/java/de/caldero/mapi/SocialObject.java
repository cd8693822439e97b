/*
 * Identifies a stream item by a type string plus identifier parts, which are joined by a fixed
 * separator to form its id. formatWithData turns the item's JSON data and owner into a Preview of
 * text, title, thumbnail and link, choosing which fields to read by type. Microblog text first
 * goes through resolveFeedPicUrl, which pulls out an image or video link to serve as the
 * thumbnail. Unlisted types give null, and a failure while filling is logged and the partly filled
 * Preview is returned.
 */
package de.caldero.mapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.caldero.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialObject {
	public static final String TYPE_PHOTO = "Profile_Photos_Photo";
	public static final String TYPE_GUESTBOOK = "Profile_Guestbook_Entry";
	public static final String TYPE_BLOG = "Profile_Blog_Entry";
	public static final String TYPE_MICROBLOG = "Microblog";
	public static final String TYPE_EVENT = "Event";
	public static final String TYPE_MAGAZINE = "Magazine";
	public static final String TYPE_FORUM = "Forum_Post";
	
	/**
	 * Display fields set by formatWithData; any of them can stay null when the type or the data
	 * supplies no value for it.
	 */
	public class Preview {
		protected String text;
		protected String thumbnail;
		protected String title;
		protected String link;
		
		public String getThumbnail(){
			return thumbnail;
		}
		public String getTitle(){
			return title;
		}
		public String getText(){
			return text;
		}
		public String getLink(){
			return link;
		}
	}
	
	String type;
	String[] identifierParts;
	
	private static final String separator = "___";
	
	/**
	 * String.split treats the separator as a regex and drops trailing empty parts, so "a___b___"
	 * gives two parts and getId then returns "a___b".
	 */
	public SocialObject(String type, String identifier) {
		this(type, identifier.split(separator));
	}
	
	public SocialObject(String type, String[] identifierParts) {
		this.type = type;
		this.identifierParts = identifierParts;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the stored array itself, so changing its elements changes what getId returns.
	 */
	public String[] getIdentifierParts() {
		return identifierParts;
	}
	
	public String getId() {
		return TextUtils.join(separator, identifierParts);
	}
	
	/**
	 * Returns three strings, the thumbnail URL, the link and the text with the link removed, or
	 * null when the text has neither an image URL nor a YouTube link, or when parsing throws.
	 */
	String[] resolveFeedPicUrl(String inputString){
		try{
			// Takes the first http URL ending in .jpg, .png or .gif; the lazy match stops at the
			// earliest such ending and does not run across white space.
			Pattern pattern = Pattern.compile("http://\\S*?\\.(?:jpg|png|gif)");
			Matcher matcher = pattern.matcher(inputString);
			if(matcher.find()){
				int start = matcher.start();
				int end = matcher.end();
				String url = inputString.substring(start, end);
				// String.replace removes every occurrence of the matched URL from the text, not
				// only the first one.
				String remaining = inputString.replace(inputString.substring(start, end), "");
				// The thumbnail variant swaps .gif for _small.gif and /ipb/ for /ip/, so a URL
				// ending in /ipb/a.gif gives one ending in /ip/a_small.gif, while the link keeps
				// the original URL.
				return new String[]{url.replace(".gif", "_small.gif").replace("/ipb/", "/ip/"), url, remaining};
			}else{
				if (inputString.contains("youtube.com/") && inputString.contains("v=")){
					// The link is the text after the first href= plus its opening quote, up to the
					// next quote-and-bracket. If that closing marker is absent, substring throws
					// and the catch returns null.
					int begin = inputString.indexOf("href=") + 6;
					int ende = inputString.indexOf("\">", begin);
					String link = inputString.substring(begin, ende);
					// The video id is everything after the first v=, cut at the first ?, & or #;
					// for example, "watch?v=abc&t=5" yields "abc".
					String videoid = link.substring(link.indexOf("v=") + 2);
					if (videoid.contains("?")) videoid = videoid.substring(0, videoid.indexOf("?"));
					if (videoid.contains("&")) videoid = videoid.substring(0, videoid.indexOf("&"));					
					if (videoid.contains("#")) videoid = videoid.substring(0, videoid.indexOf("#"));
					// The thumbnail URL is built from the video id with a fixed pattern. The link
					// is removed from the text together with a preceding newline when one is
					// there.
					return new String[]{"http://i2.ytimg.com/vi/"+videoid+"/0.jpg", link, inputString.replace("\n"+link, "").replace(link, "") };
				}
			}			
		}catch(Exception e){
			Log.v("CALDERO!", "", e);
		}
		return null;
	}
	
	/**
	 * Types are compared against fixed strings in order. Owner is read only for the MyPage and
	 * Picture changes, and context is used only where a string resource is needed.
	 */
	public Preview formatWithData(JSONObject data ,JSONObject owner, Context context){
		String soType = getType();
		Preview p = new Preview();
		try {
			if (soType.equals(TYPE_MICROBLOG)) {
				p.text = data.getString("statusMsg");
				// When a picture or video link is found, the text becomes the remainder without
				// that link; otherwise the text stays the raw status message.
				String[]picurls = resolveFeedPicUrl(p.text);
				if (picurls != null){
        			p.thumbnail = picurls[0];
        			p.link = picurls[1];
        			p.text = picurls[2];        			
				}			
			}else if (soType.equals(TYPE_EVENT)) {
				p.link = data.getString("submissionLink");
				p.title = data.getString("eventName")+" - "+data.getString("locationName");
				// A missing flyer is ignored so the event still gets its link and title, and its
				// thumbnail stays null.
				try{ p.thumbnail = data.getJSONObject("eventFlyer").getString("url"); } catch (JSONException e) {}
				
			}else if (soType.equals(TYPE_MAGAZINE)) {
				p.title = data.getString("title");
				p.text = data.getString("text");
				p.link = data.getString("link");
				p.thumbnail = data.getString("thumbnailUrl");
				
			}else if(soType.equals("Profile_Change_Info")) {
				String fieldname = data.getString("fieldName");
				String val = "";
				JSONArray values = data.getJSONArray("values");
				// Values are joined with a comma and a space, so ["a", "b"] gives "a, b". With no
				// values, a different resource that takes only the field name is used.
				for (int i=0;i<values.length();i++) {
					if (i != 0) val += ", ";
					val += values.getString(i);
				}
				if (val.equals("")) {
					p.text = context.getString(R.string.change_profil_job,fieldname); 
				} else {
					p.text = context.getString(R.string.socialstream_change_info,val,fieldname) ;
				}
				
			}else if(soType.equals("Profile_Photos_Photo")) {
				p.link = data.getString("thumbnailLink");
				p.thumbnail = data.getString("thumbnailUrl");
				
			}else if(soType.equals("Profile_Change_MyPage")) {
				// A sex of 2 selects the male string and any other value the female one. The RP-
				// and -RP markers in the resource are then turned into a colored font span.
				if (owner.getInt("sex") == 2) {
					p.text = context.getString(R.string.socialstream_change_mypage_male); 
				} else {
					p.text = context.getString(R.string.socialstream_change_mypage_female);
				}
				p.text = p.text.replace("RP-", "<font color=\"#986F57\">").replace("-RP", "</font>");
				
			}else if (soType.equals("Profile_Blog_Entry")) {
				if (data.has("previewImage")&&!data.isNull("previewImage")){
					p.thumbnail = data.getJSONObject("previewImage").getString("url");
				}
				if (data.has("blogTitle")) {
					p.title = data.getString("blogTitle");
				}
				if (data.has("excerpt")) {
					JSONObject excerpt = data.getJSONObject("excerpt");                			
					p.text = excerpt.getString("text");
					if (excerpt.has("image") && !excerpt.isNull("image")) {
						p.thumbnail = excerpt.getJSONObject("image").getString("url");
					}
				}

			}else if(soType.equals("Profile_Change_Picture")) {
				// gender = 1 -> Frau
				int gender = 1;
				// When both keys are present, sex overrides gender; with neither present, the
				// default of 1 selects the female string.
				if (owner.has("gender")) {
					gender = owner.getInt("gender");
				}
				if (owner.has("sex")) {
					gender = owner.getInt("sex");
				}

				p.link = owner.getString("username");
				// Without a thumbnail key, the userpic object's "100" entry is used, and a missing
				// userpic throws into the outer catch.
				if (owner.has("thumbnail")) {
					p.thumbnail = owner.getString("thumbnail");
				} else {
					p.thumbnail = owner.getJSONObject("userpic").getString("100");
				}
        				
				if (gender == 2) {
					p.text = context.getString(R.string.socialstream_change_picture_male);
				} else {
					p.text = context.getString(R.string.socialstream_change_picture_female);
				}
				p.text = p.text.replace("RP-", "<font color=\"#986F57\">").replace("-RP", "</font>");
				
			} else if(soType.equals("Profile_Change_SingleAd")) {
				p.text = context.getString(R.string.socialstream_change_singlead);
				
        	} else if(soType.equals("Profile_Change_Location")) {
        		// The city comes from a data object nested inside data.
        		p.title = context.getString(R.string.socialstream_change_location)+" "+data.getJSONObject("data").getString("city");
        		
        	} else if(soType.equals("Profile_Change_Registration")) {
        		p.title = context.getString(R.string.socialstream_change_registration);
        		
        	} else if(soType.equals("Profile_Change_Buddy")) {
    			p.thumbnail = data.getJSONObject("vCard").getJSONObject("userpic").getString("100");
    			p.link = data.getJSONObject("vCard").getString("username");
    			p.title = context.getString(R.string.socialstream_change_buddy)+" "+data.getJSONObject("vCard").getString("username");
    				
    		} else if(soType.equals("Eventpics")) {
				p.thumbnail = data.getString("thumbnailUrl");
				p.link = data.getString("thumbnailLink");
				p.title = data.getString("eventName")+" - "+data.getString("location");
				
    		} else if(soType.equals("Profile_Change_Fan")) {
    			p.thumbnail = data.getJSONObject("vCard").getJSONObject("userpic").getString("100");
    			p.link = data.getJSONObject("vCard").getString("username");
    			p.title = context.getString(R.string.socialstream_change_fan)+" "+data.getJSONObject("vCard").getString("username");

    		} else if(soType.equals(TYPE_FORUM)) {
    			p.title = data.getString("threadTitle");
    			p.text = data.getString("post");
    			p.link = data.getString("threadLink");
    			
			} else if(soType.equals("Profile_Change_MaritalStatus")) {
				p.title = data.getJSONObject("statusText").getString("feed");

			} else {
				// Any type not listed here gives null instead of an empty Preview.
				p = null;
			}
		} catch (Exception e) {
			// A JSON error midway is only logged, so the Preview keeps the fields set before it
			// failed. For example, an event missing locationName still returns with its link.
			Log.e("CALDERO!","",e);
		}
		return p;
	}
}
