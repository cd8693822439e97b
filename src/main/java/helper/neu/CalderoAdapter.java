/*
 * Holds a list of JSON entries behind a list adapter and keeps it current as items arrive, change
 * or go away. A CounterType picks which JSON keys identify an entry. update replaces the matching
 * entry or inserts a new one at a position chosen by pinning, delete removes the first match, and
 * sort orders rows by whatever date key both entries share. An entry carrying the key ISBADAD is a
 * fixed row: update never matches it and inserts below it when it is first, and clear keeps it.
 */
package helper.neu;

import android.view.View;
import android.view.ViewGroup;

import helper.JQuery;
import helper.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalderoAdapter extends ListAdapter<JSONObject> {

	/**
	 * Backing list for every row; getCount and getItem read it directly, so index i here is
	 * adapter position i.
	 */
	protected ArrayList<JSONObject> model = new ArrayList<JSONObject>();
	
	public void add(JSONObject entry) {
		model.add(entry);
		notifyDataSetChanged();
	}
	
	public void add(int index, JSONObject entry) {
		model.add(index, entry);
		notifyDataSetChanged();
	}
	
	/**
	 * Only FEED is checked, by socialObjectId; every other type returns false without looking. A
	 * FEED entry or json lacking socialObjectId throws JSONException.
	 */
	public boolean has(JSONObject json, CounterType type) throws JSONException {
		if (type == CounterType.FEED) {
			for (JSONObject entry : model) {
				if (entry.getString("socialObjectId").equals(json.getString("socialObjectId")))
					return true;
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when an existing entry was replaced. False covers both an insert and a
	 * JSONException, which aborts the whole call: one row without the type's key stops the scan.
	 * When nothing matches and the type is neither BLOG nor GUESTBOOK, json goes to the top, or to
	 * index 1 when the first row is an ISBADAD entry, e.g. [ad, a, b] becomes [ad, new, a, b].
	 */
	public boolean update(JSONObject json, CounterType type) {
		try {
			for (int i = 0; i < model.size(); i++) {
				
				if (model.get(i).has("ISBADAD")) 
					continue;
				
				// A socialObjectId on the stored entry takes priority over the type, and json must
				// then carry socialObjectId too, or the call ends in the catch.
				if (model.get(i).has("socialObjectId")) {
					if (!model.get(i).getString("socialObjectId").equals(json.getString("socialObjectId")))
						continue;
				}
				else {
					// Types with no key rule here (PHOTO, FRIENDS, FEED, SOCIALOBJECT,
					// FRIENDSREQUEST) never match a stored entry that lacks socialObjectId.
					if (type == CounterType.MESSAGE) {
						// Message identity is msgid and channel joined with an underscore, e.g.
						// msgid 12 on channel a gives 12_a.
						String oldKey = model.get(i).getString("msgid")+"_"+model.get(i).getString("channel");
						String newKey = json.getString("msgid")+"_"+json.getString("channel");
						if (!oldKey.equals(newKey))
							continue;
					}
					else if (type == CounterType.MAIL) {
						if (!model.get(i).getString("mail_id").equals(json.getString("mail_id"))) 
							continue;
					}
					else if (type == CounterType.GUESTBOOK) {
						if (!model.get(i).getString("id").equals(json.getString("id")))
							continue;
					}
					else if (type == CounterType.BLOG) {
						if (!model.get(i).getString("id").equals(json.getString("id")))
							continue;
					}
					else
						continue;
				}
				// Replacing in place keeps the row's position, so pinning and date order are not
				// recomputed for the new content.
				model.set(i, json);
				notifyDataSetChanged();
				return true;
			}

			// Unpinned blogs go before the first unpinned entry, below all pinned ones. If the
			// list is empty or every entry is pinned, the new entry goes to the end.
			if (type == CounterType.BLOG) {
				if (!json.getBoolean("isPinned")) {
					for (int i = 0; i < getCount(); i++) {
						// Every row scanned must carry isPinned; a missing one throws and ends the
						// call in the catch.
						if (!getItem(i).getBoolean("isPinned")) {
							model.add(i, json);
							return false;
						}
					}
					model.add(json);
				}
				else 
					model.add(0, json);
			}
			else if (type == CounterType.GUESTBOOK) {
				// Guestbook uses an int "pinned" (1 or 0) where blogs use the boolean "isPinned".
				// An unpinned entry goes to the end when no row has pinned == 0.
				if (json.getInt("pinned") == 1) {
					model.add(0, json);
				}
				else {
					for (int i = 0; i < getCount(); i++) {
						if (getItem(i).getInt("pinned") == 0) {
							model.add(i, json);
							return false;
						}
					}
					model.add(json);
				}
			}
			else if (model.size() > 0 && model.get(0).has("ISBADAD"))
				model.add(1, json);
			else 
				model.add(0, json);
		} catch (JSONException e) {
			// A missing key in the scan or in the pinning lookups lands here, leaving the list as
			// it was at that point.
			notifyDataSetChanged();
		}

		return false;
	}

	/**
	 * Removes only the first entry whose type key equals id; no match leaves the list untouched.
	 * The has checks let rows of other shapes be skipped instead of throwing. PHOTO and any other
	 * type without its own branch use the last one, which matches vcard.username and skips a null
	 * vcard.
	 */
	public void delete (String id, CounterType type) throws JSONException {
		for (int i = 0; i < model.size(); i++) {
			if (type == CounterType.MAIL) {
				if (model.get(i).has("mail_id") && model.get(i).getString("mail_id").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.MESSAGE) {
				// The id here is msgid and channel joined with no separator, unlike the underscore
				// key in update: msgid 12 on channel a must be passed as 12a.
				if (model.get(i).has("msgid") && (model.get(i).getString("msgid")+model.get(i).getString("channel")).equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.FRIENDS) {
				if (model.get(i).has("username") && model.get(i).getString("username").equals(id)){
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.FRIENDSREQUEST) {
				if (model.get(i).has("vcard") && model.get(i).getJSONObject("vcard").getString("username").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.GUESTBOOK) {
				// Guestbook matches by suffix of socialObject.id, so id 7 also removes an entry
				// whose id ends in 17.
				if (model.get(i).has("socialObject") && model.get(i).getJSONObject("socialObject").getString("id").endsWith(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.BLOG) {
				if (model.get(i).has("id") && model.get(i).getString("id").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.SOCIALOBJECT) {
				if (model.get(i).has("id") && model.get(i).getString("id").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else if (type == CounterType.FEED) {
				if (model.get(i).has("socialObjectId") && model.get(i).getString("socialObjectId").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
			else
				if (model.get(i).has("vcard") && !model.get(i).isNull("vcard") && model.get(i).getJSONObject("vcard").getString("username").equals(id)) {
					model.remove(i);
					notifyDataSetChanged();
					return;
				}

		}

	}
	
	/**
	 * MAIL looks up mail_id. Any other type, null included, compares user.name when a user object
	 * exists, else the top-level name, which throws JSONException for an entry that has neither.
	 * Returns the stored object itself, or null when nothing matches.
	 */
	public JSONObject getItemByName(String name, CounterType type) throws JSONException {
		for (JSONObject entry : model) {
			if (type != null && type == CounterType.MAIL) {
				if (entry.has("mail_id") && entry.getString("mail_id").equals(name))
					return entry;
			}
			else {
				if (entry.has("user")) {
					if (entry.getJSONObject("user").getString("name").equals(name)) {
						return entry;
					}
				}
				else if (entry.getString("name").equals(name))
					return entry;
			}
		}
		
		return null;
	}
	
	public int getCount() {
		return model.size();
	}

	public JSONObject getItem(int position) {
		return model.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Orders rows newest first. Collections.sort is stable, so entries that compare equal keep
	 * their relative order.
	 */
	public void sort() {
		Comparator<JSONObject> comp = new DateComparator();
		Collections.sort(model, comp);
		notifyDataSetChanged();
	}

	class DateComparator implements Comparator<JSONObject> {

    	/**
    	 * The first key both entries share decides, checked in the order history, timestamp, date,
    	 * time, created. Arguments are swapped in each compareTo so later dates sort first.
    	 */
    	public int compare(JSONObject o1, JSONObject o2) {
    		try {
    			if (o1.has("history") && o2.has("history")) {
    				// For history, only the date of the first element of each array counts.
    				Date date1 = Utils.getDateFromUnix(o1.getJSONArray("history").getJSONObject(0).getLong("date"));
    				Date date2 = Utils.getDateFromUnix(o2.getJSONArray("history").getJSONObject(0).getLong("date"));

    				return date2.compareTo(date1);
    			}
    			else if (o1.has("timestamp") && o2.has("timestamp")) {
    				Date date1 = Utils.getDateFromUnix(o1.getLong("timestamp"));
    				Date date2 = Utils.getDateFromUnix(o2.getLong("timestamp"));

    				return date2.compareTo(date1);
    			}
    			else if (o1.has("date") && o2.has("date")) {
    				// The layout is chosen from o1 alone. A dash means year first, with dashes
    				// turned into slashes; otherwise day first, with dots turned into slashes. o2
    				// must use the same layout, or ParseException leads to a result of 0.
    				if (o1.getString("date").contains("-")) {
    					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    					Date d1 = sdf.parse(o1.getString("date").replace("-", "/"));
    					Date d2 = sdf.parse(o2.getString("date").replace("-", "/"));


    					// With pinned on both, 1 sorts ahead of 0; equal flags or other values
    					// fall back to newest first.
    					if (o1.has("pinned") && o2.has("pinned")) {
        					if (o1.getInt("pinned") == 1 && o2.getInt("pinned") == 1) 
        						return d2.compareTo(d1);
        					else if (o1.getInt("pinned") == 1 && o2.getInt("pinned") == 0) 
        						return -1;
        					else if (o1.getInt("pinned") == 0 && o2.getInt("pinned") == 1) 
        						return 1;
        					else 
        						return d2.compareTo(d1);
        				}
        				else {
        					return d2.compareTo(d1);
        				}
    				}
    				else {
    					final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    					Date d1 = sdf.parse(o1.getString("date").replace(".", "/"));
    					Date d2 = sdf.parse(o2.getString("date").replace(".", "/"));
    					
    					if (o1.has("pinned") && o2.has("pinned")) {
        					if (o1.getInt("pinned") == 1 && o2.getInt("pinned") == 1) 
        						return d2.compareTo(d1);
        					else if (o1.getInt("pinned") == 1 && o2.getInt("pinned") == 0) 
        						return -1;
        					else if (o1.getInt("pinned") == 0 && o2.getInt("pinned") == 1) 
        						return 1;
        					else 
        						return d2.compareTo(d1);
        				}
        				else {
        					return d2.compareTo(d1);
        				}
    				}
    			}
    			else if (o1.has("time") && o2.has("time")) {
    				Date date1 = Utils.getDateFromUnix(o1.getLong("time"));
    				Date date2 = Utils.getDateFromUnix(o2.getLong("time"));

    				return date2.compareTo(date1);
    			}
    			else if (o1.has("created") && o2.has("created")) {
    				Date date1 = Utils.getDateFromUnix(o1.getLong("created"));
    				Date date2 = Utils.getDateFromUnix(o2.getLong("created"));

    				return date2.compareTo(date1);
    			}
			} catch (JSONException e) {
				JQuery.e(e);
			} catch (ParseException e) {
				JQuery.e(e);
			}
			// Reached when no key is shared or parsing failed: the two count as equal.
			return 0;
    	}
    }
	
	public enum CounterType
    {
      MESSAGE, MAIL, GUESTBOOK, PHOTO, BLOG, FRIENDS, FEED, SOCIALOBJECT, FRIENDSREQUEST
    }

	public void clear() {
		// A leading ISBADAD entry survives while every row after index 0 is removed, e.g. [ad, a,
		// b] becomes [ad].
		if (model.size() > 0 && model.get(0).has("ISBADAD")) {
			while (model.size() > 1)
				model.remove(1);
			notifyDataSetChanged();
		}
		else {
			model.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike clear, also drops a leading ISBADAD entry.
	 */
	public void clearAndDeleteAd() {
		model.clear();
		notifyDataSetChanged();
	}

	public void remove(int positionToRemove) {
		model.remove(positionToRemove);
		notifyDataSetChanged();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Positions past the end are reported disabled instead of being passed to the superclass.
		if (position >= getCount())
			return false;
		else
			return super.isEnabled(position);
	}
}
