package de.caldero;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

/**
 * Keeps the app's Facebook session. connectAndExecute runs a callback with an opened session,
 * opening one first when needed. The status callback handed to the UiLifecycleHelpers passes an
 * opened session on to the waiting callback; a session that closes instead drops it.
 */
public class Facebook {

	private static Facebook instance;

	private Context context;

	/**
	 * Waits for the session that connectAndExecute opens.
	 */
	private Session.StatusCallback pendingCallback;

	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				Session.StatusCallback callback = pendingCallback;
				pendingCallback = null;
				if (callback != null) {
					callback.call(session, state, exception);
				}
			} else if (session.isClosed()) {
				pendingCallback = null;
			}
		}
	};

	private Facebook(Context context) {
		this.context = context;
	}

	public static synchronized Facebook getInstance(Context context) {
		if (instance == null) {
			instance = new Facebook(context.getApplicationContext());
		}
		return instance;
	}

	public Session.StatusCallback getStatusCallback() {
		return statusCallback;
	}

	/**
	 * Runs callback at once when a session is open or can be restored from the cache. Otherwise
	 * it opens a new session with the read permissions (null for the default ones), showing the
	 * login, and runs callback once that session is open.
	 */
	public void connectAndExecute(Activity activity, List<String> permissions, Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = Session.openActiveSessionFromCache(context);
		}
		if (session != null && session.isOpened()) {
			callback.call(session, session.getState(), null);
		} else {
			pendingCallback = callback;
			Session.openActiveSession(activity, true, permissions, statusCallback);
		}
	}
}
