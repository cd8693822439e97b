// Stand-in replacement of the app's API server, account and start: login, Facebook connect, logout,
// infobox, online status, push, config (opt-in flags, seasonal promotion), rate-app, abuse reasons
// and reports, plus the mobile-site (/m/) and desktop (/www/) pages the app opens.
package apistub;

import static apistub.ApiServer.open;
import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;
import apistub.ApiServer.Resp;

import java.util.Iterator;

final class Account {

	static void routes() {
		// POST login (form from JQuery.http_login, raw body from HTTPHelper.SendPostLogin)
		open("ANY", "login", r -> login(r));
		// No Facebook here: every connect fails (no session_id).
		open("ANY", "facebook/connect", r -> o("loggedIn", false, "error", true, "errorMsg", "Facebook-Anmeldung ist hier nicht verfügbar."));
		open("GET", "logout", r -> {
			if (r.user == null)
				return new JsonArray();
			ApiServer.store.sessions.remove(r.sid);
			if (!ApiServer.store.sessions.containsValue(r.me())) {
				r.user.addProperty("status", 0);
				r.user.addProperty("lastlogout", now());
			}
			return msg("Du hast dich erfolgreich abgemeldet.");
		});
		route("GET", "infobox", r -> infobox(r.me()));
		route("GET", "status/get", r -> status(r.user));
		route("GET", "status/set/([0-9])", r -> {
			r.user.addProperty("status", r.gi(1));
			r.user.addProperty("since", now());
			return status(r.user);
		});
		route("GET", "status/sneak/([01])", r -> {
			r.user.addProperty("sneak", r.gi(1) == 1);
			return status(r.user);
		});
		route("ANY", "push/register/([^/]+)", r -> {
			unregister(r.g(1));
			ApiServer.store.devices.add(o("device", r.g(1), "user", r.me(), "regId", r.p("regId", r.p("registrationId"))));
			return o("success", true);
		});
		route("GET", "push/unregister/([^/]+)", r -> o("success", unregister(r.g(1))));
		open("GET", "config/optin", r -> ApiServer.store.optin);
		// Called by MainNavigation without any session parameters. Served as a config file is, one
		// key a line.
		open("GET", "config/seasonal/promotion", r -> new Resp(200, "application/json; charset=utf-8",
				new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(ApiServer.store.promotion).getBytes(ApiServer.UTF8)));
		route("POST", "rateapp", r -> {
			ApiServer.store.rates.add(o("user", r.me(), "referer", r.pi("referer", 0), "rating", r.pi("rating", 0), "note", r.p("note", ""), "t", now()));
			return o("success", true);
		});
		route("GET", "abuse/reasons", r -> {
			JsonObject out = new JsonObject();
			for (JsonElement e : ApiServer.store.abuseReasons)
				out.add(str(e.getAsJsonObject(), "id"), e);
			return out;
		});
		route("POST", "socialobject/([^/]+)/([^/]+)/report", r -> {
			Store st = ApiServer.store;
			st.reports.add(o("user", r.me(), "type", r.g(1), "id", r.g(2), "reason", r.p("reason", ""), "note", r.p("note", ""), "t", now()));
			JsonObject so = st.so(r.g(1), r.g(2));
			if (so != null)
				add(ar(so, "reports"), r.me());
			return msg("Danke, deine Meldung ist eingegangen.");
		});
	}

	private static Object login(Req r) {
		Store st = ApiServer.store;
		JsonObject u = st.user(r.p("caldero_username"));
		if (u == null || !str(u, "password").equals(r.p("caldero_password")))
			// No session_id; the text is one of helper.Utils.needNewLogin's markers for a failed login.
			return o("loggedIn", false, "textMsg", "Falscher Benutzername oder Kennwort");
		String sid = newSessionId();
		st.sessions.put(sid, id(u));
		if (i(u, "status") == 0) {
			u.addProperty("status", 1);
			u.addProperty("since", now());
		}
		return o("loggedIn", true, "session_id", sid, "context", userJson(u, id(u)));
	}

	private static boolean unregister(String device) {
		for (Iterator<JsonObject> it = ApiServer.store.devices.iterator(); it.hasNext();)
			if (str(it.next(), "device").equals(device)) {
				it.remove();
				return true;
			}
		return false;
	}

	static JsonObject status(JsonObject u) {
		JsonArray st = new JsonArray();
		st.add(i(u, "status"));
		return o("status", st, "sneakMode", b(u, "sneak") ? 1 : 0);
	}

	/** The drawer counters of one user, counted from the data. */
	static JsonObject infobox(int me) {
		Store st = ApiServer.store;
		int msgRecv = 0, msgSpam = 0, mailRecv = 0, mailSpam = 0, gb = 0, blog = 0, unseen = 0;
		for (JsonObject m : st.messages)
			if (i(m, "to") == me && !b(m, "read") && !has(ar(m, "hidden"), me)) {
				if (st.isBanned(me, i(m, "from")))
					msgSpam++;
				else
					msgRecv++;
			}
		for (JsonObject m : st.mails)
			if (i(m, "owner") == me && !b(m, "read")) {
				if ("0".equals(str(m, "folder")))
					mailRecv++;
				else if ("2".equals(str(m, "folder")))
					mailSpam++;
			}
		for (JsonObject so : st.sosOf("Profile_Guestbook_Entry", me))
			if (!b(so, "read") && i(so, "author") != me)
				gb++;
		for (JsonObject n : st.notifications)
			if (i(n, "to") == me && !b(n, "seen")) {
				unseen++;
				if (str(n, "type").startsWith("PROFILE::BLOG::"))
					blog++;
			}
		int buddies = 0;
		for (JsonObject q : st.requests)
			if (i(q, "to") == me)
				buddies++;
		return o("infobox", o("messages_recv", msgRecv, "messages_spam", msgSpam, "mails_recv", mailRecv, "mails_spam", mailSpam,
				"buddies", buddies, "gb", gb, "blog", blog), "ticker_unseen", unseen);
	}

	// ---- pages

	/** Mobile-site pages under /m/ (path without the /m prefix). */
	static Resp touchPage(Req r, String path) {
		Store st = ApiServer.store;
		path = path.replaceAll("/+$", "");
		if (path.equals("/apps/redirectwithsession")) {
			// WebProxy sends sessionId, auth (= session_id + apikey, unhashed) and the page to open.
			String sid = r.p("sessionId", ""), target = r.p("redirect", "/");
			Resp resp = new Resp(302, "text/html; charset=utf-8", new byte[0]);
			if (st.sessions.containsKey(sid) && (sid + st.apikey).equals(r.p("auth")))
				resp.headers.put("Set-Cookie", "sid=" + sid + "; Path=/");
			resp.headers.put("Location", target.startsWith("http") ? target : "/m" + (target.startsWith("/") ? "" : "/") + target);
			return resp;
		}
		String cookie = r.ex.getRequestHeaders().getFirst("Cookie");
		Integer uid = cookie != null && cookie.matches(".*\\bsid=[^;]+.*") ? st.sessions.get(cookie.replaceAll(".*\\bsid=([^;]+).*", "$1")) : null;
		if (path.equals("/optin")) {
			if (uid == null)
				return Resp.html(200, "Zustimmung", "<p>Bitte melde dich zuerst in der App an.</p>");
			if (r.method.equals("POST")) {
				st.user(uid).addProperty("optedIn", true);
				// WebActivity closes itself when the page holds this marker.
				return Resp.html(200, "Zustimmung", "<p>Danke, deine Zustimmung ist gespeichert.</p><div data-role=\"closeApp\"></div>");
			}
			return Resp.html(200, "Zustimmung", "<p>Um Beiträge zu schreiben, stimme bitte den Nutzungsbedingungen zu.</p>"
					+ "<form method=\"post\" action=\"/m/optin\"><button type=\"submit\">Zustimmen</button></form>");
		}
		String[][] pages = { { "/registration", "Registrierung", "Hier kannst du dich bei Caldero registrieren." },
				{ "/settings/password", "Passwort ändern", "Hier änderst du dein Passwort." },
				{ "/settings/email", "E-Mail-Adresse", "Hier änderst du deine E-Mail-Adresse." },
				{ "/settings/location", "Wohnort", "Hier änderst du deinen Wohnort." },
				{ "/settings/privacy", "Privatsphäre", "Hier legst du fest, wer was von dir sehen darf." },
				{ "/about/imprint", "Impressum", "Caldero, ein soziales Netzwerk." },
				{ "/about/privacy", "Datenschutz", "So gehen wir mit deinen Daten um." },
				{ "/about/tos", "Nutzungsbedingungen", "Die Regeln für alle Mitglieder." },
				{ "/" + str(st.promotion, "url"), str(st.promotion, "linkText"), "Unser Special für dich." } };
		for (String[] p : pages)
			if (path.equals(p[0]))
				return Resp.html(200, p[1], "<p>" + p[2] + "</p>");
		if (path.matches("/[^/]+/about/edit")) {
			JsonObject u = st.user(path.split("/")[1]);
			if (u != null)
				return Resp.html(200, "Über mich", "<p>Hier bearbeitest du die Angaben über dich, " + html(name(u)) + ".</p>");
		}
		return Resp.html(404, "Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>");
	}

	/** Desktop pages under /www/ (share and browser links): a title and a line of text. */
	static Resp desktopPage(String path) {
		return Resp.html(200, "Caldero", "<p>" + html(path) + "</p>");
	}
}
