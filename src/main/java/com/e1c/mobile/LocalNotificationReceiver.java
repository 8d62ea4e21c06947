/*
 * Receives the broadcasts that fire for local notifications and hands each intent, with its
 * context, unchanged to PushNotificationService.handleIntentNotification, which does all the
 * handling.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ----------------------------------------------------------
// LocalNotificationReceiver: the alarms of addLocalNotification
// ----------------------------------------------------------
public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PushNotificationService.handleIntentNotification(context, intent);
	}
}
