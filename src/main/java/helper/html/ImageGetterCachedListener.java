/*
 * Callback told the source of an image once it has finished loading.
 */
package helper.html;

public interface ImageGetterCachedListener {
	
	public void onSourceCached(String source);
}
