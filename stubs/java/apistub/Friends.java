// Stand-in replacement of the app's API server, friends and search: the friends list, incoming friend
// requests, the member search with its filters and the query search (users, or events and galleries).
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;

final class Friends {

	static void routes() {
		route("GET", "friends", r -> {
			Store st = ApiServer.store;
			JsonObject sel = new JsonObject();
			for (JsonObject u : st.users.values())
				if (st.isFriend(r.me(), id(u)))
					sel.add(String.valueOf(id(u)), vcard(u, r.me()));
			return o("totalSize", sel.size(), "buddiesSel", sel);
		});
		route("GET", "friends/requests", r -> {
			Store st = ApiServer.store;
			JsonObject reqs = new JsonObject();
			for (JsonObject q : st.requests)
				if (i(q, "to") == r.me())
					reqs.add(String.valueOf(i(q, "from")), o("userid", i(q, "from"), "date", dt(l(q, "t")), "reason", str(q, "reason"),
							"vcard", vcard(st.user(i(q, "from")), r.me())));
			return o("requests", reqs.size() > 0 ? reqs : new JsonArray());
		});
		route("GET", "search/members", r -> members(r));
		route("GET", "search", r -> {
			String query = r.p("query", "").trim().toLowerCase();
			int offset = r.pi("offset", 0), limit = r.pi("limit", 30);
			if (r.p("sources", "").contains("Event"))
				return Nightlife.search(query, offset, limit);
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject u : ApiServer.store.users.values())
				if (!query.isEmpty() && name(u).toLowerCase().contains(query))
					found.add(o("type", "User", "data", member(u, r.me())));
			return o("result", arr(page(found, offset, limit)), "hasMore", offset + limit < found.size() ? 1 : 0, "nextOffset", offset + limit);
		});
	}

	/** search/members with SearchFilter's parameters: age_from, age_to, gender (1 female, 2 male), distance (km), haspic, single, online. */
	private static JsonObject members(Req r) {
		Store st = ApiServer.store;
		JsonObject me = r.user;
		int ageFrom = r.pi("age_from", 0), ageTo = r.pi("age_to", 999), gender = r.pi("gender", 0), distance = r.pi("distance", 0);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject u : st.users.values()) {
			if (u == me || i(u, "age") < ageFrom || i(u, "age") > ageTo || gender != 0 && i(u, "gender") != gender)
				continue;
			if (distance > 0 && km(me.get("lat").getAsDouble(), me.get("lon").getAsDouble(), u.get("lat").getAsDouble(),
					u.get("lon").getAsDouble()) > distance)
				continue;
			if ("1".equals(r.p("haspic")) && str(u, "img") == null || "1".equals(r.p("single")) && !b(u, "single")
					|| "1".equals(r.p("online")) && status(u, r.me()) == 0)
				continue;
			found.add(member(u, r.me()));
		}
		int offset = r.pi("offset", 0), limit = r.pi("limit", 20);
		return o("users", arr(page(found, offset, limit)), "hasMore", offset + limit < found.size(), "limit", limit, "offset", offset);
	}

	private static JsonObject member(JsonObject u, int me) {
		Store st = ApiServer.store;
		JsonObject m = userJson(u, me);
		m.add("relationState", o("like", has(ar(st.so("Profile", String.valueOf(id(u))), "likes"), me), "dislike", false,
				"blocked", st.isBanned(me, id(u))));
		return m;
	}
}
