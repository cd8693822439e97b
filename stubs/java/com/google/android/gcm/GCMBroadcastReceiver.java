/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver: a push service's receiver. What it
 * receives (com.google.android.c2dm.intent.RECEIVE with the message's extras, or REGISTRATION)
 * it hands to the app's push service, <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMRegistrar.startPushService(context, new Intent(intent));
	}
}
