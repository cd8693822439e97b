/*
 * Checks what MainNavigation does at start. Without a session it starts Splash and finishes
 * itself. After login the feed fragment shows. On an xxhdpi screen, the badge bitmap from
 * writeOnDrawable(8) keeps its white number within half the icon's height.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ApiTest {

	@Test
	public void startWithoutSessionOpensSplash() {
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());
		// Finishing, so Splash replaces it.
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithSessionShowsDrawerOnFeed() throws Exception {
		login("anna", "anna123");
		final MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The feed fragment is added asynchronously, so it is polled for.
				return main.getSupportFragmentManager().findFragmentByTag("feed") != null;
			}
		});
	}

	/** The action bar's counter badge (J06) on a dense screen: the number fits its 32dp icon. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "xxhdpi")
	public void badgeNumberFitsItsIconOnADenseScreen() throws Exception {
		login("anna", "anna123");
		// Native graphics mode makes the drawing produce real pixels to count.
		Bitmap badge = Robolectric.buildActivity(MainNavigation.class).setup().get().writeOnDrawable(8).getBitmap();
		// the rows that the white number takes: about 14 of the 32dp
		int rows = 0;
		// A row counts once when any pixel in it is near white, red and blue both above 200; break
		// moves on to the next row.
		for (int y = 0; y < badge.getHeight(); y++)
			for (int x = 0; x < badge.getWidth(); x++)
				if (Color.red(badge.getPixel(x, y)) > 200 && Color.blue(badge.getPixel(x, y)) > 200) {
					rows++;
					break;
				}
		// At least one row and fewer than half the bitmap's height; the failure message shows the
		// count.
		assertTrue(String.valueOf(rows), rows > 0 && rows < badge.getHeight() / 2);
	}
}
