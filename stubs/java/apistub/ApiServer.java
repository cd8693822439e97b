// Stand-in replacement of the app's API server (the network's server can't be had): a small HTTP
// server on localhost that holds its data in memory, seeded from stubs/data/api-seed.json. This file
// is the core: start/stop, routing, request parsing and the session/auth check.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Serves the API under /2.0/, the mobile-site pages under /m/, desktop pages under /www/ and pictures
 * under /img/. main(String[]) takes an optional port (default 8465) and serves until killed; tests
 * use start(), reset() and stop().
 */
public class ApiServer {
	public static final int DEFAULT_PORT = 8465;
	/** What helper.Utils.needNewLogin recognises as "not logged in" (key order matters). */
	static final String NOT_LOGGED_IN = "{\"errorCode\":403,\"error\":true,\"errorMsg\":\"Zugriff verweigert\"}";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** MBean names under which the running default-port server offers reset and stop to every class loader. */
	private static final String RESET = "apistub:name=reset", STOP = "apistub:name=stop";
	static Store store;
	private static HttpServer server;
	private static int port = DEFAULT_PORT;
	private static final List<Route> routes = new ArrayList<Route>();

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	private static class Route {
		String method;
		Pattern pattern;
		boolean open;
		Handler handler;
	}

	static {
		Account.routes();
		Feed.routes();
		Messages.routes();
		Friends.routes();
		Notifications.routes();
		Nightlife.routes();
		Photos.routes();
		Profiles.routes();
	}

	/** A route that needs a logged-in session. method is GET, POST or ANY; regex matches the path after /2.0/. */
	static void route(String method, String regex, Handler h) {
		add(method, regex, false, h);
	}

	/** A route the app calls before login (or without a session). */
	static void open(String method, String regex, Handler h) {
		add(method, regex, true, h);
	}

	private static void add(String method, String regex, boolean open, Handler h) {
		Route r = new Route();
		r.method = method;
		r.pattern = Pattern.compile(regex);
		r.open = open;
		r.handler = h;
		routes.add(r);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("API stand-in serving http://localhost:" + port + "/2.0/");
	}

	/**
	 * Starts the server on the default port unless it already runs in this JVM, also when another class loader (a
	 * Robolectric sandbox) started it: that server offers its reset and stop as platform MBeans.
	 */
	public static void start() throws IOException {
		if (!control(RESET, false))
			start(DEFAULT_PORT);
	}

	public static synchronized void start(int p) throws IOException {
		if (server != null)
			return;
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		store = Store.load();
		port = p;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ApiServer.handle(ex);
			}
		});
		server.start();
		if (p == DEFAULT_PORT) {
			offer(RESET, new Runnable() {
				public void run() {
					synchronized (ApiServer.class) {
						try {
							store = Store.load();
						} catch (IOException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			});
			offer(STOP, new Runnable() {
				public void run() {
					synchronized (ApiServer.class) {
						server.stop(0);
						server = null;
						control(RESET, true);
						control(STOP, true);
					}
				}
			});
		}
	}

	/** Puts all data (sessions included) back to the seed; starts the server if needed. */
	public static void reset() throws IOException {
		start();
		control(RESET, false);
	}

	public static void stop() {
		control(STOP, false);
	}

	private static void offer(String name, Runnable r) {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(r, Runnable.class), new ObjectName(name));
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs (or, with remove, unregisters) the control MBean; false when there is none. */
	private static boolean control(String name, boolean remove) {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			if (!mbs.isRegistered(new ObjectName(name)))
				return false;
			if (remove)
				mbs.unregisterMBean(new ObjectName(name));
			else
				mbs.invoke(new ObjectName(name), "run", null, null);
			return true;
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			synchronized (ApiServer.class) {
				resp = dispatch(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.json(500, Store.err("Serverfehler: " + e));
		}
		for (Map.Entry<String, String> h : resp.headers.entrySet())
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(resp.body);
		os.close();
	}

	private static Resp dispatch(HttpExchange ex) throws Exception {
		Req r = new Req(ex);
		Store.base = r.base;
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/img/"))
			return Photos.image(path.substring(5));
		if (path.equals("/m") || path.startsWith("/m/"))
			return Account.touchPage(r, path.substring(2));
		if (path.equals("/www") || path.startsWith("/www/"))
			return Account.desktopPage(path.substring(4));
		if (!path.startsWith("/2.0/"))
			return Resp.json(404, Store.err("Unbekannter Aufruf"));
		// Some app paths begin with "/" (API_URL + "/rateapp"), so slashes are collapsed.
		String p = path.substring(5).replaceAll("/+", "/").replaceAll("^/|/$", "");
		for (Route rt : routes) {
			if (!rt.method.equals("ANY") && !rt.method.equals(r.method))
				continue;
			Matcher m = rt.pattern.matcher(p);
			if (!m.matches())
				continue;
			r.m = m;
			if (!rt.open && r.user == null)
				return new Resp(200, "application/json; charset=utf-8", NOT_LOGGED_IN.getBytes(UTF8));
			Object out = rt.handler.handle(r);
			return out instanceof Resp ? (Resp) out : Resp.json(200, (JsonElement) out);
		}
		return Resp.json(404, Store.err("Unbekannter Aufruf: " + p));
	}

	/** One request: method, parameters (query, form or multipart fields), uploaded files and the session user. */
	static class Req {
		final String method;
		final String base;
		final Map<String, List<String>> params = new HashMap<String, List<String>>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final HttpExchange ex;
		JsonObject user;
		String sid;
		Matcher m;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "localhost:" + port);
			parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/"))
				parseMultipart(body, type);
			else if (body.length > 0)
				parseForm(new String(body, UTF8));
			// Session and auth exactly as helper.JQuery.prepareUrl sends them: a2K3j8G1=<session_id>
			// and __auth=md5(session_id + apikey). As with any repeated parameter, the last session
			// id counts, and __auth must fit it.
			List<String> sids = params.get("a2K3j8G1");
			if (sids != null) {
				sid = sids.get(sids.size() - 1);
				Integer uid = store.sessions.get(sid);
				if (uid != null && Store.md5(sid + store.apikey).equals(p("__auth")))
					user = store.user(uid);
			}
		}

		String g(int i) {
			return m.group(i);
		}

		int gi(int i) {
			return Integer.parseInt(m.group(i));
		}

		String p(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
		}

		String p(String k, String def) {
			String v = p(k);
			return v == null ? def : v;
		}

		int pi(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		double pd(String k, double def) {
			try {
				return Double.parseDouble(p(k).trim().replace(',', '.'));
			} catch (Exception e) {
				return def;
			}
		}

		int me() {
			return Store.id(user);
		}

		private void put(String k, String v) {
			List<String> l = params.get(k);
			if (l == null)
				params.put(k, l = new ArrayList<String>());
			l.add(v);
		}

		private void parseForm(String s) {
			if (s == null)
				return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private void parseMultipart(byte[] body, String type) {
			int bi = type.indexOf("boundary=");
			if (bi < 0)
				return;
			String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
			String all = new String(body, LATIN1);
			String delim = "--" + boundary;
			int pos = all.indexOf(delim);
			while (pos >= 0) {
				int start = pos + delim.length();
				if (all.startsWith("--", start))
					break;
				int next = all.indexOf("\r\n" + delim, start);
				if (next < 0)
					break;
				String part = all.substring(start, next);
				int hdrEnd = part.indexOf("\r\n\r\n");
				if (hdrEnd > 0) {
					String headers = part.substring(0, hdrEnd);
					Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
					if (nm.find()) {
						String content = part.substring(hdrEnd + 4);
						if (headers.contains("filename="))
							files.put(nm.group(1), content.getBytes(LATIN1));
						else
							put(nm.group(1), new String(content.getBytes(LATIN1), UTF8));
					}
				}
				pos = next + 2;
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return s;
			} catch (IllegalArgumentException e) {
				return s;
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** A response: status, content type, body and extra headers. */
	static class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp json(int status, JsonElement e) {
			return new Resp(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(UTF8));
		}

		static Resp html(int status, String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
					+ "<script>function $(s){return document.querySelectorAll(s);}</script></head><body><h1>" + title
					+ "</h1>" + body + "</body></html>";
			return new Resp(status, "text/html; charset=utf-8", page.getBytes(UTF8));
		}
	}
}
