// Stand-in replacement of the app's API server, messages and mail: conversations (send, reply, show,
// older history, delete, forward as ticket, folder list) and e-mail folders (list, show, send, delete,
// forward as ticket).
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
	static final int PER_PAGE = 10;
	private static final String[][] MAIL_FOLDERS = { { "0", "Posteingang" }, { "1", "Gesendet" }, { "2", "Spam" } };

	static void routes() {
		route("POST", "message/send", r -> send(r, r.p("receiver"), null));
		route("POST", "message/sendReply", r -> send(r, r.p("receiver"), r.p("channel")));
		route("GET", "message/show/([^/]+)/(\\d+)/([^/]+)/([^/]+)", r -> {
			JsonObject partner = ApiServer.store.user(r.g(3));
			List<JsonObject> conv = partner == null ? new ArrayList<JsonObject>() : conversation(r.me(), id(partner), r.g(4));
			if (conv.isEmpty())
				return err("Diese Unterhaltung gibt es nicht.");
			boolean incoming = false;
			for (JsonObject m : conv)
				if (i(m, "to") == r.me()) {
					m.addProperty("read", true);
					incoming = true;
				}
			return o("hasOptIn", ApiServer.store.optedIn(r.me()), "userid", r.me(), "canForwardAsTicket", incoming,
					"msgid", String.valueOf(id(partner)), "channel", r.g(4), "vcard", vcard(partner, r.me()),
					"history", history(page(conv, r.gi(2), PER_PAGE)));
		});
		route("GET", "message/history/([^/]+)/([^/]+)/(\\d+)/(\\d+)", r -> {
			JsonObject partner = ApiServer.store.user(r.g(1));
			List<JsonObject> conv = partner == null ? new ArrayList<JsonObject>() : conversation(r.me(), id(partner), r.g(2));
			return o("history", history(page(conv, r.gi(4), r.gi(3))));
		});
		route("GET", "message/forward_as_ticket/([^/]+)/([^/]+)/([^/]+)", r -> {
			if (!hide(r, r.g(2), r.g(3)))
				return err("Diese Unterhaltung gibt es nicht.");
			ApiServer.store.tickets.add(o("user", r.me(), "kind", "message", "partner", r.g(2), "channel", r.g(3), "t", now()));
			return msg("Die Unterhaltung wurde als Ticket weitergeleitet.");
		});
		// Delete URL that navigation.Messagelist hands to Conversation as its "deleteurl" extra.
		route("GET", "message/delete/([^/]+)/([^/]+)/([^/]+)", r -> hide(r, r.g(2), r.g(3)) ? msg("Unterhaltung gelöscht.")
				: err("Diese Unterhaltung gibt es nicht."));
		// Conversation list of a folder for navigation.Messagelist; pages as Maillist does.
		route("GET", "message/(recv|sent|parked|spam)(?:/(\\d+))?", r -> folder(r, r.g(1), r.g(2) == null ? 0 : r.gi(2)));

		route("GET", "email/(\\d+)(?:/(\\d+))?", r -> mailFolder(r, r.g(1), r.g(2) == null ? 0 : r.gi(2)));
		route("GET", "email/show/([^/]+)/(\\d+)", r -> {
			JsonObject m = mail(r, r.gi(2));
			if (m == null)
				return err("Diese E-Mail gibt es nicht.");
			m.addProperty("read", true);
			return o("hasOptIn", ApiServer.store.optedIn(r.me()), "mailId", i(m, "id"), "mail", mailDetail(m, r.me()));
		});
		route("GET", "email/delete/([^/]+)/(\\d+)", r -> {
			JsonObject m = mail(r, r.gi(2));
			if (m == null)
				return err("Diese E-Mail gibt es nicht.");
			ApiServer.store.mails.remove(m);
			return msg("E-Mail gelöscht.");
		});
		route("GET", "email/forward_as_ticket/([^/]+)/(\\d+)", r -> {
			JsonObject m = mail(r, r.gi(2));
			if (m == null)
				return err("Diese E-Mail gibt es nicht.");
			ApiServer.store.mails.remove(m);
			ApiServer.store.tickets.add(o("user", r.me(), "kind", "mail", "subject", str(m, "subject"), "text", str(m, "text"), "t", now()));
			return msg("Die E-Mail wurde als Ticket weitergeleitet.");
		});
		route("POST", "email/send", r -> {
			Store st = ApiServer.store;
			List<Integer> to = new ArrayList<Integer>();
			for (String name : r.p("receiver", "").split("[,;]")) {
				JsonObject u = st.user(name);
				if (u == null)
					return err("Empfänger nicht gefunden: " + name.trim());
				to.add(id(u));
			}
			String content = r.p("content", "").trim();
			if (content.isEmpty())
				return err("Bitte gib einen Text ein.");
			String subject = r.p("subject", "").trim();
			subject = subject.isEmpty() ? "(kein Betreff)" : subject;
			for (JsonObject m : deliverMail(st, r.me(), null, to, subject, content, now(), false, false))
				st.notify(i(m, "owner"), r.me(), "MAIL::NEW", "Neue E-Mail", subject, "mailId", String.valueOf(i(m, "id")),
						"folderId", str(m, "folder"), "subject", subject);
			JsonObject orig = r.p("replyMsg") == null ? null : mail(r, r.pi("replyMsg", 0));
			if (orig != null)
				orig.addProperty("answered", true);
			return msg("E-Mail gesendet.");
		});
	}

	// ---- messages

	/** Sends a message; without a channel the latest conversation with the receiver goes on (or a new one starts). */
	private static Object send(Req r, String receiver, String channel) {
		Store st = ApiServer.store;
		JsonObject to = st.user(receiver);
		String text = r.p("msgText", "").trim();
		if (to == null || id(to) == r.me())
			return err("Empfänger nicht gefunden.");
		if (text.isEmpty())
			return err("Bitte gib eine Nachricht ein.");
		if (channel == null) {
			for (JsonObject m : newest(new ArrayList<JsonObject>(st.messages)))
				if (partner(m, r.me()) == id(to)) {
					channel = str(m, "channel");
					break;
				}
			if (channel == null)
				channel = String.valueOf(st.nextId());
		}
		st.messages.add(o("id", st.nextId(), "from", r.me(), "to", id(to), "channel", channel, "text", html(text), "t", now(),
				"read", false, "hidden", new JsonArray()));
		st.notify(id(to), r.me(), "MESSAGE::NEW", "Neue Nachricht", text, "channel", channel, "messageText", text);
		return o("textMsg", "Nachricht gesendet.", "msgid", String.valueOf(id(to)), "channel", channel);
	}

	/** The other user of a message for "me", or 0 when "me" is not part of it. */
	private static int partner(JsonObject m, int me) {
		return i(m, "from") == me ? i(m, "to") : i(m, "to") == me ? i(m, "from") : 0;
	}

	/** The messages between me and a partner on a channel that I have not deleted, newest first. */
	private static List<JsonObject> conversation(int me, int partner, String channel) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject m : ApiServer.store.messages)
			if (partner(m, me) == partner && channel.equals(str(m, "channel")) && !has(ar(m, "hidden"), me))
				l.add(m);
		return newest(l);
	}

	private static JsonArray history(List<JsonObject> msgs) {
		JsonArray a = new JsonArray();
		for (JsonObject m : msgs)
			a.add(o("date", l(m, "t"), "sender", i(m, "from"), "text", str(m, "text")));
		return a;
	}

	private static boolean hide(Req r, String partner, String channel) {
		JsonObject p = ApiServer.store.user(partner);
		List<JsonObject> conv = p == null ? new ArrayList<JsonObject>() : conversation(r.me(), id(p), channel);
		for (JsonObject m : conv)
			add(ar(m, "hidden"), r.me());
		return !conv.isEmpty();
	}

	/** Conversations of a folder: recv (received, sender not banned), sent, spam (received from a banned user), parked. */
	private static JsonObject folder(Req r, String folder, int page) {
		Store st = ApiServer.store;
		int me = r.me();
		Map<String, List<JsonObject>> convs = new LinkedHashMap<String, List<JsonObject>>();
		for (JsonObject m : newest(new ArrayList<JsonObject>(st.messages))) {
			int p = partner(m, me);
			if (p == 0 || has(ar(m, "hidden"), me))
				continue;
			String k = p + "_" + str(m, "channel");
			if (!convs.containsKey(k))
				convs.put(k, new ArrayList<JsonObject>());
			convs.get(k).add(m);
		}
		Map<String, List<JsonObject>> inFolder = new LinkedHashMap<String, List<JsonObject>>();
		int[] counter = new int[4];
		for (Map.Entry<String, List<JsonObject>> c : convs.entrySet()) {
			boolean in = false, out = false;
			int p = 0;
			for (JsonObject m : c.getValue()) {
				p = partner(m, me);
				in |= i(m, "to") == me;
				out |= i(m, "from") == me;
			}
			String f = in && st.isBanned(me, p) ? "spam" : in ? "recv" : null;
			if (f != null)
				counter[f.equals("spam") ? 3 : 0]++;
			if (out)
				counter[1]++;
			if (folder.equals(f) || folder.equals("sent") && out)
				inFolder.put(c.getKey(), c.getValue());
		}
		JsonArray items = new JsonArray();
		for (List<JsonObject> c : page(new ArrayList<List<JsonObject>>(inFolder.values()), page * PER_PAGE, PER_PAGE)) {
			JsonObject last = c.get(0);
			int unread = 0;
			for (JsonObject m : c)
				if (i(m, "to") == me && !b(m, "read"))
					unread++;
			items.add(o("msgid", String.valueOf(partner(last, me)), "channel", str(last, "channel"), "folder", folder, "unread", unread,
					"vcard", vcard(st.user(partner(last, me)), me), "history", history(c.subList(0, 1))));
		}
		return o("hasOptIn", st.optedIn(me), "counter", o("recv", counter[0], "sent", counter[1], "parked", counter[2], "spam", counter[3]),
				"messages", items, "page", page, "maxPage", lastPage(inFolder.size(), PER_PAGE));
	}

	// ---- mail

	/**
	 * Puts a mail into each receiver's inbox (spam when the receiver banned the sender) and, from a user, into the sender's
	 * sent folder; returns the receivers' copies.
	 */
	static List<JsonObject> deliverMail(Store st, int from, String fromName, List<Integer> to, String subject, String text, long t,
			boolean read, boolean answered) {
		List<JsonObject> copies = new ArrayList<JsonObject>();
		for (int rcpt : to)
			copies.add(mailRecord(st, rcpt, st.isBanned(rcpt, from) ? "2" : "0", from, fromName, to, subject, text, t, read, answered));
		if (st.users.containsKey(from))
			mailRecord(st, from, "1", from, null, to, subject, text, t, true, false);
		return copies;
	}

	private static JsonObject mailRecord(Store st, int owner, String folder, int from, String fromName, List<Integer> to, String subject,
			String text, long t, boolean read, boolean answered) {
		JsonObject m = o("id", st.nextId(), "owner", owner, "folder", folder, "from", from, "fromName", fromName, "to", arr(to),
				"subject", subject, "text", text, "t", t, "read", read, "answered", answered, "forwarded", false);
		st.mails.add(m);
		return m;
	}

	private static JsonObject mail(Req r, int id) {
		for (JsonObject m : ApiServer.store.mails)
			if (i(m, "id") == id && i(m, "owner") == r.me())
				return m;
		return null;
	}

	private static JsonObject mailFolder(Req r, String folder, int page) {
		Store st = ApiServer.store;
		JsonArray folders = new JsonArray();
		for (String[] f : MAIL_FOLDERS) {
			int total = 0, unseen = 0;
			for (JsonObject m : st.mails)
				if (i(m, "owner") == r.me() && f[0].equals(str(m, "folder"))) {
					total++;
					if (!b(m, "read"))
						unseen++;
				}
			// The app cuts the last 12 characters ("&nbsp;&nbsp;") off status.
			folders.add(o("name", f[0], "beautyname", f[1], "status", unseen + "/" + total + "&nbsp;&nbsp;", "total", total, "unseen", unseen));
		}
		List<JsonObject> in = new ArrayList<JsonObject>();
		for (JsonObject m : st.mails)
			if (i(m, "owner") == r.me() && folder.equals(str(m, "folder")))
				in.add(m);
		newest(in);
		JsonArray items = new JsonArray();
		for (JsonObject m : page(in, page * PER_PAGE, PER_PAGE)) {
			// In the sent folder the row names the (first) receiver.
			JsonObject other = st.user(folder.equals("1") ? ar(m, "to").get(0).getAsInt() : i(m, "from"));
			items.add(o("mail_id", i(m, "id"), "time", l(m, "t"), "is_read", b(m, "read") ? 1 : 0, "is_answered", b(m, "answered") ? 1 : 0,
					"is_forwarded", b(m, "forwarded") ? 1 : 0, "subject", str(m, "subject"),
					"from_username", other != null ? name(other) : str(m, "fromName"), "is_user", other != null,
					"vcard", other != null ? vcard(other, r.me()) : "null"));
		}
		return o("hasOptIn", st.optedIn(r.me()), "folders", folders, "messages", items, "page", page, "maxPage", lastPage(in.size(), PER_PAGE));
	}

	private static JsonObject mailDetail(JsonObject m, int me) {
		Store st = ApiServer.store;
		JsonObject from = st.user(i(m, "from"));
		StringBuilder toRaw = new StringBuilder(), toHtml = new StringBuilder();
		for (int uid : ids(ar(m, "to"))) {
			JsonObject u = st.user(uid);
			toRaw.append(toRaw.length() > 0 ? ";" : "").append(name(u));
			toHtml.append(toHtml.length() > 0 ? ", " : "").append("<a href=\"/").append(name(u)).append("\">").append(name(u)).append("</a>");
		}
		return o("subject", str(m, "subject"), "is_user", from != null, "can_forward_as_ticket", from != null && i(m, "owner") != i(m, "from"),
				"vcard", from != null ? vcard(from, me) : "null", "mail_text", str(m, "text"),
				"from_raw", from != null ? name(from) : str(m, "fromName"), "to_raw", toRaw.toString(), "to", toHtml.toString(),
				"date_mail", fmt("dd.MM.yyyy HH:mm", l(m, "t")), "from_userid", String.valueOf(i(m, "from")), "internal_mail", from == null,
				"mail_typ", from != null ? "0" : "1");
	}
}
