/*
 * Parses one page of a photo album listing from JSON: paging counts, the selected value and the
 * owner's username, a folder list, and the photos on that page. The constructor fills the folders
 * through addGroup, adds a synthetic all-pictures folder after them, then fills the photos through
 * addItem. Later calls add, read or clear photos by position.
 */
package de.caldero.mapi;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHolder {
	private ArrayList<PhotoItem> holder = new ArrayList<PhotoItem>();
	
	public ArrayList<PhotoFolder> groups = new ArrayList<PhotoFolder>();
	
	public int maxPage;
	public int page;
	public int piccount;
	public String selected;
	public String pr_vcard_username;

	public PhotoHolder(JSONObject jObject) throws JSONException {
		maxPage = jObject.getInt("maxPage");
		page = jObject.getInt("page");
		piccount = jObject.getInt("piccount");
		selected = jObject.getString("selected");
		pr_vcard_username = jObject.getJSONObject("pr_vcard").getString("username");
		
        // Each folder's title gets its picture count appended, so a folder titled Summer with pics
        // 12 becomes "Summer (12)". A description is read only when present and otherwise stays
        // null.
        JSONArray folders = jObject.getJSONArray("folders");
        
        for(int i=0;i<folders.length();i++)
        {
            JSONObject groupcnt = folders.getJSONObject(i);
            PhotoFolder groupe=new PhotoFolder();
            groupe.albumid =       groupcnt.getString("albumid");
            if (groupcnt.has("description"))
            	groupe.description = groupcnt.getString("description");
            groupe.pics = groupcnt.getString("pics");
            groupe.title = groupcnt.getString("title")+" ("+groupcnt.getString("pics")+")";
            addGroup(groupe);
        }
       
        {
        	// The synthetic folder has albumid 0 and takes the overall piccount as its pics. Its
        	// label is German when the default locale's country is DE, and because it is added
        	// after the real folders it sits last in groups.
        	String allpics = "All pics";
        	if (Locale.getDefault().getCountry().equalsIgnoreCase("de")) allpics = "Alle Bilder";
        	
	        PhotoFolder firstgroup = new PhotoFolder();
	        firstgroup.albumid="0";
	        firstgroup.description = allpics;
	        firstgroup.title = allpics;
	        firstgroup.pics = jObject.getString("piccount");
	        addGroup(firstgroup);
        }
		
		// Each photo gets only albumid, id, title and url, and every other PhotoItem field keeps
		// its default.
		JSONArray photos = jObject.getJSONArray("photos");
		
		for(int i = 0; i < photos.length(); i++){
		    JSONObject photo = photos.getJSONObject(i);
			PhotoItem phitem = new PhotoItem();
			phitem.albumid = photo.getString("albumid");
			phitem.id = photo.getString("id");
			phitem.title = photo.getString("title");
			phitem.url = photo.getString("url");
			addItem(phitem);
		}	
	}

	public void addItem(PhotoItem i){
		holder.add(i);
	}
	
	public void addItem(int index, PhotoItem i){
		holder.add(index, i);
	}

	public PhotoItem getItem(int index){
		return holder.get(index);
	}
	
	public int getCount(){
		return holder.size();
	}
	
	public void addGroup(PhotoFolder i){
		groups.add(i);
	}

	public PhotoFolder getGroup(int index){
		// Counts from the end of the list: with three groups, index 1 returns groups.get(2), the
		// last one added, which is the all-pictures folder.
		return groups.get(getGroupSize() - index);
	}
	
	public int getGroupSize(){
		return groups.size();
	}
	
	/**
	 * Empties only the photo list; groups and the paging fields are kept.
	 */
	public void clear(){
		holder.clear();
	}
}
