/*
 * Pager adapter with one page per emoji section. Each page inflates a grid, fills it with the
 * identifier strings from that section's JSON array, and gives them to an EmoticonsGridAdapter;
 * all pages share one click listener. Each page is keyed by its own root view, which is added when
 * the page is created and removed when it is destroyed. Tab icons come from a fixed
 * index-to-drawable switch.
 */
package de.caldero.emoji;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.viewpagerindicator.IconPagerAdapter;

import de.caldero.R;

import helper.JQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonsPagerAdapter extends PagerAdapter implements
        IconPagerAdapter {

    EmoticonsGridAdapter.KeyClickListener mListener;
    FragmentActivity mActivity;

    Emoji emoji;
    /**
     * Maps each section name to a JSON array of emoji identifiers; sectionNames sets the order, so
     * position n reads sections[sectionNames[n]].
     */
    JSONObject sections;
    String[] sectionNames;

    public EmoticonsPagerAdapter(FragmentActivity activity,
            EmoticonsGridAdapter.KeyClickListener listener) {
        mActivity = activity;
        mListener = listener;
        
        emoji = new Emoji(activity);
        sections = Emoji.getSections();
        sectionNames = Emoji.getSectionNames();
    }

    @Override
    public int getCount() {
        // One page per key in sections, paired by index with sectionNames.
        return sections.length();
    }

    /**
     * Get The section of emoticons for position given,
     */
    private JSONArray getSectionForPosition(int position) {
        JSONArray section = null;
        try {
            // A missing name, or a value that is not an array, raises JSONException and leaves the
            // result null.
            section = sections.getJSONArray(sectionNames[position]);
        } catch (JSONException e) {
        }
        return section;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = null;
        layout = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid,
                null);
        if (layout == null) {
            return null;
        }

        // Fill the content from array
        ArrayList<String> emoticonsInAPage = new ArrayList<String>();
        JSONArray section = getSectionForPosition(position);
        // If an element cannot be read, the page keeps the identifiers that were read before it.
        try {
            for (int i = 0; i < section.length(); i++) {
                emoticonsInAPage.add(section.getString(i));
            }
        } catch (JSONException e) {
            // Log
        	JQuery.e(e);
        }

        GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
        // The grid gets the application context, and its page number is this position.
        EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(
                mActivity.getApplicationContext(), emoticonsInAPage, position,
                mListener);
        grid.setAdapter(adapter);
        container.addView(layout);
        // The root view also serves as the page key, which isViewFromObject matches by identity
        // and destroyItem removes.
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no text title.
        return null;
    }

    @Override
    public int getIconResId(int index) {
        // Indexes 0 to 4 map to the people, nature, objects, places and symbols icons; any other
        // index returns 0.
        int iconId = 0;
        switch (index) {
        case 0:
            iconId = R.drawable.emoji_people;
            break;
        case 1:
            iconId = R.drawable.emoji_nature;
            break;
        case 2:
            iconId = R.drawable.emoji_objects;
            break;
        case 3:
            iconId = R.drawable.emoji_places;
            break;
        case 4:
            iconId = R.drawable.emoji_symbols;
            break;
        }
        return iconId;
    }
}
