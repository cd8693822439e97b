/*
 * Shows the photo thumbnails of one gallery in a grid and loads them page by page. setGalleryId
 * must run before onActivityCreated, because getUrl writes galleryId into every request.
 * onCreateView builds the ImageAdapter and connects the grid, and onActivityCreated sets the
 * refresh URL and loads. fillItems appends photos, hides the no-photos text and moves urlNext on
 * by offset plus limit. A grid item click and a tap on a thumbnail's overlay both call openPic,
 * which starts the single-photo activity.
 */
package de.caldero.nightlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.androidquery.util.AQUtility;

import de.caldero.R;
import de.caldero.mapi.NightlifePhoto;

import helper.Gson;
import helper.JQuery;
import helper.neu.AbstractListFragment;
import helper.neu.ListAdapter;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONException;
import org.json.JSONObject;

public class NightlifeEventpicsGallery extends AbstractListFragment implements AdapterView.OnItemClickListener {

	/**
	 * An inner class, so it can use the fragment's aq, activity and openPic.
	 */
	public class ImageAdapter extends ListAdapter<NightlifePhoto> {
		LayoutInflater mInflater;

		public ImageAdapter() {
			super();
			this.mInflater = (LayoutInflater) getSupportActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*
		 * ViewHolder pattern
		 */
		class ViewHolder {
			ImageView image;
			FrameLayout imageOverlay;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final NightlifePhoto item = getItem(position);

			ViewHolder holder;

			View v = null;
			// A view without a holder tag, such as the blank placeholder made for a null item, is
			// inflated again rather than reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.photothumbs, null);

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.iconeee);
				holder.imageOverlay = (FrameLayout) convertView.findViewById(R.id.imageOverlay);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			v = convertView;

			// A null item gets an untagged empty view of 100 by 160 dip instead of the inflated
			// cell.
			if (item == null) {
				v = new View(getSupportActivity());
				v.setLayoutParams(new AbsListView.LayoutParams(AQUtility.dip2pixel(getSupportActivity(), 100), AQUtility.dip2pixel(getSupportActivity(), 160)));
			} else
				try {
					if (getItem(position) != null) {
						// Clears the cell first so a recycled cell does not keep showing its
						// previous photo while the new thumbnail loads.
						holder.image.setImageResource(R.drawable.invisible);
						final String imageUrl = item.getUrlThumbnail();
						aq.id(holder.image).img(imageUrl);
						// A new listener is set on each bind and captures this item, so a recycled
						// cell opens the photo it now shows.
						aq.id(holder.imageOverlay).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (getItem(position) != null) {
									openPic(item.getGalleryId(), item.getPicId());
								}
							}
						});
					}
				} catch (Exception e) {
					// Any exception while binding shows a generic error toast and is passed to
					// JQuery.e; the cell is still returned.
					Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
					JQuery.e(e);
				}
			return v;
		}
	}

	/**
	 * An Integer; if it is never set, %d in getUrl formats null as "null".
	 */
	Integer galleryId;

	ImageAdapter imageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		listId = R.id.ImageGrid;
		trackingId = "Nightlife/Eventpics/Gallery";
		layout = R.layout.photoslistnoheader;
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void setGalleryId(Integer galleryId) {
		this.galleryId = galleryId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The spinning loader stays visible until the first fillItems fades it out.
		aq.id(R.id.loaderImg).visible().animate(AnimationUtils.loadAnimation(getSupportActivity(), R.anim.rotate));
		imageAdapter = new ImageAdapter();
		adapter = imageAdapter;
		aq	.id(R.id.ImageGrid).visible()
			.adapter(imageAdapter)
			.itemClicked(this)
			.scrolled(bottomListener);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRefreshUrl(getUrl(0));
		load();
	}

	private String getUrl(int offset) {
		return String.format("eventpics/photo/find/%d/%d/%d", galleryId, limit, offset);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		addRefreshButton(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void onLoadMore() {
		// The footer loader fades in for each extra page and fades out in onLoadMoreFinished.
		aq.id(R.id.loader).animate(android.R.anim.fade_in).visible();
		super.onLoadMore();
	}

	@Override
	protected void onLoadMoreFinished() {
		aq.id(R.id.loader).animate(android.R.anim.fade_out).gone();
		super.onLoadMoreFinished();
	}

	@Override
	public void setLoadingText(int type) {
	}

	@Override
	public void fillItems(JSONObject response) throws JSONException {
		aq.id(R.id.loaderImg).animate(android.R.anim.fade_out).gone();
		NightlifePhoto[] photos = Gson.fromJson(response.getJSONArray("photos"), NightlifePhoto[].class);
		for (NightlifePhoto p : photos) {
			imageAdapter.add(p);
		}
		if (photos.length > 0) {
			aq.id(R.id.textNoPhotos).gone();
			// Uses the fragment's own offset field rather than the response values: with offset 0
			// and limit 30, the next URL asks for offset 30.
			urlNext = getUrl(offset + limit);
		} else {
			reachedEnd();
		}
	}

	/**
	 * Passes the fragment title along, so the photo screen can show the gallery name.
	 */
	public void openPic(Integer galleryId, Integer photoId) {
		Intent i = new Intent(getSupportActivity(), NightlifeEventpicsPhoto.class);
		i.putExtra("galleryId", galleryId);
		i.putExtra("photoId", photoId);
		i.putExtra("title", title);
		startActivityForResult(i, 1337);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
		NightlifePhoto p = imageAdapter.getItem(position);
		openPic(p.getGalleryId(), p.getPicId());
	}

}
