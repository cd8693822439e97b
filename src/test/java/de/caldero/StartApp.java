package de.caldero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import de.caldero.misc.MenuListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README, "Start"): starts the API replacement and the app's launcher activity
 * MainNavigation under Robolectric against it, goes the way a user does (no session: Splash,
 * "Einloggen", the login screen with a seed user, the news feed, the drawer, the status dialog)
 * and prints each screen reached with its visible texts. Its name keeps it out of the plain test
 * run: mvn -q -o test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends ApiTest {

	@Test
	public void start() throws Exception {
		Activity splash = next(Robolectric.buildActivity(MainNavigation.class).setup().get());
		show(splash.getClass().getSimpleName(), splash);
		splash.findViewById(R.id.buttonLogin).performClick();
		Activity login = next(splash);
		show("Caldero (login)", login);
		((EditText) login.findViewById(R.id.editLogin)).setText("anna");
		((EditText) login.findViewById(R.id.editPassword)).setText("anna123");
		show("Caldero (typed in)", login);
		login.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainNavigation main = (MainNavigation) next(login);
		show("MainNavigation (news feed)", main);
		shadowOf(main).clickMenuItem(android.R.id.home);
		show("MainNavigation (drawer open)", find(main.getWindow().getDecorView(), MenuListView.class));
		main.findViewById(R.id.buttonStatus).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		show("Status dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Opens the screen that the activity started last. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static void show(String screen, Activity a) throws Exception {
		show(screen + ", title \"" + a.getActionBar().getTitle() + "\"", a.getWindow().getDecorView());
	}

	/** Prints the screen's texts once they stay the same for a while (answers loaded). */
	private static void show(String screen, View root) throws Exception {
		List<List<String>> seen = new ArrayList<List<String>>();
		DisplayMetrics dm = root.getResources().getDisplayMetrics();
		waitFor(() -> {
			root.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY));
			root.layout(0, 0, dm.widthPixels, dm.heightPixels);
			List<String> texts = new ArrayList<String>();
			collect(root, texts);
			if (!seen.isEmpty() && !seen.get(0).equals(texts))
				seen.clear();
			seen.add(texts);
			return seen.size() > 50;
		});
		System.out.println("== " + screen);
		for (String text : seen.get(0))
			System.out.println("   " + text);
	}

	/** The texts of the shown text views and buttons (the hint of an empty field in brackets, a password hidden), a list row on one line. */
	private static void collect(View v, List<String> out) {
		if (!v.isShown() || v.getClass().getSimpleName().equals("ActionBarContainer"))
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
			if (t.getText().length() > 0 && t.getTransformationMethod() instanceof PasswordTransformationMethod)
				text = text.replaceAll(".", "*");
			if (!text.trim().isEmpty())
				out.add(text.trim().replace('\n', ' '));
		}
		List<String> row = v.getParent() instanceof AdapterView ? new ArrayList<String>() : out;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = ((ViewGroup) v).getChildAt(i);
			// a child outside its parent's scrolled area (a pager's other pages) is not seen
			if (c.getRight() > v.getScrollX() && c.getLeft() < v.getScrollX() + v.getWidth())
				collect(c, row);
		}
		if (row != out && !row.isEmpty())
			out.add(String.join(" | ", row));
	}
}
