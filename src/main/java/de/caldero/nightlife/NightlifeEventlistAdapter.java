/*
 * Turns a mixed list of events, galleries, section headers and "more" rows into list rows, and
 * turns taps on those rows into activity launches. getView checks each item's runtime type and
 * passes it to one builder per kind. A builder reuses the recycled view only if the view's content
 * description matches the kind tag that builder writes; otherwise it inflates a new view. Events
 * and galleries share the nightlife_event layout but carry different tags. onItemClick uses the
 * same type checks to start detail or list activities with request code 1337, and compareItems
 * orders events and galleries by their dates.
 */
package de.caldero.nightlife;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.caldero.R;
import de.caldero.mapi.NightlifeGallery;

import helper.DateView;
import helper.JQuery;
import helper.neu.CalderoFragment;
import helper.neu.ListAdapter;

import java.util.Date;

public class NightlifeEventlistAdapter extends ListAdapter<Object> implements AdapterView.OnItemClickListener {

	public static class SectionHeaderItem {

		String title;

		public SectionHeaderItem(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

	}

	public static class MoreEventsItem {

	}

	public static class MoreGalleriesItem {

	}

	/**
	 * Bound once to the activity and pointed at each row through recycle, so every builder fills
	 * its row with the same helper.
	 */
	private JQuery aq;

	private CalderoFragment fragment;

	public NightlifeEventlistAdapter(CalderoFragment fragment) {
		super();
		this.fragment = fragment;
		aq = new JQuery(fragment.getSupportActivity());
	}

	private View getEventView(de.caldero.mapi.NightlifeEvent e, View convertView) {
		// The content description serves as a kind tag, so a recycled header, gallery or more row
		// is never filled with event fields.
		if (convertView == null || !convertView.getContentDescription().equals("Event")) {
			convertView = fragment.getSupportActivity().getLayoutInflater().inflate(R.layout.nightlife_event, null);
		}
		convertView.setContentDescription("Event");
		JQuery q = aq.recycle(convertView);
		// Joins only the non-zero counts: 3 submissions and 0 check-ins give just the submissions
		// text, while both non-zero give "submissions, check-ins".
		String meta = "";
		if (e.getSubmissions() > 0) {
			meta += fragment.getString(R.string.nightlife_submissions, e.getSubmissions());
		}
		if (e.getCheckins() > 0) {
			if (meta.length() > 0) {
				meta += ", ";
			}
			meta += fragment.getString(R.string.nightlife_checkins, e.getCheckins());
		}
		((DateView) q.id(R.id.date).getView()).setDate(e.getStartDateTime());
		q	.id(R.id.thumbnail).img(e.getThumbnail())
			.id(R.id.headline).text(e.getEventName())
			.id(R.id.location).text(e.getLocationName())
			.id(R.id.meta).text(meta);
		return convertView;
	}

	private View getGalleryView(NightlifeGallery g, View convertView) {
		if (convertView == null || !convertView.getContentDescription().equals("Gallery")) {
			convertView = fragment.getSupportActivity().getLayoutInflater().inflate(R.layout.nightlife_event, null);
		}
		convertView.setContentDescription("Gallery");
		JQuery q = aq.recycle(convertView);
		// Meta holds only the photo count and stays empty when it is zero; the gallery's event
		// name fills the headline and its date goes through setDay instead of setDate.
		String meta = "";
		if (g.getCountPhotos() > 0) {
			meta += fragment.getString(R.string.nightlife_gallery_count_photos, g.getCountPhotos());
		}
		((DateView) q.id(R.id.date).getView()).setDay(g.getDate());
		q	.id(R.id.thumbnail).img(g.getThumbnail())
			.id(R.id.headline).text(g.getEvent())
			.id(R.id.location).text(g.getLocation())
			.id(R.id.meta).text(meta);
		return convertView;
	}

	private View getMoreView(View convertView) {
		if (convertView == null || !convertView.getContentDescription().equals("More")) {
			convertView = fragment.getSupportActivity().getLayoutInflater().inflate(R.layout.nightlife_more_row, null);
		}
		convertView.setContentDescription("More");
		return convertView;
	}

	private View getHeaderView(SectionHeaderItem o, View convertView) {
		if (convertView == null || !convertView.getContentDescription().equals("Header")) {
			convertView = fragment.getSupportActivity().getLayoutInflater().inflate(R.layout.nightlife_section_header, null);
		}
		// The title is bound on every call, so a reused header always shows the current section's
		// text.
		aq.recycle(convertView).id(R.id.title).text(o.getTitle());
		convertView.setContentDescription("Header");
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
		if (o instanceof de.caldero.mapi.NightlifeEvent) {
			return getEventView((de.caldero.mapi.NightlifeEvent) o, convertView);
		} else if (o instanceof NightlifeGallery) {
			return getGalleryView((NightlifeGallery) o, convertView);
		} else if (o instanceof SectionHeaderItem) {
			return getHeaderView((SectionHeaderItem) o, convertView);
		} else {
			// Every other object, including MoreEventsItem and MoreGalleriesItem, renders the same
			// more row.
			return getMoreView(convertView);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Section headers match no branch, so tapping them does nothing.
		Object o = getItem(position);
		if (o instanceof de.caldero.mapi.NightlifeEvent) {
			fragment.startActivityForResult(new Intent(view.getContext(), NightlifeEvent.class).putExtra("eventId", ((de.caldero.mapi.NightlifeEvent) o).getEventId()), 1337);
		} else if (o instanceof MoreEventsItem) {
			fragment.startActivityForResult(new Intent(view.getContext(), NightlifeEventsHolder.class), 1337);
		} else if (o instanceof NightlifeGallery) {
			// The gallery's event name is passed as "title", which the gallery holder hands to its
			// fragment.
			fragment.startActivityForResult(new Intent(view.getContext(), NightlifeEventpicsGalleryHolder.class).putExtra("galleryId", ((NightlifeGallery) o).getGalleryId()).putExtra("title", ((NightlifeGallery) o).getEvent()), 1337);
		} else if (o instanceof MoreGalleriesItem) {
			fragment.startActivityForResult(new Intent(view.getContext(), NightlifeEventpicsHolder.class), 1337);
		}
	}

	@Override
	protected int compareItems(Object o1, Object o2) {
		Date date1, date2;
		if (o1 instanceof de.caldero.mapi.NightlifeEvent) {
			date1 = ((de.caldero.mapi.NightlifeEvent) o1).getStartDateTime();
		} else if (o1 instanceof NightlifeGallery) {
			date1 = ((NightlifeGallery) o1).getDate();
		} else {
			return 0;
		}
		if (o2 instanceof de.caldero.mapi.NightlifeEvent) {
			date2 = ((de.caldero.mapi.NightlifeEvent) o2).getStartDateTime();
		} else if (o2 instanceof NightlifeGallery) {
			date2 = ((NightlifeGallery) o2).getDate();
		} else {
			return 0;
		}
		return date1.compareTo(date2);
	}

}
