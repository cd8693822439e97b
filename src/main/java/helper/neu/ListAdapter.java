/*
 * Generic list adapter that keeps items in an ArrayList and calls notifyDataSetChanged after every
 * change. Lookup, equality, ordering, view and counter hooks return neutral defaults here (false,
 * null, 0) for subclasses to override; update and sort depend on itemsAreEqual and compareItems.
 */
package helper.neu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter<T> extends BaseAdapter {

	protected ArrayList<T> model = new ArrayList<T>();

	public void add(T object) {
		model.add(object);
		notifyDataSetChanged();
	}

	public void add(int index, T object) {
		model.add(index, object);
		notifyDataSetChanged();
	}

	public boolean has(T newObj) throws JSONException {
		return false;
	}

	/**
	 * Returning false means update(T) in this class finds no match and returns false without
	 * replacing anything.
	 */
	public boolean itemsAreEqual(T obj1, T obj2) {
		return false;
	}

	public boolean has(JSONObject object, CalderoAdapter.CounterType type)
			throws JSONException {
		return false;
	}

	public boolean update(JSONObject object, CalderoAdapter.CounterType type)
			throws JSONException {
		return false;

	}

	public void delete(String name, CalderoAdapter.CounterType type) throws JSONException {

	}

	/**
	 * Replaces only the first match, and notifies even when nothing matched.
	 */
	public boolean update(T newObj) {
		for (int i = 0; i < model.size(); i++) {
			if (itemsAreEqual(model.get(i), newObj)) {
				model.set(i, newObj);
				notifyDataSetChanged();
				return true;
			}

		}

		notifyDataSetChanged();
		return false;
	}

	public JSONObject getItemByName(String name, CalderoAdapter.CounterType type)
			throws JSONException {
		return null;
	}

	@Override
	public int getCount() {
		return model.size();
	}

	@Override
	public T getItem(int position) {
		return model.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * False makes the list view ask isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {

		// Positions at or past the item count report disabled before BaseAdapter is asked.
		if (position >= getCount())
			return false;

		return super.isEnabled(position);
	}

	/*************************************************
	 * Start - Sort
	 ************************************************/
	class DateComparator implements Comparator<T> {
		public int compare(T o1, T o2) {
			return compareItems(o1, o2);
		}
	}

	public void sort() {
		Comparator<T> comp = new DateComparator();
		// With the default compareItems of 0, Collections.sort is stable, so the order stays
		// unchanged.
		Collections.sort(model, comp);
		notifyDataSetChanged();
	}

	protected int compareItems(T obj1, T obj2) {
		return 0;
	}

	/*************************************************
	 * End - Sort
	 ************************************************/

	/*************************************************
	 * Start - Cleanup
	 ************************************************/
	public void clear() {
		model.clear();
		notifyDataSetChanged();
	}

	/**
	 * In this class identical to clear().
	 */
	public void clearAndDeleteAd() {
		clear();
	}

	/**
	 * Removes by index; an index outside 0 to getCount()-1 throws IndexOutOfBoundsException.
	 */
	public void remove(int currPos) {
		model.remove(currPos);
		notifyDataSetChanged();
	}

	/*************************************************
	 * End - Cleanup
	 ************************************************/

}
