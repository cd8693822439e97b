// Stand-in replacement of the app's API server, photos: albums and photo pages, the single photo with
// its neighbours, upload and delete, large URL, "use as profile picture", profile picture upload, the
// image-proxy upload and the picture store served under /img/.
package apistub;

import static apistub.ApiServer.route;
import static apistub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import apistub.ApiServer.Req;
import apistub.ApiServer.Resp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class Photos {
	static final int PER_PAGE = 20;

	static void routes() {
		route("GET", "([^/]+)/photos(?:/(\\d+))?", r -> {
			JsonObject u = ApiServer.store.user(r.g(1));
			return u == null ? Profiles.notFound() : album(u, r.p("albumid", "0"), r.g(2) == null ? 0 : r.gi(2));
		});
		route("GET", "([^/]+)/photos/show/([^/]+)/(\\d+)(?:/[^/]*)?", r -> {
			JsonObject u = ApiServer.store.user(r.g(1));
			return u == null ? Profiles.notFound() : show(r, u, r.g(2), r.g(3));
		});
		route("GET", "([^/]+)/photos/photo/delete/(\\d+)", r -> {
			JsonObject p = own(r, r.g(2));
			if (p == null)
				return err("Dieses Foto gibt es nicht.");
			ApiServer.store.sos.remove(str(p, "type") + "/" + str(p, "id"));
			ApiServer.store.removeImage(str(p, "img"));
			return msg("Foto gelöscht.");
		});
		// HTTPHelper.SendPostWithPicture: fields albumid, title, description, file "photo"; read as text.
		route("POST", "([^/]+)/photos/upload", r -> {
			Store st = ApiServer.store;
			if (st.user(r.g(1)) == null || id(st.user(r.g(1))) != r.me())
				return err("Das ist nicht dein Album.");
			byte[] data = r.files.get("photo");
			if (data == null || data.length == 0)
				return o("uploadSucceeded", false, "uploadError", "Kein Bild empfangen.");
			JsonObject album = albumOf(r.me(), r.p("albumid", "0"));
			String key = st.putImage(data);
			int[] size = size(data);
			JsonObject p = st.addSo("Profile_Photos_Photo", r.me() + "___" + st.nextId(), r.me(), true, "album", i(album, "albumid"),
					"title", r.p("title", ""), "description", r.p("description", ""), "img", key, "w", size[0], "h", size[1]);
			JsonObject out = o("uploadSucceeded", true, "contentId", num(p), "albumId", String.valueOf(i(album, "albumid")));
			if ("true".equals(r.p("returnShortUrl")))
				out.addProperty("shortUrl", base + "/www/" + name(r.user) + "/photos/photo/" + i(album, "albumid") + "/" + num(p) + "/");
			return out;
		});
		route("GET", "([^/]+)/photo/largeurl/(\\d+)", r -> {
			JsonObject p = own(r, r.g(2));
			return p == null ? err("Dieses Foto gibt es nicht.") : o("url", img(str(p, "img")));
		});
		// The crop screen's square (left, top, size) of one of my photos becomes my profile picture.
		route("POST", "([^/]+)/photo/use", r -> {
			JsonObject p = own(r, r.p("contentId", ""));
			if (p == null)
				return err("Dieses Foto gibt es nicht.");
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(ApiServer.store.image(str(p, "img"))));
			if (im == null)
				return err("Das Bild lässt sich nicht lesen.");
			int size = r.pi("size", 0), left = r.pi("left", 0), top = r.pi("top", 0);
			if (size <= 0) {
				size = Math.min(im.getWidth(), im.getHeight());
				left = (im.getWidth() - size) / 2;
				top = (im.getHeight() - size) / 2;
			}
			left = Math.max(0, Math.min(left, im.getWidth() - 1));
			top = Math.max(0, Math.min(top, im.getHeight() - 1));
			size = Math.min(size, Math.min(im.getWidth() - left, im.getHeight() - top));
			setPicture(r, encode(im.getSubimage(left, top, size, size)));
			return msg("Dein Profilbild wurde geändert.");
		});
		// ProfilePicUpload: AQuery multipart with the file under "image"; answers {user}.
		route("POST", "([^/]+)/photo/upload", r -> {
			byte[] data = r.files.get("image");
			if (data == null || data.length == 0)
				return err("Kein Bild empfangen.");
			setPicture(r, data);
			return o("user", userJson(r.user, r.me()));
		});
		// Upload target for the missing de.caldero.ImageProxy (JQuery.http_post_multipart, field "image"): answers {url}.
		route("POST", "imageproxy/upload", r -> {
			byte[] data = r.files.get("image");
			return data == null || data.length == 0 ? err("Kein Bild empfangen.") : o("url", img(ApiServer.store.putImage(data)));
		});
	}

	/** GET /img/<key>: a stored picture. */
	static Resp image(String key) {
		byte[] data = ApiServer.store.image(key);
		if (data == null)
			return Resp.json(404, err("Bild nicht gefunden."));
		return new Resp(200, key.endsWith(".jpg") ? "image/jpeg" : "image/png", data);
	}

	private static void setPicture(Req r, byte[] data) {
		Store st = ApiServer.store;
		r.user.addProperty("img", st.putImage(data));
		st.addSo("Profile_Change_Picture", r.me() + "___" + st.nextId(), r.me(), true);
	}

	private static int[] size(byte[] data) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
			if (im != null)
				return new int[] { im.getWidth(), im.getHeight() };
		} catch (IOException e) {
			// unreadable: size unknown
		}
		return new int[] { 0, 0 };
	}

	/** One of my photos by its number. */
	private static JsonObject own(Req r, String num) {
		return ApiServer.store.so("Profile_Photos_Photo", r.me() + "___" + num);
	}

	static List<JsonObject> albums(int uid) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject a : ApiServer.store.albums)
			if (i(a, "owner") == uid)
				l.add(a);
		return l;
	}

	/** The album for an upload: the given one of mine, else my first, else a new "Handy-Uploads". */
	private static JsonObject albumOf(int uid, String albumid) {
		List<JsonObject> mine = albums(uid);
		for (JsonObject a : mine)
			if (String.valueOf(i(a, "albumid")).equals(albumid))
				return a;
		if (!mine.isEmpty())
			return mine.get(0);
		JsonObject a = o("albumid", ApiServer.store.nextId(), "owner", uid, "title", "Handy-Uploads", "description", "");
		ApiServer.store.albums.add(a);
		return a;
	}

	/** A user's photos in an album ("0" = all), newest first. */
	private static List<JsonObject> photos(int uid, String albumid) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject p : ApiServer.store.sosOf("Profile_Photos_Photo", uid))
			if (albumid.equals("0") || String.valueOf(i(p, "album")).equals(albumid))
				l.add(p);
		return l;
	}

	/** mapi.PhotoHolder: albums, one page of photos; maxPage is the number of pages (Photoslist pages on that). */
	private static JsonObject album(JsonObject u, String albumid, int page) {
		int uid = id(u);
		JsonArray folders = new JsonArray();
		for (JsonObject a : albums(uid))
			folders.add(o("albumid", String.valueOf(i(a, "albumid")), "title", str(a, "title"), "description", str(a, "description"),
					"pics", String.valueOf(photos(uid, String.valueOf(i(a, "albumid"))).size())));
		List<JsonObject> all = photos(uid, albumid);
		JsonArray items = new JsonArray();
		for (JsonObject p : page(all, page * PER_PAGE, PER_PAGE))
			items.add(o("albumid", String.valueOf(i(p, "album")), "id", num(p), "title", str(p, "title"), "url", img(str(p, "img"))));
		return o("maxPage", Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE), "page", page,
				"piccount", String.valueOf(photos(uid, "0").size()), "selected", albumid, "pr_vcard", o("username", name(u)),
				"folders", folders, "photos", items);
	}

	/** mapi.PhotoItem of one photo, with its neighbours in the album (0 = none). */
	private static Object show(Req r, JsonObject u, String albumid, String num) {
		List<JsonObject> l = photos(id(u), albumid);
		for (int k = 0; k < l.size(); k++) {
			JsonObject p = l.get(k);
			if (!num(p).equals(num))
				continue;
			String next = k + 1 < l.size() ? num(l.get(k + 1)) : "0", prev = k > 0 ? num(l.get(k - 1)) : "0";
			return o("img", o("url", img(str(p, "img")), "content_id", num(p), "albumid", String.valueOf(i(p, "album")),
					"title", str(p, "title"), "width", i(p, "w"), "height", i(p, "h"), "description", str(p, "description"),
					"posInAlbum", k + 1, "pics", l.size(), "comments", ar(p, "comments").size(), "likes_count", ar(p, "likes").size(),
					"nav", o("nextImg", next, "prevImg", prev)),
					"profileName", name(u), "socialObject", o("id", str(p, "id"), "type", str(p, "type")),
					"likedSelf", has(ar(p, "likes"), r.me()),
					"pr_vcard", o("age", i(u, "age"), "city", str(u, "city"), "sex", i(u, "gender"), "username", name(u)));
		}
		return err("Dieses Foto gibt es nicht.");
	}
}
