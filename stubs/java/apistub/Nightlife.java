// Stand-in replacement of the app's API server, nightlife: highlights, events near a position (sorted
// by date), one event with attend/unattend/check-in/check-out, event photo galleries and their photos,
// and the event search.
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Nightlife {

	static void routes() {
		route("GET", "nightlife/highlights", r -> {
			JsonArray events = new JsonArray(), pics = new JsonArray();
			for (JsonObject e : upcoming())
				events.add(event(e));
			for (JsonObject g : galleries())
				pics.add(gallery(g));
			return o("events", events, "eventpics", pics);
		});
		// nightlife/event/find?limit&offset&longitude&latitude&order&distance (km)
		route("GET", "nightlife/event/find", r -> {
			double lon = r.pd("longitude", 0), lat = r.pd("latitude", 0), dist = r.pd("distance", 50);
			List<JsonObject> near = new ArrayList<JsonObject>();
			for (JsonObject e : upcoming())
				if (km(lat, lon, e.get("lat").getAsDouble(), e.get("lon").getAsDouble()) <= dist)
					near.add(e);
			int offset = r.pi("offset", 0), limit = r.pi("limit", 30);
			JsonArray out = new JsonArray();
			for (JsonObject e : page(near, offset, limit))
				out.add(event(e));
			return o("list", out, "offset", offset, "limit", limit);
		});
		route("GET", "nightlife/event/(\\d+)(?:/(attend|unattend|checkin|checkout))?", r -> {
			JsonObject e = ApiServer.store.event(r.gi(1));
			if (e == null)
				return err("Dieses Event gibt es nicht.");
			String action = r.g(2) == null ? "" : r.g(2);
			if (action.equals("attend"))
				add(ar(e, "attendees"), r.me());
			else if (action.equals("unattend"))
				remove(ar(e, "attendees"), r.me());
			else if (action.equals("checkin")) {
				if (!canCheckIn(e))
					return err("Einchecken geht nur während des Events.");
				add(ar(e, "checkins"), r.me());
			} else if (action.equals("checkout"))
				remove(ar(e, "checkins"), r.me());
			return o("event", event(e), "canCheckIn", canCheckIn(e), "isCheckedIn", has(ar(e, "checkins"), r.me()),
					"isSubmitted", has(ar(e, "attendees"), r.me()));
		});
		route("GET", "eventpics/gallery/find/(\\d+)/(\\d+)", r -> {
			JsonArray out = new JsonArray();
			for (JsonObject g : page(galleries(), r.gi(2), r.gi(1)))
				out.add(gallery(g));
			return o("list", out, "offset", r.gi(2), "limit", r.gi(1));
		});
		route("GET", "eventpics/photo/find/(\\d+)/(\\d+)/(\\d+)", r -> {
			JsonObject g = ApiServer.store.gallery(r.gi(1));
			if (g == null)
				return err("Diese Galerie gibt es nicht.");
			JsonArray out = new JsonArray();
			for (JsonObject p : page(list(g, "photos"), r.gi(3), r.gi(2)))
				out.add(photo(g, p));
			return o("photos", out);
		});
	}

	/**
	 * Seed event: "day" (offset from today) with "startTime"/"endTime" ("HH:mm", Berlin; an end before the start is the next
	 * day), or a start "at" (day offset from now) lasting "hours".
	 */
	static void loadEvent(Store s, JsonObject e) {
		long ts = e.has("t") ? l(e, "t") : at(str(e, "day"), str(e, "startTime"));
		long te = e.has("t") ? ts + i(e, "hours") * 3600 : at(str(e, "day"), str(e, "endTime"));
		e.addProperty("ts", ts);
		e.addProperty("te", te <= ts ? te + 86400 : te);
		ar(e, "attendees");
		ar(e, "checkins");
		if (str(e, "color") != null)
			e.addProperty("img", s.genImage("e" + i(e, "eventId") + ".png", str(e, "color"), 300, 420));
		s.events.add(e);
		seedSo(s.addSo("Event", String.valueOf(i(e, "eventId")), i(e, "owner"), b(e, "stream")), e, Math.min(ts, now()) - 86400);
	}

	/** Seed gallery: "day" offset of the party, photos with a colour, uploader, likes and comments. */
	static void loadGallery(Store s, JsonObject g) {
		g.addProperty("t", at(str(g, "day"), "23:00"));
		for (JsonObject p : list(g, "photos")) {
			p.addProperty("img", s.genImage("g" + i(g, "galleryId") + "_" + i(p, "picId") + ".png", str(p, "color"), 640, 480));
			seedSo(s.addSo("Eventpics", i(g, "galleryId") + "___" + i(p, "picId"), i(p, "uploadedBy"), b(p, "stream")), p, l(g, "t") + 43200);
		}
		s.galleries.add(g);
	}

	private static void seedSo(JsonObject so, JsonObject from, long t) {
		so.addProperty("t", t);
		for (String k : new String[] { "likes", "comments" })
			if (from.has(k))
				so.add(k, from.remove(k));
	}

	private static long at(String day, String hm) {
		Calendar c = Calendar.getInstance(BERLIN);
		c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(day));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3, 5)));
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Events that have not ended, by start. */
	private static List<JsonObject> upcoming() {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject e : ApiServer.store.events)
			if (l(e, "te") >= now())
				l.add(e);
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(l(a, "ts"), l(b, "ts"));
			}
		});
		return l;
	}

	private static List<JsonObject> galleries() {
		return newest(new ArrayList<JsonObject>(ApiServer.store.galleries));
	}

	/** Check-in is open from two hours before the start until the end. */
	private static boolean canCheckIn(JsonObject e) {
		return now() >= l(e, "ts") - 7200 && now() <= l(e, "te");
	}

	private static JsonObject so(String type, String id) {
		return ApiServer.store.so(type, id);
	}

	/** mapi.NightlifeEvent. */
	static JsonObject event(JsonObject e) {
		String flyer = img(str(e, "img")), benefit = str(e, "benefit");
		long ts = l(e, "ts"), te = l(e, "te");
		return o("eventId", i(e, "eventId"), "eventName", str(e, "eventName"), "locationId", i(e, "locationId"),
				"locationName", str(e, "locationName"), "start", fmt("yyyy-MM-dd", ts), "startTime", fmt("HH:mm", ts),
				"end", fmt("yyyy-MM-dd", te), "endTime", fmt("HH:mm", te), "longitude", e.get("lon"), "latitude", e.get("lat"),
				"benefit", benefit == null ? "" : benefit, "description", str(e, "description"), "thumbnail", flyer, "flyer", flyer,
				"flyerHeight", flyer == null ? 0 : 420, "flyerWidth", flyer == null ? 0 : 300, "hasBenefit", benefit != null && !benefit.isEmpty(),
				"hasFlyer", flyer == null ? 0 : 1, "checkins", ar(e, "checkins").size(), "submissions", ar(e, "attendees").size(),
				"comments", ar(so("Event", String.valueOf(i(e, "eventId"))), "comments").size(),
				"address", o("street", str(e, "street"), "zipcode", str(e, "zipcode"), "city", str(e, "city")));
	}

	/** An event's social-object data (SocialObject.formatWithData, type Event). */
	static JsonObject eventData(JsonObject e) {
		return o("submissionLink", base + "/www/nightlife/event/" + i(e, "eventId"), "eventName", str(e, "eventName"),
				"locationName", str(e, "locationName"), "eventFlyer", str(e, "img") == null ? null : o("url", img(str(e, "img"))));
	}

	/** An event photo's social-object data (type Eventpics, id galleryId___picId). */
	static JsonObject picData(JsonObject so) {
		String[] ids = str(so, "id").split("___");
		JsonObject g = ApiServer.store.gallery(Integer.parseInt(ids[0]));
		JsonObject p = photoOf(g, Integer.parseInt(ids[1]));
		return o("thumbnailUrl", img(str(p, "img")), "thumbnailLink", base + "/www/nightlife/eventpics/" + ids[0] + "/photo/" + ids[1],
				"eventName", str(ApiServer.store.event(i(g, "eventId")), "eventName"), "location", str(ApiServer.store.event(i(g, "eventId")), "locationName"));
	}

	private static JsonObject photoOf(JsonObject g, int picId) {
		for (JsonObject p : list(g, "photos"))
			if (i(p, "picId") == picId)
				return p;
		return null;
	}

	/** mapi.NightlifeGallery. */
	private static JsonObject gallery(JsonObject g) {
		JsonObject e = ApiServer.store.event(i(g, "eventId"));
		List<JsonObject> photos = list(g, "photos");
		int comments = 0;
		for (JsonObject p : photos)
			comments += ar(so("Eventpics", i(g, "galleryId") + "___" + i(p, "picId")), "comments").size();
		return o("galleryId", i(g, "galleryId"), "eventId", i(g, "eventId"), "locationId", i(e, "locationId"), "date", l(g, "t"),
				"location", str(e, "locationName"), "event", str(e, "eventName"), "pins", i(g, "pins"), "comments", comments,
				"visits", i(g, "visits"), "hasIndex", true, "photographers", str(g, "photographers"), "minAge", i(g, "minAge"),
				"countPhotos", photos.size(), "thumbnail", photos.isEmpty() ? null : img(str(photos.get(0), "img")));
	}

	/** mapi.NightlifePhoto. */
	private static JsonObject photo(JsonObject g, JsonObject p) {
		JsonObject so = so("Eventpics", i(g, "galleryId") + "___" + i(p, "picId"));
		byte[] data = ApiServer.store.image(str(p, "img"));
		String url = img(str(p, "img"));
		return o("picId", i(p, "picId"), "galleryId", i(g, "galleryId"), "uploadedBy", i(p, "uploadedBy"), "filename", str(p, "img"),
				"filesizeSmall", data.length, "filesizeBig", data.length, "views", i(p, "views"), "pins", 0, "likes", ar(so, "likes").size(),
				"comments", ar(so, "comments").size(), "official", true, "invisible", false, "urlThumbnail", url, "urlFull", url);
	}

	/** search/?query=..&sources=Events,Eventpics: events and galleries whose name, location or city hold the query. */
	static JsonObject search(String query, int offset, int limit) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject e : upcoming())
			if (matches(query, str(e, "eventName"), str(e, "locationName"), str(e, "city")))
				found.add(o("type", "Events", "data", event(e)));
		for (JsonObject g : galleries()) {
			JsonObject e = ApiServer.store.event(i(g, "eventId"));
			if (matches(query, str(e, "eventName"), str(e, "locationName"), str(e, "city")))
				found.add(o("type", "Eventpics", "data", gallery(g)));
		}
		return o("result", arr(page(found, offset, limit)), "hasMore", offset + limit < found.size() ? 1 : 0, "nextOffset", offset + limit);
	}

	private static boolean matches(String query, String... fields) {
		for (String f : fields)
			if (!query.isEmpty() && f != null && f.toLowerCase().contains(query))
				return true;
		return false;
	}
}
