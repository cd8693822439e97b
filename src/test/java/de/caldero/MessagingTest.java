package de.caldero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import de.caldero.messages.Conversation;

import helper.JQuery;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the messages and mail tests: the screens as a user reaches them, their lists, menus and
 * dialogs, and calls to the API replacement through the app's JQuery.
 */
public abstract class MessagingTest extends ApiTest {

	/** MainNavigation with the stored session after a tap on a drawer row; returns the page's fragment. */
	static Fragment openDrawerRow(int row) throws Exception {
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		tapDrawerRow(main, row);
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The list of a list screen once it shows n rows (the footer and an ad row left out). */
	static ListView rows(final Fragment f, final int n) throws Exception {
		final ListView l = (ListView) f.getView().findViewById(R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int count = l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getFooterViewsCount();
				return count == n || count == 1 && n == 0 && l.getAdapter().getItem(0).toString().contains("ISBADAD");
			}
		});
		return l;
	}

	/** Long press on a list row, then a tap on an entry of its context menu. */
	static void contextItem(ListView l, int row, int entry) {
		l.getChildAt(row).performLongClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
	}

	static void confirm() {
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static View latestPopup() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The options menu as the action bar builds it. */
	static Menu optionsMenu(Activity a) {
		Menu m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	static void waitUntilFinished(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Conversation with the extras Messagelist puts. */
	static Conversation conversation(String partner, String channel) {
		return Robolectric.buildActivity(Conversation.class, new Intent(app(), Conversation.class).putExtra("msgid", partner)
				.putExtra("channel", channel).putExtra("folder", "recv").putExtra("deleteurl", "message/delete/recv/" + partner + "/" + channel))
				.setup().get();
	}

	/** The history a conversation shows, once it contains the text. */
	static String history(Activity conv, final String text) throws Exception {
		final WebView web = (WebView) conv.findViewById(R.id.textMessage);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text);
			}
		});
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static int count(String folder) throws Exception {
		return call(folder).getJSONArray("messages").length();
	}
}
