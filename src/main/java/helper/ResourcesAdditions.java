package helper;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML resource of the form
 * &lt;rootTag&gt;&lt;extra android:name="key" android:value="value" /&gt;...&lt;/rootTag&gt; into a Bundle.
 */
public class ResourcesAdditions {

	/**
	 * Returns the extras read before any error; a file with another root tag gives an empty
	 * Bundle.
	 */
	public static Bundle getResourcesExtras(Resources res, String rootTag, int xmlResId) {
		Bundle extras = new Bundle();
		XmlResourceParser parser = res.getXml(xmlResId);
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
				// skip to the root element
			}
			if (type != XmlPullParser.START_TAG || !rootTag.equals(parser.getName())) {
				return extras;
			}
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "extra".equals(parser.getName())) {
					res.parseBundleExtra("extra", parser, extras);
				}
			}
		} catch (XmlPullParserException e) {
			JQuery.e(e);
		} catch (IOException e) {
			JQuery.e(e);
		} finally {
			parser.close();
		}
		return extras;
	}
}
