/*
 * Receives push messages and registration changes from the GCM library. Each message goes out as a
 * bare broadcast, then per type and sender, and last as an ordered broadcast per type; a screen
 * that sets RESULT_OK suppresses the notification. Registration and unregistration requests run on
 * the main thread. They set GCMRegistrar's on-server flag only when checkResult accepts the
 * answer.
 */
package de.caldero;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import helper.JQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The push service. A pushed message (extras "type", e.g. "MESSAGE::NEW", "notificationId",
 * "from" = the sender's username, "message" = the text to show) is broadcast as
 * com.jaumo.broadcast.<type> to the open screens; unless one of them answers RESULT_OK (it shows
 * the news itself), a notification opens MainNavigation with the notification's id.
 * Registrations are reported to the server.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String NOTIFICATION_CHANNEL = "push";

	public GCMIntentService() {
		super(JQuery.SENDER_ID);
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		final String type = intent.getStringExtra("type");
		final String from = intent.getStringExtra("from");
		final String message = intent.getStringExtra("message");
		final String notificationId = intent.getStringExtra("notificationId");

		// MainNavigation listens for the bare prefix and reloads its counters.
		context.sendBroadcast(new Intent(JQuery.BROADCAST_ACTION).setPackage(context.getPackageName()));
		// A message without a type still sends the bare broadcast above, but no per-type broadcast
		// and no notification.
		if (type == null) {
			return;
		}
		// An open conversation with the sender reloads itself.
		if (from != null) {
			// setPackage keeps each of these broadcasts inside this app; for type MESSAGE::NEW
			// from user1 the action ends in MESSAGE::NEW_user1.
			context.sendBroadcast(new Intent(JQuery.BROADCAST_ACTION + type + "_" + from).setPackage(context.getPackageName()));
		}
		// The result code starts as RESULT_CANCELED and the final receiver runs after all others,
		// so the notification appears only when none of them set RESULT_OK.
		context.sendOrderedBroadcast(new Intent(JQuery.BROADCAST_ACTION + type).setPackage(context.getPackageName()), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent receiverIntent) {
				if (getResultCode() != Activity.RESULT_OK) {
					// A message without text shows its type instead.
					showNotification(context, message != null ? message : type, notificationId);
				}
			}
		}, null, Activity.RESULT_CANCELED, null, null);
	}

	private void showNotification(Context context, String text, String notificationId) {
		Intent intent = new Intent(context, MainNavigation.class);
		// NEW_TASK is needed because the start comes from a service; CLEAR_TOP with SINGLE_TOP
		// reuses a running MainNavigation instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (notificationId != null) {
			try {
				// A non-numeric id is logged, and the notification then opens MainNavigation
				// without the extra.
				intent.putExtra("notificationId", Long.parseLong(notificationId));
			} catch (NumberFormatException e) {
				JQuery.e(e);
			}
		}
		// With the fixed request code 0 and FLAG_UPDATE_CURRENT, these notifications share one
		// PendingIntent whose extras the newest replaces.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist from Android O on; creating the same channel again keeps the existing
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// The notification id is the constant R.string.app_name, so a new push replaces the one
		// still shown.
		builder.setSmallIcon(R.drawable.ab_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// MainNavigation cancels this id when it opens.
		manager.notify(R.string.app_name, builder.build());
	}

	@Override
	protected void onRegistered(final Context context, final String registrationId) {
		// The request is posted to the main looper, so JQuery is created and called there rather
		// than on the service's worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final JQuery aq = new JQuery(context);
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new BasicNameValuePair("registrationId", registrationId));
				aq.http_post("push/register/" + getDeviceId(context), postData, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						aq.setLoadingEnd();
						if (aq.checkResult(url, json, status)) {
							GCMRegistrar.setRegisteredOnServer(context, true);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onUnregistered(final Context context, String registrationId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final JQuery aq = new JQuery(context);
				aq.http_get("push/unregister/" + getDeviceId(context), new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						aq.setLoadingEnd();
						if (aq.checkResult(url, json, status)) {
							GCMRegistrar.setRegisteredOnServer(context, false);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onError(Context context, String errorId) {
		JQuery.e("GCM error: " + errorId);
	}

	private static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
