// Stand-in replacement of the app's API server, profiles: a user's profile and about page, like/fan/
// friend request/friendship/ban actions, blog, guestbook and the user lists (likers, event guests).
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;
import apistub.ApiServer.Resp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Profiles {
	static final int GB_PER_PAGE = 10;
	private static final String[] ABOUT_TEXT = { "children", "nationality", "education", "agitation", "job", "smoker" };
	private static final String[] ABOUT_LISTS = { "languages", "interests", "music", "movies", "tvseries", "books", "food", "sports", "holidays" };

	interface Action {
		Object run(Req r, Store st, int me, int other) throws Exception;
	}

	static void routes() {
		route("GET", "userlist/([^/]+)/([^/]+)/(\\d+)/(\\d+)", r -> userlist(r));
		route("GET", "([^/]+)/about", r -> onUser(r, (q, st, me, u) -> about(st.user(u))));
		route("POST", "([^/]+)/friendrequest/create", r -> onOther(r, (q, st, me, u) -> {
			if (st.isFriend(me, u) || st.request(me, u) != null || st.request(u, me) != null)
				return err("Es gibt schon eine Freundschaft oder Anfrage.");
			if (st.isBanned(u, me))
				return err("Das ist nicht möglich.");
			st.requests.add(o("from", me, "to", u, "reason", q.p("reason", ""), "t", now()));
			st.notify(u, me, "FRIENDS::REQUEST", "Freundschaftsanfrage", q.p("reason", ""));
			return msg("Deine Freundschaftsanfrage wurde verschickt.");
		}));
		route("GET", "([^/]+)/friendrequest/withdraw", r -> onOther(r, (q, st, me, u) ->
				st.requests.remove(st.request(me, u)) ? msg("Anfrage zurückgezogen.") : err("Es gibt keine Anfrage.")));
		route("GET", "([^/]+)/(?:friendrequest/accept|acceptRequest)", r -> onOther(r, (q, st, me, u) -> {
			if (!st.requests.remove(st.request(u, me)))
				return err("Es gibt keine Anfrage.");
			st.setFriends(me, u, true);
			st.notify(u, me, "FRIENDS::ACCEPT", "Freundschaft", "hat deine Freundschaftsanfrage angenommen.");
			return msg("Ihr seid jetzt Freunde.");
		}));
		route("GET", "([^/]+)/(?:friendrequest/reject|rejectRequest)", r -> onOther(r, (q, st, me, u) ->
				st.requests.remove(st.request(u, me)) ? msg("Anfrage abgelehnt.") : err("Es gibt keine Anfrage.")));
		route("GET", "([^/]+)/friend/delete", r -> onOther(r, (q, st, me, u) -> {
			st.setFriends(me, u, false);
			return msg("Die Freundschaft wurde beendet.");
		}));
		route("GET", "([^/]+)/fan/(add|remove)", r -> onOther(r, (q, st, me, u) -> {
			if (q.g(2).equals("remove"))
				return st.fans.remove(me + ">" + u) ? msg("Du bist kein Fan mehr.") : err("Du bist kein Fan.");
			if (st.isBanned(u, me))
				return err("Das ist nicht möglich.");
			if (st.fans.add(me + ">" + u))
				st.notify(u, me, "PROFILE::NEW_FAN", "Neuer Fan", "ist jetzt dein Fan.");
			return msg("Du bist jetzt Fan.");
		}));
		route("GET", "([^/]+)/ban/(set|remove)", r -> onOther(r, (q, st, me, u) -> {
			if (q.g(2).equals("remove"))
				return st.bans.remove(me + ">" + u) ? msg("Kontaktsperre aufgehoben.") : err("Es gibt keine Kontaktsperre.");
			st.bans.add(me + ">" + u);
			st.setFriends(me, u, false);
			st.requests.remove(st.request(me, u));
			st.requests.remove(st.request(u, me));
			return msg("Kontaktsperre gesetzt.");
		}));
		route("GET", "([^/]+)/blog/(\\d+)/(\\d+)", r -> onUser(r, (q, st, me, u) -> {
			List<JsonObject> blog = pinnedFirst(st.sosOf("Profile_Blog_Entry", u));
			JsonArray out = new JsonArray();
			for (JsonObject s : page(blog, q.gi(3), q.gi(2)))
				out.add(blogItem(s));
			return o("entries", out, "overallCount", blog.size());
		}));
		route("GET", "([^/]+)/blog/get/(\\d+)", r -> onUser(r, (q, st, me, u) -> {
			JsonObject s = st.so("Profile_Blog_Entry", u + "___" + q.g(2));
			return s == null ? err("Dieser Blogeintrag existiert nicht.") : blogItem(s);
		}));
		route("POST", "([^/]+)/blog/(create|update/(\\d+))", r -> onUser(r, (q, st, me, u) -> {
			if (u != me)
				return err("Das ist nicht dein Blog.");
			String title = q.p("title", "").trim(), text = q.p("text", "").trim();
			if (title.isEmpty() || text.isEmpty())
				return err("Bitte gib Titel und Text ein.");
			JsonObject s = q.g(3) == null ? st.addSo("Profile_Blog_Entry", me + "___" + st.nextId(), me, true, "text", html(text))
					: st.so("Profile_Blog_Entry", me + "___" + q.g(3));
			if (s == null)
				return err("Dieser Blogeintrag existiert nicht.");
			if (q.g(3) != null) {
				s.addProperty("text", text);
				s.addProperty("modified", now());
			}
			s.addProperty("title", title);
			s.addProperty("pinned", "1".equals(q.p("isPinned")));
			s.addProperty("shareExternal", "1".equals(q.p("shareExternal")));
			return blogItem(s);
		}));
		route("GET", "([^/]+)/blog/delete/(\\d+)", r -> onUser(r, (q, st, me, u) -> {
			if (u != me)
				return err("Das ist nicht dein Blog.");
			return st.sos.remove("Profile_Blog_Entry/" + me + "___" + q.g(2)) != null ? msg("Blogeintrag gelöscht.")
					: err("Dieser Blogeintrag existiert nicht.");
		}));
		route("GET", "([^/]+)/guestbook/(\\d+)", r -> onUser(r, (q, st, me, u) -> {
			List<JsonObject> entries = pinnedFirst(st.sosOf("Profile_Guestbook_Entry", u));
			JsonArray out = new JsonArray();
			for (JsonObject s : page(entries, q.gi(2) * GB_PER_PAGE, GB_PER_PAGE)) {
				if (u == me)
					s.addProperty("read", true);
				out.add(gbEntry(s, me));
			}
			return o("hasOptIn", st.optedIn(me), "entrys", out, "page", q.gi(2), "maxPage", lastPage(entries.size(), GB_PER_PAGE));
		}));
		route("GET", "([^/]+)/guestbook/show/(\\d+)", r -> onUser(r, (q, st, me, u) -> {
			JsonObject s = st.so("Profile_Guestbook_Entry", u + "___" + q.g(2));
			return s == null ? err("Dieser Eintrag existiert nicht.") : o("entry", o("text", str(s, "text"), "pinned", b(s, "pinned") ? 1 : 0));
		}));
		route("POST", "([^/]+)/guestbook/write", r -> onUser(r, (q, st, me, u) -> {
			String text = q.p("text", "").trim();
			if (text.isEmpty())
				return err("Bitte gib einen Text ein.");
			if (st.isBanned(u, me))
				return err("Das ist nicht möglich.");
			JsonObject s = st.addSo("Profile_Guestbook_Entry", u + "___" + st.nextId(), u, false, "author", me, "text", html(text),
					"pinned", false, "read", u == me);
			st.notify(u, me, "PROFILE::GB::ENTRY", "Gästebuch", text, "ownerId", String.valueOf(u), "guestbookId", num(s));
			return msg("Dein Eintrag wurde gespeichert.");
		}));
		// Last: any single path segment is a username (profile, also misc.Search's lookup).
		route("GET", "([^/]+)", r -> onUser(r, (q, st, me, u) -> profile(st, me, st.user(u))));
	}

	static Resp notFound() {
		return Resp.json(404, err("Diesen Benutzer gibt es nicht."));
	}

	/** Runs an action on the user named in the first path group; 404 when there is none. */
	private static Object onUser(Req r, Action a) throws Exception {
		JsonObject u = ApiServer.store.user(r.g(1));
		return u == null ? notFound() : a.run(r, ApiServer.store, r.me(), id(u));
	}

	private static Object onOther(Req r, Action a) throws Exception {
		JsonObject u = ApiServer.store.user(r.g(1));
		if (u != null && id(u) == r.me())
			return err("Das geht nicht mit dir selbst.");
		return onUser(r, a);
	}

	/** GET <user>: mapi.FriendSingle plus what ProfilePager reads. A visit is noticed unless the visitor sneaks. */
	private static JsonObject profile(Store st, int me, JsonObject u) {
		int uid = id(u);
		boolean self = uid == me, blocked = st.isBanned(uid, me);
		JsonObject viewer = st.user(me);
		if (!self && !b(viewer, "sneak")) {
			boolean seen = false;
			for (JsonObject n : st.notifications)
				seen |= i(n, "to") == uid && i(n, "from") == me && "PROFILE::VISIT".equals(str(n, "type")) && !b(n, "seen");
			if (!seen)
				st.notify(uid, me, "PROFILE::VISIT", "Profilbesuch", "hat dein Profil besucht.");
		}
		JsonObject vc = vcard(u, me);
		vc.addProperty("birthday", str(u, "birthday"));
		vc.addProperty("birthday_privacy", i(u, "birthdayPrivacy"));
		int status = status(u, me);
		JsonObject in = st.request(uid, me);
		return o("isMyProfile", self, "vcard", vc,
				"onlineTime", o("onlineminutes", (now() - l(u, "since")) / 60, "inactiveminutes", 0, "status", String.valueOf(status),
						"lastlogout", l(u, "lastlogout")),
				"pr_family", str(u, "family"),
				"pr_distance", self ? null : Math.round(km(u.get("lat").getAsDouble(), u.get("lon").getAsDouble(),
						viewer.get("lat").getAsDouble(), viewer.get("lon").getAsDouble())),
				"status_text", o("status", str(u, "statusText") == null ? "" : str(u, "statusText"), "time",
						u.has("statusTime") ? dt(l(u, "statusTime")) : ""),
				"hasOptIn", st.optedIn(me),
				"perms", o("PHOTOS", "1", "BLOG", "1", "GUESTBOOK", blocked ? "0" : "1", "BECOME_FAN", !self && !blocked,
						"FRIEND_REQUEST", !self && !blocked),
				"isStar", st.isFan(me, uid), "isFriend", st.isFriend(me, uid), "friendRequestPendingOut", st.request(me, uid) != null,
				"friendRequestPendingIn", in == null ? null : o("reason", str(in, "reason"), "date", dt(l(in, "t"))),
				"isBanned", st.isBanned(me, uid), "socialObject", o("type", "Profile", "id", String.valueOf(uid)));
	}

	private static JsonObject about(JsonObject u) {
		JsonObject a = u.has("about") ? u.getAsJsonObject("about") : new JsonObject();
		JsonObject out = o("family", str(u, "family") == null ? "" : str(u, "family"));
		for (String k : ABOUT_TEXT)
			out.addProperty(k, str(a, k) == null ? "" : str(a, k));
		for (String k : ABOUT_LISTS)
			out.add(k, a.has(k) ? a.get(k) : new JsonArray());
		return out;
	}

	/** Blog or guestbook entries (newest first), pinned ones first, as the app's lists keep them. */
	private static List<JsonObject> pinnedFirst(List<JsonObject> l) {
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Boolean.compare(b(b, "pinned"), b(a, "pinned"));
			}
		});
		return l;
	}

	private static JsonObject blogItem(JsonObject s) {
		return o("id", Integer.parseInt(num(s)), "userId", i(s, "owner"), "title", str(s, "title"), "text", str(s, "text"),
				"created", dt(l(s, "t")), "modified", dt(s.has("modified") ? l(s, "modified") : l(s, "t")), "isPinned", b(s, "pinned"),
				"likes", ar(s, "likes").size(), "comments", ar(s, "comments").size(),
				"socialObject", o("type", str(s, "type"), "id", str(s, "id")));
	}

	private static JsonObject gbEntry(JsonObject s, int me) {
		return o("id", Long.parseLong(num(s)), "pinned", b(s, "pinned") ? "1" : "0", "text", str(s, "text"), "date", dt(l(s, "t")),
				"replyid", "0", "comment", "", "comment_date", "", "vcard", vcard(Feed.author(s), me),
				"socialObject", o("type", str(s, "type"), "id", str(s, "id")));
	}

	/** userlist/<type>/<reference>/<offset>/<limit>: the likers of a social object, an event's guests or check-ins. */
	private static JsonObject userlist(Req r) {
		Store st = ApiServer.store;
		String type = r.g(1), ref = r.g(2);
		JsonArray ids = new JsonArray();
		if (type.equals("SocialObjectLikes") && ref.contains("|")) {
			JsonObject s = st.so(ref.substring(0, ref.indexOf('|')), ref.substring(ref.indexOf('|') + 1));
			if (s != null)
				ids = ar(s, "likes");
		} else if ((type.equals("Event") || type.equals("EventCheckins")) && ref.matches("\\d+") && st.event(Integer.parseInt(ref)) != null)
			ids = ar(st.event(Integer.parseInt(ref)), type.equals("Event") ? "attendees" : "checkins");
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonElement e : ids)
			users.add(userJson(st.user(e.getAsInt()), r.me()));
		int offset = r.gi(3), limit = r.gi(4);
		return o("items", arr(page(users, offset, limit)), "hasMore", offset + limit < users.size());
	}
}
