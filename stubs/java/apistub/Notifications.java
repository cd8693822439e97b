// Stand-in replacement of the app's API server, notifications: the list (read by helper.Gson), one
// notification (read by a plain Gson in helper.NotificationHandler), all seen, delete one or all.
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Notifications {

	static void routes() {
		route("GET", "notifications/list/(\\d+)/(\\d+)", r -> {
			List<JsonObject> mine = mine(r.me());
			int unseen = 0;
			for (JsonObject n : mine)
				if (!b(n, "seen"))
					unseen++;
			JsonArray items = new JsonArray();
			for (JsonObject n : page(mine, r.gi(2), r.gi(1)))
				items.add(item(n, r.me(), false));
			return o("countTotal", mine.size(), "countUnseen", unseen, "items", items);
		});
		// NotificationHandler asks "/notifications/get/<id>"; misc.About's unused loader asks "notifications/get<id>".
		route("GET", "notifications/get/?(\\d+)", r -> {
			for (JsonObject n : mine(r.me()))
				if (l(n, "id") == Long.parseLong(r.g(1)))
					return item(n, r.me(), true);
			return err("Diese Benachrichtigung gibt es nicht.");
		});
		route("GET", "notifications/setallseen", r -> {
			for (JsonObject n : mine(r.me()))
				n.addProperty("seen", true);
			return o("success", true);
		});
		route("GET", "notifications/deleteAll", r -> {
			ApiServer.store.notifications.removeAll(mine(r.me()));
			return msg("Alle Benachrichtigungen gelöscht.");
		});
		route("GET", "notifications/delete/(\\d+)", r -> {
			for (Iterator<JsonObject> it = ApiServer.store.notifications.iterator(); it.hasNext();) {
				JsonObject n = it.next();
				if (i(n, "to") == r.me() && l(n, "id") == Long.parseLong(r.g(1))) {
					it.remove();
					return msg("Benachrichtigung gelöscht.");
				}
			}
			return err("Diese Benachrichtigung gibt es nicht.");
		});
	}

	private static List<JsonObject> mine(int me) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject n : ApiServer.store.notifications)
			if (i(n, "to") == me)
				l.add(n);
		return newest(l);
	}

	/**
	 * mapi.NotificationItem. The list goes through helper.Gson (Unix seconds); a single one through a plain Gson, which
	 * reads ISO 8601 dates, so "iso" gives the date as "yyyy-MM-dd'T'HH:mm:ss'Z'".
	 */
	private static JsonObject item(JsonObject n, int me, boolean iso) {
		JsonObject from = userJson(ApiServer.store.user(i(n, "from")), me);
		Object date = iso ? fmtUtc(l(n, "t")) : (Object) l(n, "t");
		return o("id", l(n, "id"), "type", str(n, "type"), "title", str(n, "title"), "message", str(n, "message"), "date", date,
				"seen", b(n, "seen"), "from", from, "user", from, "data", n.get("data"));
	}

	private static String fmtUtc(long t) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date(t * 1000));
	}
}
