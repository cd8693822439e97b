/*
 * Grid adapter for one page of emoji. Each cell shows the bitmap that Emoji returns for an
 * identifier string, and tapping the cell passes that identifier to a KeyClickListener. The pager
 * adapter builds one of these per page, and Keyboard implements the listener to insert the emoji
 * into the text.
 */
package de.caldero.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.caldero.R;

import java.util.ArrayList;

public class EmoticonsGridAdapter extends BaseAdapter {

	public interface KeyClickListener {
		 void keyClickedIndex(String id);
	}

	Context mContext;

	private ArrayList<String> ids;
	private int pageNumber;
	KeyClickListener mListener;

	public EmoticonsGridAdapter(final Context context, final ArrayList<String> objects, final int pageNumber, KeyClickListener listener) {
		mContext = context;
		this.ids = objects;
		this.pageNumber = pageNumber;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return ids.size();
	}

	@Override
	public String getItem(final int position) {
		return ids.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position serves as the id because the identifiers are strings.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View v = convertView;
		// A recycled cell is reused as it is; a new cell is inflated only when there is none to
		// reuse.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.emoticons_item, null);
			if (v == null) {
				return null;
			}
		}

		final String id = ids.get(position);

		final Emoji emoji = new Emoji(mContext);

		ImageView image = (ImageView) v.findViewById(R.id.item);
		
        image.setImageBitmap(emoji.getImageByIdentifier(id));
		
		

		// The click listener is set on every bind so that a recycled cell reports its new
		// identifier and not the one it showed before.
		image.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.keyClickedIndex(id);
			}
		});

		return v;

	}

	public int getPageNumber()
	{
		return pageNumber;
	}
}
