/*
 * Stand-in for the GCM client library's GCMRegistrar: a push service. Registration happens on
 * the device: register() hands a local registration id to the app's push service
 * (<package>.GCMIntentService), which stores it and calls onRegistered. The state is kept in
 * SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Every device takes pushes from this stand-in.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Pushed messages arrive through GCMBroadcastReceiver, so the manifest must declare it.
	 */
	public static void checkManifest(Context context) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (GCMBroadcastReceiver.class.getName().equals(receiver.name))
					return;
			}
		}
		throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName()
				+ " in the manifest of " + context.getPackageName());
	}

	/**
	 * The stored registration id, or "" before the push service has been registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Keeps the stored id or makes a new local one, and hands it to the app's push service as a
	 * registration. The sender ids name no one here.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0)
			registrationId = "local-" + UUID.randomUUID();
		startPushService(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/**
	 * Starts the app's push service, <package>.GCMIntentService, with the intent.
	 */
	static void startPushService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
