/*
 * Handles remote push messages and local notifications, either forwarding them to native code or
 * posting a system notification. Incoming messages arrive in onMessageReceived and go through
 * handlePushNotification. When the App activity exists and is in the foreground, a message goes
 * only to NativeProcessNotification; otherwise showNotification posts a notification whose
 * PendingIntent reopens App, in some branches carrying text, base, data and local extras that
 * storeNotificationFromIntent and processNotificationFromIntent read back. Local notifications are
 * scheduled with AlarmManager using request codes counted under lastid in the "notifications"
 * preferences, which cancelLocalNotifications walks to cancel them, and getDeviceID caches its
 * registration result in the same preferences.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

// ----------------------------------------------------------
// PushNotificationService
// ----------------------------------------------------------
public class PushNotificationService extends GcmListenerService {

    @SuppressLint("InlinedApi")
	public static void showNotification(Context context, String text, String title, String sound, int badge, PendingIntent pendingIntent, PendingIntent onDismiss, int notificationID)
	{
        // Used both to create the channel and to post the notification.
        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder notificationBuilder = new Notification.Builder(context);
        Notification.BigTextStyle bigText = new Notification.BigTextStyle();

        // icons come from drawable resources when present
        int largeIconId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (largeIconId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            notificationBuilder.setLargeIcon(largeIcon);
        }

        int smallIconId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        notificationBuilder.setSmallIcon((smallIconId != 0) ? smallIconId : R.drawable.icon);

        // A null title leaves the builder without a content title.
        if (title != null) {
            bigText.setBigContentTitle(title);
            notificationBuilder.setContentTitle(title);
        }

        bigText.bigText(text);
        notificationBuilder.setContentText(text);


        if (pendingIntent != null) notificationBuilder.setContentIntent(pendingIntent);
        if (onDismiss != null) notificationBuilder.setDeleteIntent(onDismiss);

        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        if(sound != null && !sound.isEmpty())
        {
            if(sound.compareTo("default") == 0)
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            else
                notificationBuilder.setSound(Uri.parse("content://" + context.getPackageName() + ".soundasset" + "/sounds/" + sound));
        }
        // Zero or negative badges leave the number unset.
        if(badge > 0)
            notificationBuilder.setNumber(badge);

        notificationBuilder.setStyle(bigText);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker(text);

        // API level 26
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing and is reused by its ID on later calls.
            if(notificationManager.getNotificationChannel("1c_mobile_channel_01") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "1c_mobile_channel_01",
                        "1C Notifications",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder.setChannelId("1c_mobile_channel_01");
        // API level 16
        } else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        assert notificationManager != null;
        // Posting with an ID already in use replaces the notification shown under that ID.
        notificationManager.notify(notificationID, notificationBuilder.build());
	}

    // ----------------------------------------------------------
    // NativeStoreNotification
    // ----------------------------------------------------------
    public static native void NativeStoreNotification(String base, String text, String data, boolean local);

    // ----------------------------------------------------------
    // NativeProcessNotification
    // ----------------------------------------------------------
    public static native void NativeProcessNotification(String base, String text, String data, boolean showdialog, boolean store);

    // ----------------------------------------------------------
    // NativeFake
    // ----------------------------------------------------------
    public static native void NativeFake();

    // ----------------------------------------------------------
    // handleIntentNotification
    // ----------------------------------------------------------
	public static void handleIntentNotification(Context context, Intent intent)
	{
		PendingIntent pendingIntent = null;
		// Returns without posting anything when the intent has no extras or no non-empty text.
		Bundle data = intent.getExtras();
		
		if(data == null || data.isEmpty()) return;
		String text = data.getString("text");
		if(text == null || text.isEmpty()) return;
		
		String base = data.getString("base", "");
		// A missing title falls back to the app name resource.
		String title = data.getString("title", context.getResources().getString(R.string.app_name));
		String msg_data = data.getString("data", "");
		String sound = data.getString("sound");
		int badge = data.getInt("badge", 0);
		// The ID is also the PendingIntent request code, which keeps intents for different
		// notifications apart.
		int notificationID = generateNotificationId();
		
		if(App.sActivity != null)
		{	
			// showdialog is true when the activity exists but is not in the foreground; in the
			// foreground native code handles the message and no notification is posted.
			boolean showdialog = !App.sActivity.isForeground;
			NativeProcessNotification(base, text, msg_data, true, showdialog);
			if(showdialog)
            {
                Intent i = new Intent(context, App.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, notificationID, i, 0);
            }
			else
				return;
		}
		else
		{
			// With no activity, the message travels as extras with local set to true, so it can be
			// read back from the launch intent by storeNotificationFromIntent or
			// processNotificationFromIntent.
			Intent i = new Intent(context, App.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("text", text);
            i.putExtra("base", base);
            i.putExtra("data", msg_data);
            i.putExtra("local", true);
			pendingIntent = PendingIntent.getActivity(context, notificationID, i, 0);
		}

		showNotification(context, text, title, sound, badge, pendingIntent, null, notificationID);
	}

    public static int generateNotificationId()
    {
        // Seeded with the current time, so two calls in the same millisecond return the same ID.
        // nextFloat is below 1, so the product stays below Integer.MAX_VALUE and the +1 keeps the
        // result at least 1; e.g. 0.5 gives 1073741825.
        Random random = new Random(System.currentTimeMillis());
        return (int)(random.nextFloat()*Integer.MAX_VALUE) + 1;
    }
	
    // ----------------------------------------------------------
    // handlePushNotification
    // ----------------------------------------------------------
	public static void handlePushNotification(Context context, Bundle data)
	{
		// Messages without text are dropped.
		String text = data.getString("text");
		if(text == null || text.isEmpty()) return;
		
		String base = data.getString("base", "");
		String title = data.getString("title", context.getResources().getString(R.string.app_name));
		String msg_data = data.getString("data", "");
		String sound = data.getString("sound");
		// The badge arrives as a string; a missing or non-numeric value makes parseInt throw, and
		// the badge stays 0.
		String stringBadge = data.getString("badge");
		int badge = 0;
		try
		{
			badge = Integer.parseInt(stringBadge);	
		}
		catch(NumberFormatException nfe) { /* default badge = 0 */ }

        int notificationID = generateNotificationId();
		PendingIntent pendingIntent = null;

		if(App.sActivity != null)
		{
			boolean showdialog = !App.sActivity.isForeground;
						
			// Conversation notifications are not shown while the app is in foreground
			if (msg_data.length() > 54 && msg_data.substring(2, 16).equals("conversationId"))
			{
				if (!showdialog) 
				{
                    // In the foreground a conversation message goes to native code with both
                    // boolean flags false, and nothing is posted.
                    NativeProcessNotification(base, text, msg_data, false, false);		
					return;
				}

                Utils.log("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                // In the background the notification's intent carries the message extras, local
                // false and runid set to the notification ID.
                Intent i = new Intent(context, App.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                i.putExtra("text", text);
                i.putExtra("base", base);
                i.putExtra("data", msg_data);
                i.putExtra("local", false);
                i.putExtra("runid", notificationID);
                pendingIntent = PendingIntent.getActivity(context, notificationID, i, 0);
			}
			else
			{
			    // Other messages reach native code either way; a notification is posted only when
			    // the app is in the background.
			    NativeProcessNotification(base, text, msg_data, false, showdialog);
                if(showdialog)
                {
                    Intent i = new Intent(context, App.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(context, notificationID, i, 0);
                }
                else
                    return;
            }
		}
		else
		{
			// Without an activity, the message travels in the launch intent's extras, marked as
			// not local.
			Intent i = new Intent(context, App.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("text", text);
			i.putExtra("base", base);
			i.putExtra("data", msg_data);
			i.putExtra("local", false);
			i.putExtra("runid", notificationID);
			pendingIntent = PendingIntent.getActivity(context, notificationID, i, 0);
		}

		showNotification(context, text, title, sound, badge, pendingIntent, null, notificationID);
	}

	@Override
    public void onMessageReceived( String from, Bundle data )
	{
        Utils.log("" + this + ".onMessageReceived() data = " + data);
		// Runs the shared handling with this service as the Context.
		handlePushNotification(this, data);
	}

    @SuppressLint("ApplySharedPref")
    @Keep
	public static void addLocalNotification(Context context, String text, String title, String data, String base, long timestamp, long every_sec, String sound, int badge)
	{
		if(context == null) return;
		// Needs non-empty text and base; otherwise nothing is scheduled or shown.
		if(text == null || text.isEmpty() || base == null || base.isEmpty()) return;
		
		int notificationID = generateNotificationId();
		long current_timestamp = Calendar.getInstance().getTimeInMillis();
		
		SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		// lastid counts request codes: the first call after a reset reads 0 and uses 1. commit
		// writes synchronously, so the next call sees the new value; the counter advances on the
		// immediate path too.
		int lastID = prefs.getInt("lastid", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lastid", lastID + 1);
		editor.commit();

        PendingIntent pendingIntent = null;

		// A timestamp in the future schedules a broadcast to LocalNotificationReceiver; a past or
		// current one is handled right away.
		if(timestamp > current_timestamp)
		{
			Intent i = new Intent(context, LocalNotificationReceiver.class);
			i.putExtra("text", text);
			i.putExtra("base", base);
			if(data != null && !data.isEmpty()) i.putExtra("data", data);
			if(title != null && !title.isEmpty()) i.putExtra("title", title);
			i.putExtra("sound", sound);
			i.putExtra("badge", badge);
			// Request code lastID + 1 gives each scheduled notification its own PendingIntent,
			// which cancelLocalNotifications rebuilds by the same code.
			pendingIntent = PendingIntent.getBroadcast(context, lastID + 1, i, 0);

			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			assert(am != null);

			// every_sec is converted to milliseconds, e.g. 60 becomes a 60000 ms repeat interval;
			// 0 or less schedules a single alarm.
			if(every_sec > 0)
				am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, every_sec * 1000, pendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
		}
		else
		{
			// An immediate notification goes only to native code while the app is in the
			// foreground.
			if(App.sActivity != null && App.sActivity.isForeground)
			{
                NativeProcessNotification(base, text, data, true, false);
				return;
			}
			else
			{
				// Otherwise it is posted now with local set to true, and tapping it opens App with
				// the message extras.
				Intent i = new Intent(context, App.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("local", true);
				i.putExtra("text", text);
				i.putExtra("base", base);
				if(data != null && !data.isEmpty()) i.putExtra("data", data);
				if(title != null && !title.isEmpty()) i.putExtra("title", title);
				i.putExtra("sound", sound);
				i.putExtra("badge", badge);
				pendingIntent = PendingIntent.getActivity(context, lastID + 1, i, 0);

				showNotification(context, text, title, sound, badge, pendingIntent, null, notificationID);
			}
		}
	}

    @SuppressLint("ApplySharedPref")
    @Keep
	public static void cancelLocalNotifications(Context context)
	{
        if(context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int lastID = prefs.getInt("lastid", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing lastid restarts numbering, so the next local notification again uses request
        // code 1.
        editor.remove("lastid");
        editor.commit();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        assert(am != null);

        // PendingIntent matching ignores extras, so a bare intent for the same receiver finds each
        // alarm by its request code alone.
        Intent i = new Intent(context, LocalNotificationReceiver.class);
        // Codes run from 0 through lastID, covering every code handed out since the last reset,
        // e.g. lastid 3 cancels codes 0 to 3.
        for(int notificationID = 0; notificationID <= lastID; notificationID++)
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, i, 0);
            am.cancel(pendingIntent);
            // getBroadcast with flags 0 creates a PendingIntent when none exists, so each one is
            // cancelled here as well as its alarm.
            pendingIntent.cancel();
        }
    }

    // ----------------------------------------------------------
    // getDeviceID
    // ----------------------------------------------------------
    @SuppressLint("ApplySharedPref")
    @Keep
	public static String getDeviceID(Context context, String projectID)
	{
        if (context == null) return "";

        String deviceID = "";
        // Registration is attempted only for a non-empty projectID and when the check on context
        // returns 0; otherwise the empty string is returned.
        if (!projectID.isEmpty() && com.google.android.gms.common.g.H(context) == 0)
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

            try
            {
                // A successful registration is cached under deviceid; if register throws
                // IOException, the last cached ID is returned instead, or the empty string when
                // none was stored.
                deviceID = gcm.register(projectID);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceid", deviceID);
                editor.commit();
            }
            catch (IOException e)
            {
                deviceID = prefs.getString("deviceid", "");
            }
        }

        return deviceID;
    }

    // ----------------------------------------------------------
    // storeNotificationFromIntent
    // ----------------------------------------------------------
    public static void storeNotificationFromIntent(Intent intent)
	{
        if (intent == null) return;
        Bundle data = intent.getExtras();
        if (data == null || data.isEmpty()) return;
        
		String text = data.getString("text");
		if (text == null || text.isEmpty()) return;
		
		String base = data.getString("base", "");
		String msg_data = data.getString("data", "");
		
		// Intents without a local extra are ignored, so only intents built with that extra reach
		// native code.
		if (data.get("local") == null) return;
		boolean local = data.getBoolean("local");

        NativeStoreNotification(base, text, msg_data, local);
	}
	
    // ----------------------------------------------------------
    // processNotificationFromIntent
    // ----------------------------------------------------------
    public static void processNotificationFromIntent(Intent intent)
	{
        if (intent == null) return;
        Bundle data = intent.getExtras();
        // An empty bundle is not rejected here, but it fails the text check below.
        if (data == null) return;
       
        String text = data.getString("text");
		if (text == null || text.isEmpty()) return;
		
		String base = data.getString("base", "");
		String msg_data = data.getString("data", "");
		
		if (data.get("local") == null) return;
		boolean local = data.getBoolean("local");
		
        // Passes the local flag through and sets the last argument to true, unlike the pushes
        // handled while the app is running.
        NativeProcessNotification(base, text, msg_data, local, true);
	}
}
