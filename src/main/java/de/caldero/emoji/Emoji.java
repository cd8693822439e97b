package de.caldero.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The emoji set. In text an emoji is written ":id:"; on screen it is an image: an ImageSpan in
 * Spanned text, an img tag with class "emoji" in HTML. Each section draws its emoji as one plain
 * shape, each emoji in its own colour.
 */
public class Emoji {

	private static final String[] SECTION_NAMES = { "people", "nature", "objects", "places", "symbols" };

	private static final String[][] SECTION_IDS = {
		{ "smile", "laughing", "blush", "wink", "heart_eyes", "kissing_heart", "sunglasses", "stuck_out_tongue", "cry", "angry", "thumbsup", "heart" },
		{ "sunny", "cloud", "umbrella", "snowflake", "zap", "cat", "dog", "rose", "tulip", "maple_leaf", "palm_tree", "four_leaf_clover" },
		{ "gift", "balloon", "tada", "camera", "phone", "computer", "musical_note", "beer", "cocktail", "coffee", "pizza", "cake" },
		{ "house", "car", "airplane", "train", "ship", "rocket", "beach_umbrella", "mountain", "tent", "hospital", "church", "city_sunset" },
		{ "one", "two", "three", "heavy_check_mark", "x", "exclamation", "question", "star", "sparkles", "copyright", "registered", "arrow_right" }
	};

	private static final Pattern CODE = Pattern.compile(":([a-z0-9_+\\-]+):");

	/**
	 * Start of an emoji's image source. The id rides in the data URL as a parameter, so that a
	 * WebView shows the image and handleImageGetter knows the emoji again.
	 */
	private static final String SOURCE_PREFIX = "data:image/png;emoji=";

	/**
	 * Size of the drawn images in dp; in text an emoji is shown at 20 dp, as in the WebView CSS.
	 */
	private static final int IMAGE_SIZE = 32;
	private static final int TEXT_SIZE = 20;

	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	private static final HashMap<String, String> sources = new HashMap<String, String>();

	private Context context;
	private float density;

	public Emoji(Context context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Section name to JSONArray of the ids in that section.
	 */
	public static JSONObject getSections() {
		JSONObject sections = new JSONObject();
		try {
			for (int i = 0; i < SECTION_NAMES.length; i++) {
				JSONArray ids = new JSONArray();
				for (String id : SECTION_IDS[i]) {
					ids.put(id);
				}
				sections.put(SECTION_NAMES[i], ids);
			}
		} catch (JSONException e) {
			// the names are fixed and never null
		}
		return sections;
	}

	public static String[] getSectionNames() {
		return SECTION_NAMES.clone();
	}

	/**
	 * The image of the emoji, or null for an unknown id.
	 */
	public Bitmap getImageByIdentifier(String id) {
		synchronized (images) {
			Bitmap image = images.get(id);
			if (image == null) {
				image = drawImage(id);
				if (image != null) {
					images.put(id, image);
				}
			}
			return image;
		}
	}

	public ImageSpan getImageSpan(String id) {
		return new ImageSpan(getDrawable(id), getSource(id), ImageSpan.ALIGN_BOTTOM);
	}

	/**
	 * The drawable for an emoji's image source (see encodeHtml), or null for any other source.
	 */
	public Drawable handleImageGetter(String source) {
		if (source == null || !source.startsWith(SOURCE_PREFIX)) {
			return null;
		}
		String id = getIdentifier(source);
		return id != null ? getDrawable(id) : null;
	}

	/**
	 * Puts an ImageSpan over every ":id:" of a known emoji.
	 */
	public Spanned encode(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = CODE.matcher(text);
		while (matcher.find()) {
			if (isEmoji(matcher.group(1))) {
				builder.setSpan(getImageSpan(matcher.group(1)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * The reverse of encode: every emoji ImageSpan becomes the text ":id:" without a span, so that
	 * Html.toHtml writes the emoji as text.
	 */
	public Spanned decode(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (ImageSpan span : builder.getSpans(0, builder.length(), ImageSpan.class)) {
			String id = getIdentifier(span.getSource());
			if (id != null) {
				int start = builder.getSpanStart(span);
				int end = builder.getSpanEnd(span);
				builder.removeSpan(span);
				builder.replace(start, end, ":" + id + ":");
			}
		}
		return builder;
	}

	/**
	 * Replaces every ":id:" of a known emoji with its img tag.
	 */
	public String encodeHtml(String html) {
		if (html == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		Matcher matcher = CODE.matcher(html);
		while (matcher.find()) {
			String replacement = matcher.group();
			if (isEmoji(matcher.group(1))) {
				replacement = "<img class=\"emoji\" src=\"" + getSource(matcher.group(1)) + "\" alt=\"" + matcher.group() + "\" />";
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private boolean isEmoji(String id) {
		return getSection(id) >= 0;
	}

	private static int getSection(String id) {
		for (int i = 0; i < SECTION_IDS.length; i++) {
			for (String candidate : SECTION_IDS[i]) {
				if (candidate.equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int getIndex(String id, int section) {
		for (int i = 0; i < SECTION_IDS[section].length; i++) {
			if (SECTION_IDS[section][i].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The id in an emoji's image source, or null for any other source.
	 */
	private String getIdentifier(String source) {
		if (source == null || !source.startsWith(SOURCE_PREFIX)) {
			return null;
		}
		int end = source.indexOf(';', SOURCE_PREFIX.length());
		String id = end < 0 ? source.substring(SOURCE_PREFIX.length()) : source.substring(SOURCE_PREFIX.length(), end);
		return isEmoji(id) ? id : null;
	}

	private String getSource(String id) {
		synchronized (sources) {
			String source = sources.get(id);
			if (source == null) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				getImageByIdentifier(id).compress(Bitmap.CompressFormat.PNG, 100, png);
				source = SOURCE_PREFIX + id + ";base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
				sources.put(id, source);
			}
			return source;
		}
	}

	private Drawable getDrawable(String id) {
		Drawable drawable = new BitmapDrawable(context.getResources(), getImageByIdentifier(id));
		int size = (int) (TEXT_SIZE * density);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/**
	 * One solid shape per section (circle, square, diamond, triangle, star), the colour spread
	 * over the hues by the emoji's place in its section.
	 */
	private Bitmap drawImage(String id) {
		int section = getSection(id);
		if (section < 0) {
			return null;
		}
		int index = getIndex(id, section);
		int size = (int) (IMAGE_SIZE * density);
		float s = size;
		Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.HSVToColor(new float[] { 360f * index / SECTION_IDS[section].length, 0.8f, 0.85f }));

		Path path = new Path();
		switch (section) {
			case 0:
				canvas.drawCircle(s / 2, s / 2, s * 0.45f, paint);
				break;
			case 1:
				canvas.drawRect(s * 0.1f, s * 0.1f, s * 0.9f, s * 0.9f, paint);
				break;
			case 2:
				path.moveTo(s / 2, s * 0.05f);
				path.lineTo(s * 0.95f, s / 2);
				path.lineTo(s / 2, s * 0.95f);
				path.lineTo(s * 0.05f, s / 2);
				path.close();
				canvas.drawPath(path, paint);
				break;
			case 3:
				path.moveTo(s / 2, s * 0.08f);
				path.lineTo(s * 0.95f, s * 0.9f);
				path.lineTo(s * 0.05f, s * 0.9f);
				path.close();
				canvas.drawPath(path, paint);
				break;
			default:
				for (int i = 0; i < 10; i++) {
					double angle = Math.PI * i / 5 - Math.PI / 2;
					float radius = i % 2 == 0 ? s * 0.48f : s * 0.2f;
					float x = s / 2 + (float) (radius * Math.cos(angle));
					float y = s / 2 + (float) (radius * Math.sin(angle));
					if (i == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
				path.close();
				canvas.drawPath(path, paint);
				break;
		}
		return image;
	}
}
