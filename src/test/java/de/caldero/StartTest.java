package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ApiTest {

	@Test
	public void startWithoutSessionOpensSplash() {
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithSessionShowsDrawerOnFeed() throws Exception {
		login("anna", "anna123");
		final MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag("feed") != null;
			}
		});
	}
}
