// Stand-in replacement of the app's API server, feed and social objects: the news feeds (yours,
// community, a user's news), status posts, and each social object's data, likes, comments and delete.
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Feed {
	static final int PER_PAGE = 10;
	private static final Map<String, String> ACTION = new HashMap<String, String>();
	static {
		ACTION.put("Microblog", "hat einen neuen Status");
		ACTION.put("Profile_Blog_Entry", "hat einen Blogeintrag geschrieben");
		ACTION.put("Profile_Photos_Photo", "hat ein neues Foto hochgeladen");
		ACTION.put("Event", "Neues Event");
		ACTION.put("Eventpics", "Neue Partyfotos");
		ACTION.put("Magazine", "Neu im Magazin");
		ACTION.put("Forum_Post", "hat im Forum geschrieben");
	}

	static void routes() {
		route("GET", "index(?:/get)?/(\\d+)", r -> feed(r, null, false, r.gi(1)));
		route("GET", "index/community(?:/get)?/(\\d+)", r -> feed(r, null, true, r.gi(1)));
		route("GET", "([^/]+)/news(?:/get)?/(\\d+)", r -> {
			JsonObject u = ApiServer.store.user(r.g(1));
			return u == null ? Profiles.notFound() : feed(r, u, false, r.gi(2));
		});
		route("POST", "index/setStatus", r -> {
			String text = r.p("statusText", "").trim();
			if (text.isEmpty())
				return err("Bitte gib einen Text ein.");
			Store st = ApiServer.store;
			st.addSo("Microblog", r.me() + "___" + st.nextId(), r.me(), true, "text", html(text));
			r.user.addProperty("statusText", text);
			r.user.addProperty("statusTime", now());
			return o("status_set", true, "textMsg", "Dein Status wurde gespeichert.");
		});
		String so = "socialobject/([^/]+)/([^/]+)";
		route("GET", so, r -> {
			JsonObject s = so(r);
			return s == null ? err("Dieser Eintrag existiert nicht mehr.") : data(s, r.me());
		});
		route("GET", so + "/like/getData", r -> {
			JsonObject s = so(r);
			return s == null ? err("Dieser Eintrag existiert nicht mehr.") : likes(s, r.me());
		});
		route("GET", so + "/like/([01])", r -> {
			JsonObject s = so(r);
			if (s == null)
				return err("Dieser Eintrag existiert nicht mehr.");
			if (r.gi(3) == 1 && !has(ar(s, "likes"), r.me())) {
				add(ar(s, "likes"), r.me());
				notifyOwner(s, r.me(), true, "gefällt das.");
			} else if (r.gi(3) == 0)
				remove(ar(s, "likes"), r.me());
			return o("likesCount", ar(s, "likes").size());
		});
		route("GET", so + "/comment/find/(\\d+)/(\\d+)", r -> {
			JsonObject s = so(r);
			if (s == null)
				return err("Dieser Eintrag existiert nicht mehr.");
			// Newest first, skip offset, take limit, then back in date order (oldest first).
			List<JsonObject> all = newest(list(s, "comments"));
			List<JsonObject> pg = page(all, r.gi(4), r.gi(3));
			JsonArray out = new JsonArray();
			for (int i = pg.size() - 1; i >= 0; i--)
				out.add(comment(s, pg.get(i), r.me()));
			return o("data", out);
		});
		route("POST", so + "/comment/create", r -> {
			JsonObject s = so(r);
			String text = r.p("text", "").trim();
			if (s == null)
				return err("Dieser Eintrag existiert nicht mehr.");
			if (text.isEmpty())
				return err("Bitte gib einen Kommentar ein.");
			int cid = ApiServer.store.nextId();
			ar(s, "comments").add(o("id", cid, "user", r.me(), "text", html(text), "t", now(), "likes", new JsonArray()));
			notifyOwner(s, r.me(), false, text);
			return o("comment", cid);
		});
		route("GET", so + "/comment/(\\d+)/get", r -> {
			JsonObject s = so(r), c = s == null ? null : comment(s, r.gi(3));
			return c == null ? err("Kommentar nicht gefunden.") : o("data", comment(s, c, r.me()));
		});
		route("GET", so + "/comment/like/set/(\\d+)/([01])", r -> {
			JsonObject s = so(r), c = s == null ? null : comment(s, r.gi(3));
			if (c == null)
				return err("Kommentar nicht gefunden.");
			if (r.gi(4) == 1 && !has(ar(c, "likes"), r.me())) {
				add(ar(c, "likes"), r.me());
				ApiServer.store.notify(i(c, "user"), r.me(), "SOCIALOBJECT::COMMENT_LIKE", "Kommentar", "gefällt dein Kommentar.",
						"soType", str(s, "type"), "soId", str(s, "id"));
			} else if (r.gi(4) == 0)
				remove(ar(c, "likes"), r.me());
			return o("likeCount", ar(c, "likes").size());
		});
		route("GET", so + "/comment/(\\d+)/delete", r -> {
			JsonObject s = so(r), c = s == null ? null : comment(s, r.gi(3));
			if (c == null)
				return err("Kommentar nicht gefunden.");
			if (i(c, "user") != r.me() && i(s, "owner") != r.me())
				return err("Du darfst diesen Kommentar nicht löschen.");
			ar(s, "comments").remove(c);
			return msg("Kommentar gelöscht.");
		});
		route("GET", so + "/delete", r -> {
			JsonObject s = so(r);
			if (s == null)
				return err("Dieser Eintrag existiert nicht mehr.");
			if (!deletable(s, r.me()))
				return err("Du darfst diesen Eintrag nicht löschen.");
			ApiServer.store.sos.remove(str(s, "type") + "/" + str(s, "id"));
			if (str(s, "img") != null && str(s, "type").equals("Profile_Photos_Photo"))
				ApiServer.store.removeImage(str(s, "img"));
			return msg("Eintrag gelöscht.");
		});
	}

	private static JsonObject so(Req r) {
		return ApiServer.store.so(r.g(1), r.g(2));
	}

	/** A page of a feed: all items (community), one user's items (news) or mine and my friends' and stars' (yours). */
	static JsonObject feed(Req r, JsonObject of, boolean community, int page) {
		Store st = ApiServer.store;
		int me = r.me();
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject s : st.sos.values()) {
			int owner = i(s, "owner");
			if (b(s, "stream") && (of != null ? owner == id(of) : community || owner == me || st.isFriend(me, owner) || st.isFan(me, owner)))
				items.add(s);
		}
		newest(items);
		JsonArray out = new JsonArray();
		for (JsonObject s : page(items, page * PER_PAGE, PER_PAGE))
			out.add(item(s, me));
		return o("hasOptIn", st.optedIn(me), "socialstream", out, "page", page, "maxPage", lastPage(items.size(), PER_PAGE));
	}

	private static JsonObject item(JsonObject s, int me) {
		Store st = ApiServer.store;
		String type = str(s, "type");
		JsonObject actor = o("username", name(st.user(s.has("actor") ? i(s, "actor") : i(s, "owner"))));
		return o("streamId", "s" + type + "_" + str(s, "id"), "socialObjectId", str(s, "id"), "socialObjectType", type,
				"timestamp", String.valueOf(l(s, "t")), "actionLine", ACTION.containsKey(type) ? ACTION.get(type) : "",
				"soOwner", vcard(st.user(i(s, "owner")), me), "actor", actor, "commentCount", ar(s, "comments").size(),
				"likesCount", ar(s, "likes").size(), "liked", has(ar(s, "likes"), me), "isDeletable", deletable(s, me),
				"rawData", rawData(s));
	}

	/** The type-specific data that mapi.SocialObject.formatWithData reads. */
	static JsonObject rawData(JsonObject s) {
		Store st = ApiServer.store;
		JsonObject owner = st.user(i(s, "owner"));
		String id = str(s, "id");
		switch (str(s, "type")) {
		case "Microblog":
			return o("statusMsg", str(s, "text"));
		case "Profile_Blog_Entry":
			String text = plain(str(s, "text"));
			return o("blogTitle", str(s, "title"), "excerpt", o("text", text.length() > 200 ? text.substring(0, 200) + " …" : text, "image", null),
					"previewImage", null);
		case "Profile_Photos_Photo":
			return o("thumbnailUrl", img(str(s, "img")), "thumbnailLink", name(owner) + "/photos/" + num(s) + "/#comments_new");
		case "Profile_Change_Info":
			return o("fieldName", str(s, "field"), "values", s.get("values"));
		case "Profile_Change_Location":
			return o("data", o("city", str(owner, "city")));
		case "Profile_Change_Buddy":
		case "Profile_Change_Fan":
			return o("vCard", vcard(st.user(i(s, "buddy")), 0));
		case "Profile_Change_MaritalStatus":
			return o("statusText", o("feed", str(s, "text")));
		case "Magazine":
			return o("title", str(s, "title"), "text", str(s, "text"), "link", base + "/www/magazin/" + id, "thumbnailUrl", img(str(s, "img")));
		case "Forum_Post":
			return o("threadTitle", str(s, "thread"), "post", str(s, "post"), "threadLink", base + "/www/forum/" + id.replace("___", "/"));
		case "Event":
			return Nightlife.eventData(st.event(Integer.parseInt(id)));
		case "Eventpics":
			return Nightlife.picData(s);
		default:
			return new JsonObject();
		}
	}

	static boolean deletable(JsonObject s, int me) {
		String type = str(s, "type");
		if (type.equals("Profile") || type.equals("Event") || type.equals("Eventpics"))
			return false;
		return i(s, "owner") == me || i(s, "author") == me;
	}

	/** The author shown for a social object (a guestbook entry's writer, otherwise its owner). */
	static JsonObject author(JsonObject s) {
		return ApiServer.store.user(s.has("author") ? i(s, "author") : i(s, "owner"));
	}

	/** GET socialobject/<type>/<id>: what SOFragment and Report read. */
	static JsonObject data(JsonObject s, int me) {
		JsonObject a = author(s), vc = userJson(a, me);
		vc.addProperty("sex", i(a, "gender"));
		return o("ownerVcard", vc, "hasOptIn", ApiServer.store.optedIn(me), "commentsCount", ar(s, "comments").size(),
				"likesCount", ar(s, "likes").size(), "deletable", deletable(s, me), "alreadyAbused", has(ar(s, "reports"), me),
				"data", rawData(s));
	}

	/** The likes shape of mapi.SocialObjectLikesHolder and ProfilePager: own flag and one other liker. */
	static JsonObject likes(JsonObject s, int me) {
		JsonArray ids = ar(s, "likes");
		JsonElement likes = new JsonArray();
		if (ids.size() > 0) {
			JsonObject l = o("own", has(ids, me));
			for (JsonElement e : ids)
				if (e.getAsInt() != me) {
					JsonObject u = ApiServer.store.user(e.getAsInt());
					l.add("others", o("age", i(u, "age"), "sex", i(u, "gender"), "username", name(u)));
					break;
				}
			likes = l;
		}
		return o("data", o("type", str(s, "type"), "id", str(s, "id"), "likesCount", ids.size(), "likes", likes));
	}

	static JsonObject comment(JsonObject s, int cid) {
		for (JsonObject c : list(s, "comments"))
			if (i(c, "id") == cid)
				return c;
		return null;
	}

	private static JsonObject comment(JsonObject s, JsonObject c, int me) {
		JsonObject u = ApiServer.store.user(i(c, "user"));
		return o("id", String.valueOf(i(c, "id")), "text", str(c, "text"), "date", l(c, "t"),
				"canDelete", i(c, "user") == me || i(s, "owner") == me, "hasLiked", has(ar(c, "likes"), me),
				"likeCount", ar(c, "likes").size(), "user", o("username", name(u), "age", i(u, "age"), "sex", i(u, "gender"), "userpic", userpic(u)));
	}

	/** The notification the owner gets for a like or a comment, of the kinds helper.NotificationHandler knows. */
	private static void notifyOwner(JsonObject s, int from, boolean like, String text) {
		Store st = ApiServer.store;
		String type = str(s, "type"), n = num(s), id = str(s, "id");
		int owner = i(s, "owner");
		String title = like ? "Gefällt mir" : "Neuer Kommentar";
		if (type.equals("Microblog"))
			st.notify(owner, from, like ? "MICROBLOG::LIKE" : "MICROBLOG::COMMENT", title, text, "id", n);
		else if (type.equals("Profile_Blog_Entry"))
			st.notify(owner, from, like ? "PROFILE::BLOG::RATE" : "PROFILE::BLOG::COMMENT", title, text, "postId", n);
		else if (type.equals("Profile_Photos_Photo"))
			st.notify(owner, from, like ? "PROFILE::MEDIA::PHOTO_LIKE" : "PROFILE::MEDIA::COMMENT", title, text, like ? "contentId" : "imageId", n);
		else if (type.equals("Profile_Guestbook_Entry"))
			st.notify(owner, from, like ? "PROFILE::GB::LIKE" : "PROFILE::GB::COMMENT", title, text, "ownerId", String.valueOf(owner), "guestbookId", n);
		else if (type.equals("Profile"))
			st.notify(owner, from, "PROFILE::PROFILE_LIKE", title, "gefällt dein Profil.");
		else if (type.equals("Eventpics") && !like)
			st.notify(owner, from, "EVENTPICS::COMMENT", title, text, "galleryId", id.split("___")[0], "photoId", n);
		else if (type.startsWith("Profile_Change_") && !like)
			st.notify(owner, from, "PROFILE::CHANGE::COMMENT", title, text, "soType", type, "soId", id);
	}
}
