/*
 * Edits member search filters in a dialog list with six rows: an age range, gender, distance and
 * three yes/no switches. Values live in the settings map as strings. They are read from the
 * searchurl preference as a &key=value string and written back on pause and when the action mode
 * ends. Row taps open a number-picker or single-choice dialog or toggle a checkbox, and each
 * change refreshes the rows. Ending the action mode reloads the fragment tagged search with the
 * saved filters and removes this dialog.
 */
package de.caldero.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.R;

import helper.JQuery;
import helper.neu.CalderoDialogFragment;

import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.NumberPicker;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter extends CalderoDialogFragment implements AdapterView.OnItemClickListener
{
		
	/**
	 * Request types that processData tells apart.
	 */
	public final static int HTTP_REQUEST_OVERVIEW = 0;
	public final static int HTTP_REQUEST_SAVE_SETTING = 1; 
	
	public final static int MENU_RESET = 11;
	
	private ArrayAdapter<String> adapter;
		
	/**
	 * Current filter values by parameter name, all as strings, loaded from and saved to the
	 * searchurl preference.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle icicle) {
	   super.onCreate(icicle);
	   // Starting the action mode here shows the reset button. Ending it is what saves the
	   // settings, reloads the search and removes this fragment.
	   getSupportActivity().startActionMode(mActionModeCallback);
	   
	   JQuery.trackPageView(getActivity(), "Search/Options");
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.searchfilter_options);
		return dialog;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mainlist, container, false);
		setRootView(v);
		v.setBackgroundResource(R.drawable.background_holo_dark);
		final JQuery listAq = new JQuery(getActivity());
		
		adapter = new ArrayAdapter<String>(getSupportActivity(), R.layout.searchfilter_listitem)
		{
			@Override
		    public View getView(int position, View convertView, final ViewGroup parent) {
		        View view = getActivity().getLayoutInflater().inflate(R.layout.searchfilter_listitem, null);
		        final String title = getItem(position);
		        final JQuery rowAq = listAq.recycle(view);
		        
		        // Row labels come from R.array.searchitems by position, so that array must keep
		        // the order of the keys added in onActivityCreated.
		        rowAq.id(R.id.key).text(getResources().getStringArray(R.array.searchitems)[position]);
		        
		        if (title.equals("online") || title.equals("haspic") || title.equals("single")) {
		        	
		        	rowAq.id(R.id.value).gone();
		        	// The check state is restored before the listener is attached, so restoring
		        	// does not write back into settings; later toggles store "1" or "0".
		        	rowAq.id(R.id.check).visible().checked((settings.containsKey(title) && settings.get(title).equals("1")));
		        	
		        	android.widget.CheckBox cb = rowAq.id(R.id.check).getCheckBox();
		        	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
							settings.put(title, isChecked ? "1" : "0");
						}
					});
		            
		        } else if (title.equals("gender")) {
		        	// A missing or "0" gender shows the fixed text Egal, and "2" and "1" show the
		        	// other fixed texts. Any other value leaves the value view as inflated.
		        	if (!settings.containsKey("gender") || (settings.containsKey("gender") && settings.get("gender").equals("0")))
		        		rowAq.id(R.id.value).visible().text("Egal").id(R.id.check).gone();
		        	else if (settings.containsKey("gender") && settings.get("gender").equals("2"))
		        		rowAq.id(R.id.value).visible().text("Männlich").id(R.id.check).gone();
		        	else if (settings.containsKey("gender") && settings.get("gender").equals("1"))
		        		rowAq.id(R.id.value).visible().text("Weiblich").id(R.id.check).gone();
		        } else if (title.equals("age")) {
		        	// Age shows as a range like 18 - 30 only when both bounds are stored.
		        	if (settings.containsKey("age_from") && settings.containsKey("age_to"))
		        		rowAq.id(R.id.value).visible().text(settings.get("age_from") + " - " + settings.get("age_to")).id(R.id.check).gone();
		        	else
		        		rowAq.id(R.id.value).visible().text("Egal").id(R.id.check).gone();
		        } else if (title.equals("distance")) {
		        	// A missing or 0 distance counts as no limit; a value such as 50 is shown
		        	// through the searchfilter_milesorkm format.
		        	int distance = 0;
		        	if (settings.containsKey("distance"))
		        		distance = Integer.parseInt(settings.get("distance"));
		        	if (distance > 0) {
		        		rowAq.id(R.id.value).visible().text(getString(R.string.searchfilter_milesorkm,settings.get("distance"))).id(R.id.check).gone();
		        	}
		        	else
		        		rowAq.id(R.id.value).visible().text("Egal").id(R.id.check).gone();
			        	
		        }
		      
		        return view;
		    }
		};
		
		
		
		aq.id(R.id.list).getListView().setDivider(getResources().getDrawable(R.drawable.list_divider_holo_dark));
		aq.id(R.id.list).adapter(adapter).itemClicked(this).getListView().setBackgroundDrawable(null);
		return v;
	}
		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSettings();
		// Keys are added only once. When the adapter already holds them, the rows are redrawn with
		// the freshly loaded settings and RESULT_OK is set.
		if (adapter.getCount() == 0) {
			adapter.add("age");
			adapter.add("gender");
			adapter.add("distance");
			adapter.add("haspic");
			adapter.add("single");
			adapter.add("online");

		} else {

			getSupportActivity().setResult(Activity.RESULT_OK);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause writes the settings even when the fragment is left without ending the
		// action mode.
		saveSettings();
	}

	@Override
	public void processData(int http_type, JSONObject json) throws JSONException {
		
		// Overview responses repeat the loading done in onActivityCreated, and save responses only
		// refresh rows and set RESULT_OK; the JSON body is not read.
		if (http_type == HTTP_REQUEST_OVERVIEW) {
			getSettings();
			if (adapter.getCount() == 0) {
				adapter.add("age");
				adapter.add("gender");
				adapter.add("distance");
				adapter.add("haspic");
				adapter.add("single");
				adapter.add("online");

			} else {

				getSupportActivity().setResult(Activity.RESULT_OK);
				adapter.notifyDataSetChanged();
			}
		} else if (http_type == HTTP_REQUEST_SAVE_SETTING) {
			adapter.notifyDataSetChanged();
			getSupportActivity().setResult(Activity.RESULT_OK);
		}
	}
	
	private void getSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		String settingsurl = preferences.getString("searchurl", "");
		JQuery.d("settingsurl: " + settingsurl);
		
		// Parses a string such as &age_from=18&age_to=30 into age_from=18 and age_to=30. The empty
		// piece before the first & and pieces without a value are skipped. Keys already in
		// settings are overwritten, not cleared.
		String[] splitted = settingsurl.split("&");
		for (String s : splitted) {
			String[] splitKeys = s.split("=");
			if (splitKeys.length > 1)
				settings.put(splitKeys[0], splitKeys[1]);
		}
	}
	
	private String saveSettings() {
		StringBuilder url = new StringBuilder();
		// Each pair gets a leading &, so the result can be appended to a URL that already has a
		// query, as onDestroyActionMode does. HashMap order leaves the pair order unspecified, and
		// an empty map stores an empty string.
		for (String key : settings.keySet()) {
			url.append("&"+key+"="+settings.get(key));
		}
		
		PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putString("searchurl", url.toString()).commit();
		
		return url.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		String key = adapter.getItem(position);
		String item = settings.get(adapter.getItem(position));
		// Tapping a checkbox row toggles its box, which fires the row listener and updates
		// settings; openSetting then does nothing for these keys.
		if (key.equals("online") || key.equals("haspic") || key.equals("single")) {
			CheckBox cb = (CheckBox) view.findViewById(R.id.check);
			cb.toggle();
		}
		// Exceptions from opening a dialog are logged, and the tap is otherwise ignored.
		try {
			openSetting(key, item, getResources().getStringArray(R.array.searchitems)[position]);
		} catch (Exception e) {
			JQuery.e(e);
		}
	}
	
	private void openSetting(String key, String value, String title) throws JSONException {
		JQuery.d("VALUE: "+value+" KEY: "+key);
		if (key.equals("age")) {
			openNumber();
		} else if (key.equals("gender")) {
			// Item order gives the stored gender codes: indexes 0, 1 and 2 are saved as "0", "1"
			// and "2".
			String[] items = {getString(R.string.searchfilter_doesntmatter), getString(R.string.searchfilter_female), getString(R.string.searchfilter_male)};
			openSingleChoice(title, key, items, value);
			
		} else if (key.equals("distance")) {
			// Indexes 1 to 7 stand for 10, 30, 50, 70, 100, 250 and 500, and openSingleChoice maps
			// between index and distance both ways.
			String[] items = {getString(R.string.searchfilter_dontcare), getString(R.string.searchfilter_up_to_distance, 10), getString(R.string.searchfilter_up_to_distance, 30),
					getString(R.string.searchfilter_up_to_distance, 50), getString(R.string.searchfilter_up_to_distance, 70),
					getString(R.string.searchfilter_up_to_distance, 100), getString(R.string.searchfilter_up_to_distance, 250),
					getString(R.string.searchfilter_up_to_distance, 500)};
			openSingleChoice(title, key, items, value);
			
		}
	}
	
	private void openNumber() {
		LayoutInflater inflater = (LayoutInflater)getSupportActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_number_picker_two, null);

        final NumberPicker ageFromPicker =  (NumberPicker) view.findViewById(R.id.numberPicker);
        // Both pickers cover ages 16 to 80.
        ageFromPicker.setMinValue(16);
        ageFromPicker.setMaxValue(80);
        
        final NumberPicker ageToPicker =  (NumberPicker) view.findViewById(R.id.numberPicker2);
        ageToPicker.setMinValue(16);
        ageToPicker.setMaxValue(80);
        
        // The two listeners keep from no greater than to: raising from to 40 while to is 35 moves
        // to up to 40, and lowering to below from pulls from down.
        ageFromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal > ageToPicker.getValue())
					ageToPicker.setValue(newVal);
			}
		});
        
        ageToPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal < ageFromPicker.getValue())
					ageFromPicker.setValue(newVal);
			}
		});
        
        if (settings.containsKey("age_from"))
        	ageFromPicker.setValue(Integer.parseInt(settings.get("age_from")));
        if (settings.containsKey("age_to"))
        	ageToPicker.setValue(Integer.parseInt(settings.get("age_to")));
        AlertDialog dial = new AlertDialog.Builder(getSupportActivity())
        .setView(view)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// OK stores both bounds only when they are ordered, and Cancel leaves settings
				// unchanged.
				if (ageFromPicker.getValue() <= ageToPicker.getValue()) {
					 settings.put("age_from", String.valueOf(ageFromPicker.getValue()));
					 settings.put("age_to", String.valueOf(ageToPicker.getValue()));
				}
				
				 adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
        dial.show();
	}
	
	private void openSingleChoice(String title, final String key, String[] items, Object value) {
		// The preselected index; with no stored value the first item is preselected.
		int initial = 0;
		if (value != null) {
			if (key.equals("distance")) {
				// Maps a stored distance to its index, for example "50" to 3; any other number
				// selects index 0.
				switch (Integer.parseInt((String)value)) {
				case 10:
					initial = 1;
					break;
				case 30:
					initial = 2;
					break;
				case 50:
					initial = 3;
					break;
				case 70:
					initial = 4;
					break;
				case 100:
					initial = 5;
					break;
				case 250:
					initial = 6;
					break;
				case 500:
					initial = 7;
					break;
				default:
					initial = 0;
					break;
				}
			} else if (key.equals("sortOrder")) {
				initial = ((Integer) value) - 1;
			} else if (key.equals("sizeMin") || key.equals("sizeMax")) {
				initial = (Integer)value;
				Integer i = 1;
				// Sizes 70 to 250 in steps of 10 map to indexes 1 to 19, for example 80 to 2.
				for (Integer size = 70; size <= 250; size = size + 10) {
					if (size.equals(value)) {
						initial = i;
						break;
					}
					i = i + 1;
				}
			} else
				initial = Integer.parseInt((String)value);
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(getSupportActivity())
        .setTitle(title)
        .setSingleChoiceItems(items, initial, new DialogInterface.OnClickListener() {
			
			// Picking an item stores it at once and closes the dialog. Distance index 3 becomes 50
			// and index 0 becomes 0; for sizes, index 2 becomes 80 and index 0 stays 0.
			public void onClick(DialogInterface dialog, int index) {
				Integer value = index;
				if (key.equals("distance")) {
					switch (index) {
					case 1:
						value = 10;
						break;
					case 2:
						value = 30;
						break;
					case 3:
						value = 50;
						break;
					case 4:
						value = 70;
						break;
					case 5:
						value = 100;
						break;
					case 6:
						value = 250;
						break;
					case 7:
						value = 500;
						break;
					default:
						value = 0;
						break;
					}
				} else if (key.equals("sortOrder")) {
					value = index + 1;
				} else if (key.equals("sizeMin") || key.equals("sizeMax")) {
					if (index > 0) {
						Integer i = 1;
						for (Integer size = 70; size <= 250; size = size + 10) {
							if (i.equals(index)) {
								value = size;
								break;
							}
							i = i + 1;
						}
					}
				}
				settings.put(key, String.valueOf(value));
				dialog.cancel();
			}
		}).create();
		
		// Refreshing on dismiss redraws the rows after a pick and also after a back press.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				adapter.notifyDataSetChanged();
			}
			
		});
		
		alertDialog.show();
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	menu.add(0, MENU_RESET, 0, R.string.searchfilter_reset).setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case MENU_RESET:
                	// Reset empties the settings and saves an empty string, so every row shows its
                	// default.
                	settings.clear();
                	saveSettings();
                	adapter.notifyDataSetChanged();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// If a fragment tagged search is present, it is reloaded with the first 20 members,
        	// filtered by the saved settings, for example
        	// search/members?limit=20&offset=0&distance=50. This filter then removes itself.
        	if (getActivity().getSupportFragmentManager().findFragmentByTag("search") != null) {
	        	((SearchGallery) getActivity().getSupportFragmentManager().findFragmentByTag("search")).reload("search/members?limit=20&offset=0"+saveSettings());
        	}
        	getActivity().getSupportFragmentManager().beginTransaction().remove(SearchFilter.this).commit();
        	Toast.makeText(getSupportActivity(), R.string.searchfilter_saved, Toast.LENGTH_SHORT).show();
        }
    };
}
