// Stand-in replacement of the app's API server: seed loading, the in-memory data and the helpers
// that every area shares (JSON building, dates, users, social objects, notifications, pictures).
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Builds the whole in-memory state from a seed JSON file and then serves it to the other areas
 * through small lookup and JSON-building helpers. load() first turns every seed "at" day offset
 * into Unix seconds under "t", so all later sorting and date formatting rely on "t". It then fills
 * users, relations, social objects and requests, passes events and galleries to Nightlife and
 * mails to Messages, and stamps messages and notifications with ids. Those ids and uploaded
 * picture keys all draw on the one counter behind nextId(). genImage() only records a colour and
 * size, and the PNG is drawn and cached the first time image() asks for that key.
 */
final class Store {
	/** "http://host:port" of the current request; picture URLs are built from it. */
	static String base = "http://localhost:" + ApiServer.DEFAULT_PORT;
	static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
	static final String NOPIC = "nopic.png";

	String apikey;
	JsonObject optin, promotion;
	JsonArray abuseReasons;
	final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** "a:b" (a < b) for friends, "from>to" for fans and bans (from banned to). */
	final Set<String> friends = new HashSet<String>(), fans = new HashSet<String>(), bans = new HashSet<String>();
	final List<JsonObject> requests = new ArrayList<JsonObject>(), mails = new ArrayList<JsonObject>(),
			messages = new ArrayList<JsonObject>(), notifications = new ArrayList<JsonObject>(),
			events = new ArrayList<JsonObject>(), galleries = new ArrayList<JsonObject>(),
			albums = new ArrayList<JsonObject>(), reports = new ArrayList<JsonObject>(),
			rates = new ArrayList<JsonObject>(), tickets = new ArrayList<JsonObject>(),
			devices = new ArrayList<JsonObject>();
	/** Social objects keyed "type/id": feed items, blog and guestbook entries, photos, events, profiles. */
	final Map<String, JsonObject> sos = new LinkedHashMap<String, JsonObject>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, Object[]> drafts = new HashMap<String, Object[]>();
	private int seq = 10000;

	static Store load() throws IOException {
		Store s = new Store();
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile().toPath()), ApiServer.UTF8))
				.getAsJsonObject();
		relativeTimes(seed, now());
		s.apikey = str(seed, "apikey");
		s.optin = seed.getAsJsonObject("optin");
		s.promotion = seed.getAsJsonObject("promotion");
		s.abuseReasons = seed.getAsJsonArray("abuseReasons");
		s.genImage(NOPIC, "#b0b0b0", 100, 100);
		for (JsonObject u : list(seed, "users")) {
			s.users.put(id(u), u);
			if (str(u, "picture") != null)
				u.addProperty("img", s.genImage("u" + id(u) + ".png", str(u, "picture"), 400, 400));
			Calendar c = Calendar.getInstance(BERLIN);
			c.add(Calendar.YEAR, -i(u, "age"));
			c.add(Calendar.DAY_OF_YEAR, -(20 + id(u) * 37 % 300));
			u.addProperty("birthday", fmt("yyyy-MM-dd", c.getTimeInMillis() / 1000));
			u.addProperty("since", now() - 600);
			if (!u.has("lastlogout"))
				u.addProperty("lastlogout", now() - 3600 * (2 + id(u)));
			s.addSo("Profile", String.valueOf(id(u)), id(u), false);
		}
		for (JsonObject p : list(seed, "friends"))
			s.setFriends(i(p, "a"), i(p, "b"), true);
		for (JsonObject p : list(seed, "fans"))
			s.fans.add(i(p, "from") + ">" + i(p, "to"));
		for (JsonObject p : list(seed, "bans"))
			s.bans.add(i(p, "from") + ">" + i(p, "to"));
		s.requests.addAll(list(seed, "requests"));
		s.albums.addAll(list(seed, "albums"));
		for (JsonObject so : list(seed, "socialObjects")) {
			String type = str(so, "type");
			if (!so.has("stream"))
				so.addProperty("stream", !type.equals("Profile_Guestbook_Entry"));
			if (str(so, "color") != null) {
				so.addProperty("img", s.genImage("p" + num(so) + ".png", str(so, "color"), 640, 480));
				so.addProperty("w", 640);
				so.addProperty("h", 480);
			}
			s.sos.put(type + "/" + str(so, "id"), so);
		}
		for (JsonObject e : list(seed, "events"))
			Nightlife.loadEvent(s, e);
		for (JsonObject g : list(seed, "galleries"))
			Nightlife.loadGallery(s, g);
		for (JsonObject m : list(seed, "mails"))
			Messages.deliverMail(s, m.has("from") ? i(m, "from") : 0, str(m, "fromName"), ids(m.getAsJsonArray("to")),
					str(m, "subject"), str(m, "text"), l(m, "t"), b(m, "read"), b(m, "answered"));
		for (JsonObject m : list(seed, "messages")) {
			m.addProperty("id", s.nextId());
			m.add("hidden", new JsonArray());
			s.messages.add(m);
		}
		for (JsonObject n : list(seed, "notifications")) {
			n.addProperty("id", s.nextId());
			s.notifications.add(n);
		}
		return s;
	}

	/** The seed file: system property apistub.seed, else stubs/data/api-seed.json here or in a parent folder. */
	private static File seedFile() {
		String prop = System.getProperty("apistub.seed");
		if (prop != null)
			return new File(prop);
		File dir = new File("").getAbsoluteFile();
		for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/data/api-seed.json");
			if (f.exists())
				return f;
		}
		return new File("stubs/data/api-seed.json");
	}

	/** Seed dates are day offsets from now under the key "at"; they become Unix seconds under "t". */
	private static void relativeTimes(JsonElement e, long now) {
		if (e.isJsonArray())
			for (JsonElement c : e.getAsJsonArray())
				relativeTimes(c, now);
		else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("at"))
				o.addProperty("t", now + Math.round(o.get("at").getAsDouble() * 86400));
			for (Map.Entry<String, JsonElement> c : o.entrySet())
				relativeTimes(c.getValue(), now);
		}
	}

	int nextId() {
		return ++seq;
	}

	// ---- JSON helpers

	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		return new JsonPrimitive(v.toString());
	}

	static JsonArray arr(Iterable<?> items) {
		JsonArray a = new JsonArray();
		for (Object v : items)
			a.add(el(v));
		return a;
	}

	static JsonObject err(String msg) {
		return o("error", true, "errorMsg", msg);
	}

	static JsonObject msg(String text) {
		return o("textMsg", text);
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int i(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static long l(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static boolean b(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	static JsonArray ar(JsonObject o, String k) {
		if (!o.has(k) || !o.get(k).isJsonArray())
			o.add(k, new JsonArray());
		return o.getAsJsonArray(k);
	}

	static List<JsonObject> list(JsonObject o, String k) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (o.has(k))
			for (JsonElement e : o.getAsJsonArray(k))
				l.add(e.getAsJsonObject());
		return l;
	}

	static List<Integer> ids(JsonArray a) {
		List<Integer> l = new ArrayList<Integer>();
		for (JsonElement e : a)
			l.add(e.getAsInt());
		return l;
	}

	static boolean has(JsonArray a, int v) {
		for (JsonElement e : a)
			if (e.getAsInt() == v)
				return true;
		return false;
	}

	static void add(JsonArray a, int v) {
		if (!has(a, v))
			a.add(v);
	}

	static void remove(JsonArray a, int v) {
		for (int i = a.size() - 1; i >= 0; i--)
			if (a.get(i).getAsInt() == v)
				a.remove(i);
	}

	static <T> List<T> page(List<T> l, int offset, int limit) {
		if (offset < 0)
			offset = 0;
		return offset >= l.size() ? new ArrayList<T>() : new ArrayList<T>(l.subList(offset, Math.min(l.size(), offset + Math.max(0, limit))));
	}

	/** Index of the last page of n items (0 for an empty list), as the app's page/maxPage parsers expect. */
	static int lastPage(int n, int per) {
		return Math.max(0, (n - 1) / per);
	}

	/** Sorts newest first by "t"; of equal times the later added comes first. */
	static <T extends JsonObject> List<T> newest(List<T> l) {
		Collections.reverse(l);
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(l(b, "t"), l(a, "t"));
			}
		});
		return l;
	}

	// ---- text, dates, hashes

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String fmt(String pattern, long t) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(BERLIN);
		return f.format(new Date(t * 1000));
	}

	/** "yyyy-MM-dd HH:mm:ss" in Europe/Berlin, as the app's parsers read it. */
	static String dt(long t) {
		return fmt("yyyy-MM-dd HH:mm:ss", t);
	}

	static String md5(String s) {
		try {
			String h = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(ApiServer.UTF8))).toString(16);
			while (h.length() < 32)
				h = "0" + h;
			return h;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String newSessionId() {
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	/** Plain user text as HTML: escaped, line breaks kept. */
	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	static String plain(String html) {
		return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- users

	static int id(JsonObject u) {
		return i(u, "id");
	}

	JsonObject user(int id) {
		return users.get(id);
	}

	/** A user by username (any case) or numeric id; null when there is none. */
	JsonObject user(String nameOrId) {
		if (nameOrId == null)
			return null;
		for (JsonObject u : users.values())
			if (str(u, "username").equalsIgnoreCase(nameOrId.trim()) || String.valueOf(id(u)).equals(nameOrId.trim()))
				return u;
		return null;
	}

	static String name(JsonObject u) {
		return str(u, "username");
	}

	static String img(String key) {
		return key == null ? null : base + "/img/" + key;
	}

	static String thumb(JsonObject u) {
		return img(str(u, "img") != null ? str(u, "img") : NOPIC);
	}

	static JsonObject userpic(JsonObject u) {
		String t = thumb(u);
		return o("50", t, "100", t, "400", t);
	}

	/** The online status others see: invisible (4) shows as offline (0). */
	static int status(JsonObject u, int viewer) {
		int st = i(u, "status");
		return st == 4 && viewer != id(u) ? 0 : st;
	}

	/** The app's mapi.User shape (login context, notifications, user lists). */
	static JsonObject userJson(JsonObject u, int viewer) {
		return o("id", id(u), "username", name(u), "gender", i(u, "gender"), "age", i(u, "age"), "city", str(u, "city"),
				"thumbnail", thumb(u), "onlinestatus", status(u, viewer));
	}

	/** The vcard shape (feed owner, comments, guestbook, mails, messages, friends). */
	static JsonObject vcard(JsonObject u, int viewer) {
		JsonArray st = new JsonArray();
		st.add(status(u, viewer));
		return o("userid", id(u), "username", name(u), "sex", i(u, "gender"), "age", i(u, "age"), "city", str(u, "city"),
				"userpic", userpic(u), "status", st, "firstname", str(u, "firstname"), "lastname", str(u, "lastname"),
				"status_info", o("text", str(u, "statusText") == null ? "" : str(u, "statusText")));
	}

	boolean isFriend(int a, int b) {
		return friends.contains(Math.min(a, b) + ":" + Math.max(a, b));
	}

	void setFriends(int a, int b, boolean on) {
		String k = Math.min(a, b) + ":" + Math.max(a, b);
		if (on)
			friends.add(k);
		else
			friends.remove(k);
	}

	boolean isFan(int from, int to) {
		return fans.contains(from + ">" + to);
	}

	boolean isBanned(int from, int to) {
		return bans.contains(from + ">" + to);
	}

	JsonObject request(int from, int to) {
		for (JsonObject r : requests)
			if (i(r, "from") == from && i(r, "to") == to)
				return r;
		return null;
	}

	boolean optedIn(int uid) {
		return b(user(uid), "optedIn");
	}

	/** Adds a notification for "to" from "from"; data are key/value strings. */
	void notify(int to, int from, String type, String title, String message, String... data) {
		if (to == from || user(to) == null)
			return;
		JsonObject d = new JsonObject();
		for (int i = 0; i + 1 < data.length; i += 2)
			d.addProperty(data[i], data[i + 1]);
		notifications.add(o("id", nextId(), "to", to, "from", from, "type", type, "title", title, "message", message,
				"t", now(), "seen", false, "data", d));
	}

	// ---- social objects

	/** A social object; the first id part may be a username instead of a user id. */
	JsonObject so(String type, String id) {
		JsonObject so = sos.get(type + "/" + id);
		if (so == null && id.contains("___")) {
			JsonObject u = user(id.substring(0, id.indexOf("___")));
			if (u != null)
				so = sos.get(type + "/" + id(u) + id.substring(id.indexOf("___")));
		}
		return so;
	}

	JsonObject addSo(String type, String id, int owner, boolean stream, Object... kv) {
		JsonObject so = o(kv);
		so.addProperty("type", type);
		so.addProperty("id", id);
		so.addProperty("owner", owner);
		so.addProperty("t", now());
		so.addProperty("stream", stream);
		so.add("likes", new JsonArray());
		so.add("comments", new JsonArray());
		sos.put(type + "/" + id, so);
		return so;
	}

	/** The number after the last "___" of a social object id. */
	static String num(JsonObject so) {
		String id = str(so, "id");
		return id.substring(id.lastIndexOf("___") < 0 ? 0 : id.lastIndexOf("___") + 3);
	}

	List<JsonObject> sosOf(String type, int owner) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject so : sos.values())
			if (str(so, "type").equals(type) && i(so, "owner") == owner)
				l.add(so);
		return newest(l);
	}

	JsonObject event(int id) {
		for (JsonObject e : events)
			if (i(e, "eventId") == id)
				return e;
		return null;
	}

	JsonObject gallery(int id) {
		for (JsonObject g : galleries)
			if (i(g, "galleryId") == id)
				return g;
		return null;
	}

	// ---- pictures

	/** A small generated picture (solid colour with a lighter disc) under key; drawn on its first use. */
	String genImage(String key, String color, int w, int h) {
		drafts.put(key, new Object[] { color, w, h });
		return key;
	}

	/** The bytes of a stored picture, or null. */
	byte[] image(String key) {
		Object[] d = key == null ? null : drafts.remove(key);
		if (d != null) {
			int w = (Integer) d[1], h = (Integer) d[2];
			BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			Color c = Color.decode((String) d[0]);
			g.setColor(c);
			g.fillRect(0, 0, w, h);
			g.setColor(c.brighter());
			g.fillOval((w - h / 2) / 2, h / 4, h / 2, h / 2);
			g.dispose();
			images.put(key, encode(im));
		}
		return key == null ? null : images.get(key);
	}

	void removeImage(String key) {
		images.remove(key);
		drafts.remove(key);
	}

	static byte[] encode(BufferedImage im) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores uploaded picture bytes; returns the key (with .jpg or .png after the bytes' type). */
	String putImage(byte[] data) {
		boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		String key = "x" + nextId() + (jpeg ? ".jpg" : ".png");
		images.put(key, data);
		return key;
	}
}
