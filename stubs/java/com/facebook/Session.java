/*
 * Stand-in for the Facebook SDK 3.x Session: a sign-in service; no session ever opens here.
 * An attempt to open one ends CLOSED_LOGIN_FAILED and tells the caller's callback so.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CLOSED_LOGIN_FAILED;

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * No token is ever cached here, so there is no session to restore.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	/**
	 * Makes a new active session whose login fails; the callback hears it on the main thread.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		activeSession = new Session();
		activeSession.fail(callback);
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return true;
	}

	public String getAccessToken() {
		return null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		fail(request.callback);
	}

	private void fail(final StatusCallback callback) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, state,
						new FacebookException("Facebook login is not available"));
			}
		});
	}
}
