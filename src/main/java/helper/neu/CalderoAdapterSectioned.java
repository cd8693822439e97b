/*
 * Keeps a list of JSON entries for display and adds alphabetic fast-scroll sections on top of it.
 * setBuddies builds the section data from a separate list of names, and getPositionForSection and
 * getSectionForPosition read it. Until setBuddies is called with a non-null list, both answer 0
 * and getSections is empty. update, delete and set locate entries by the JSON keys a CounterType
 * selects, and sortByName orders rows by username.
 */
package helper.neu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import helper.JQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter with alphabetic fast-scroll sections built from a separate name list. Its CounterType is
 * its own enum, not interchangeable with CalderoAdapter.CounterType.
 */
public class CalderoAdapterSectioned extends BaseAdapter implements SectionIndexer {

	protected ArrayList<JSONObject> model = new ArrayList<JSONObject>();
    /**
     * Maps an uppercased first letter to the lowest index in the sorted name list that starts with
     * it. These positions only match adapter rows if the model holds the same names in the same
     * order.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * The keys of alphaIndexer in natural String order; an index into this array is a section
     * index.
     */
    private String[] sections = null;

    public void setBuddies (ArrayList<String> list) {
    	if (list != null) {
    		// Sorts the caller's list in place, case-insensitively, so names that differ only in
    		// case sit together.
    		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

    		alphaIndexer = new HashMap<String, Integer>();

    		int size = list.size();   
    		// Walking backwards lets each put overwrite with a smaller index, so the first
    		// occurrence wins: sorted [Anna, ben, bob] gives A to 0 and B to 1.
    		for (int i = size - 1; i >= 0; i--) {
    			String element = list.get(i);             
    			alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);   
            }

            Set<String> keys = alphaIndexer.keySet();  
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();


            while (it.hasNext()) {                  
                keyList.add(it.next());            
            }

            // Section order is the code-point order of the uppercased first characters.
            Collections.sort(keyList);

            sections = new String[keyList.size()];  
            keyList.toArray(sections);
    	}
    	else {
    		alphaIndexer = null;
    		sections = null;
    	}
    }

	public void add(JSONObject entry) {
		model.add(entry);
		notifyDataSetChanged();
	}
	
	public void add(int index, JSONObject entry) {
		model.add(index, entry);
		notifyDataSetChanged();
	}

	/**
	 * Uses the same lookup as CalderoAdapter.update but without the ISBADAD skip or pinning. A
	 * match is replaced and true returned; otherwise json goes to index 0 and false is returned.
	 * PHOTO, FRIENDS and FEED never match a row lacking socialObjectId, and JSONException
	 * propagates to the caller.
	 */
	public boolean update(JSONObject json, CounterType type) throws JSONException {
		for (int i = 0; i < model.size(); i++) {
			if (model.get(i).has("socialObjectId")) {
				if (model.get(i).getString("socialObjectId").equals(json.getString("socialObjectId"))) {
					model.set(i, json);
					notifyDataSetChanged();
					return true;
				}
			}
			else if (type == CounterType.MESSAGE) {
				String oldKey = model.get(i).getString("msgid")+"_"+model.get(i).getString("channel");
				String newKey = json.getString("msgid")+"_"+json.getString("channel");
				if (oldKey.equals(newKey)) {
					model.set(i, json);
					notifyDataSetChanged();
					return true;
				}
			}
			else if (type == CounterType.MAIL) {
				if (model.get(i).getString("mail_id").equals(json.getString("mail_id"))) {
					model.set(i, json);
					notifyDataSetChanged();
					return true;
				}
			}
			else if (type == CounterType.GUESTBOOK) {
				if (model.get(i).getString("id").equals(json.getString("id"))) {
					model.set(i, json);
					notifyDataSetChanged();
					return true;
				}
			}
			else if (type == CounterType.BLOG) {
				if (model.get(i).getString("id").equals(json.getString("id"))) {
					model.set(i, json);
					notifyDataSetChanged();
					return true;
				}
			}
		}
		
		model.add(0, json);
		notifyDataSetChanged();
		return false;
	}
	
	/**
	 * Removes the first entry whose key equals id. MESSAGE expects msgid and channel joined with
	 * no separator, and PHOTO uses the last branch, matching vcard.username.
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
			else if (type == CounterType.GUESTBOOK) {
				if (model.get(i).has("id") && model.get(i).getString("id").equals(id)) {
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
			else if (type == CounterType.FEED) {
				// FEED matches on "id" here, not "socialObjectId" as in CalderoAdapter.
				if (model.get(i).has("id") && model.get(i).getString("id").equals(id)) {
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
	 * Replaces the first entry whose user.name, or else top-level name, equals name. No match
	 * leaves the list unchanged, and a row with neither key throws.
	 */
	public void set(String name, JSONObject json) throws JSONException {
		for (int i = 0; i < model.size(); i++) {
			if (model.get(i).has("user")) {
				if (model.get(i).getJSONObject("user").getString("name").equals(name)) {
					model.set(i, json);
					notifyDataSetChanged();
					return;
				}
			}
			else 
				if (model.get(i).getString("name").equals(name)) {
					model.set(i, json);
					notifyDataSetChanged();
					return;
				}				
		}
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
	 * Each row checked is written to the debug log with the searched name. A match at the first
	 * row and no match at all both return 0.
	 */
	public int getItemPosition(String name) throws JSONException {
		for (int i = 0; i < model.size(); i++) {
			JQuery.d("", "username: "+name+" json: "+model.get(i));
			if ((model.get(i).has("name") && model.get(i).getString("name").equals(name)) || (model.get(i).has("user") && model.get(i).getJSONObject("user").getString("name").equals(name))) {
				return i;
			}
		}
		
		return 0;
	}

	public void sort() {
		Comparator<JSONObject> comp = new DateComparator();
		Collections.sort(model, comp);
		notifyDataSetChanged();
	}

	/**
	 * The stable sort keeps rows with equal usernames in their order. A row missing username
	 * counts as equal to the row it is compared with.
	 */
	public void sortByName() {
		Comparator<JSONObject> comp = new NameComparator();
		Collections.sort(model, comp);
		notifyDataSetChanged();
	}

	class NameComparator implements Comparator<JSONObject> {

    	public int compare(JSONObject o1, JSONObject o2) {
			int sortValue = 0;
    		try {
    			// Case-insensitive by "username". A missing key counts as equal.
    			String name1 = o1.getString("username").toLowerCase();
    			String name2 = o2.getString("username").toLowerCase();

    			sortValue = name1.compareTo(name2);
			} catch (JSONException e) {
				JQuery.e(e);
			}
			return sortValue;
    	}
    }
	
	class DateComparator implements Comparator<JSONObject> {

    	public int compare(JSONObject o1, JSONObject o2) {
			return -1;
    	}
    }

	public void clear() {
		model.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {

		// A section index past the end yields 0.
		if (alphaIndexer != null && sectionIndex < sections.length) {
			String letter = sections[sectionIndex];
			// The letter is always a key, since sections was built from alphaIndexer's keys.
			int index = alphaIndexer.get(letter);
			return index;
		} 
		else
			return 0;

	}

	@Override
	public int getSectionForPosition(int position) {
		// Example: with A starting at 0 and B at 1, position 3 is past both starts and maps to
		// section 1.
		if ( alphaIndexer != null) {

			// The section is the last one that starts at or before position.
			int prevSection = 0;
			for (int i = 0; i < sections.length; i++) {
				if (getPositionForSection(i) > position) {
					return prevSection;
				}
				prevSection = i;
			}
			return prevSection;
		} 
		else
			return 0;
	}

	@Override
	public Object[] getSections() {
		// Returns an empty array rather than null while no names have been supplied.
		if (sections != null)
			return sections;
		else
			return new Object[0];
	}

	public enum CounterType
	{
		MESSAGE, MAIL, GUESTBOOK, PHOTO, BLOG, FRIENDS, FEED
	}
}
