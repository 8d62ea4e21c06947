/*
 * Drives PushNotificationService under Robolectric with the app not running, paused or resumed,
 * and checks where each message ends up: as a shown notification, as a call to the engine, or
 * both. Remote messages arrive as service start intents whose extras are the payload. Local ones
 * go through addLocalNotification and, when timed for later, through the shadow alarm manager.
 * Engine calls are checked by searching an EngineLog opened in try-with-resources around the calls
 * that produce them.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
	/**
	 * A data payload carrying a conversationId: in the background such a payload is shown with its
	 * data instead of going to the engine, while in the foreground it is processed like any other.
	 */
	private static final String CHAT = "{\"conversationId\":\"0f8fad5b-d9cb-469f-a165-70867728950e\",\"n\":1}";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void appNotRunning() {
		// Makes every test start with the app not running; tests that need it running build App
		// themselves.
		App.sActivity = null;
	}

	/** GCM delivers a message from sender 42 to PushNotificationService. */
	private void push(String... keyValues) {
		// The "from" extra is the sender; GcmListenerService removes it before onMessageReceived,
		// so only the remaining extras form the payload.
		Intent intent = new Intent(ctx, PushNotificationService.class).putExtra("from", "42");
		// keyValues holds key then value pairs, so its length must be even.
		for (int i = 0; i < keyValues.length; i += 2)
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		// startCommand runs onStartCommand synchronously, so the assertions right after push
		// already see its effects.
		Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String extra(Notification n, String key) {
		// Throws NullPointerException when the notification lacks that extra, which fails the
		// test.
		return n.extras.getCharSequence(key).toString();
	}

	/** The intent the notification opens; it must open App. */
	private static Intent opens(Notification n) {
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	private static long inAMinute() {
		// One minute ahead, so the notification is scheduled rather than shown at once.
		return Calendar.getInstance().getTimeInMillis() + 60000;
	}

	@Test
	public void pushWithAppNotRunningShowsNotificationThatStartsAppWithPayload() {
		// Without "text" nothing is shown, even though base and data are present.
		push("base", "B", "data", "D");
		assertTrue(shown().isEmpty());
		push("text", "Hello", "title", "News", "base", "B", "data", "D", "badge", "3");
		Notification n = shown().get(0);
		assertEquals("News", extra(n, Notification.EXTRA_TITLE));
		assertEquals("Hello", extra(n, Notification.EXTRA_TEXT));
		// The "badge" string "3" becomes the notification number 3.
		assertEquals(3, n.number);
		try (EngineLog log = new EngineLog()) {
			// Only launching App with the notification's intent hands base, text and data to the
			// engine.
			Robolectric.buildActivity(App.class, opens(n)).setup();
			assertNotNull(log.find("NativeStoreNotification B Hello D false"));
		}
	}

	@Test
	public void pushWithAppInBackgroundGoesToEngineAndNotificationBringsAppToFront() {
		// setup then pause leaves the app in the background.
		Robolectric.buildActivity(App.class).setup().pause();
		try (EngineLog log = new EngineLog()) {
			push("text", "Hello", "base", "B", "data", "D");
			// Compared with the foreground test, only the last word differs: true here, false
			// there.
			assertNotNull(log.find("NativeProcessNotification B Hello D false true"));
		}
		Notification n = shown().get(0);
		assertEquals(ctx.getString(R.string.app_name), extra(n, Notification.EXTRA_TITLE));
		// Masks out SINGLE_TOP so the check passes whatever other flags are set; with it an
		// existing App instance is brought forward instead of a new one being stacked.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, opens(n).getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Test
	public void pushWithAppInForegroundGoesOnlyToEngine() {
		Robolectric.buildActivity(App.class).setup();
		try (EngineLog log = new EngineLog()) {
			push("text", "Hello", "base", "B", "data", "D");
			push("text", "Chat", "base", "B", "data", CHAT);
			assertNotNull(log.find("NativeProcessNotification B Hello D false false"));
			assertNotNull(log.find("NativeProcessNotification B Chat " + CHAT + " false false"));
		}
		assertTrue(shown().isEmpty());
	}

	@Test
	public void conversationInBackgroundIsShownWithPayloadInsteadOfProcessed() {
		Robolectric.buildActivity(App.class).setup().pause();
		try (EngineLog log = new EngineLog()) {
			push("text", "Chat", "base", "B", "data", CHAT);
			// With a conversationId in the background, the engine gets no call at all.
			assertNull(log.find("NativeProcessNotification"));
		}
		assertEquals(CHAT, opens(shown().get(0)).getStringExtra("data"));
	}

	@Test
	public void getDeviceIdRegistersAndKeepsTheToken() {
		// Without the com.google.android.gms package the availability check fails and the ID is
		// empty.
		assertEquals("", PushNotificationService.getDeviceID(ctx, "123456789"));
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(ctx.getPackageManager()).installPackage(gms);
		String id = PushNotificationService.getDeviceID(ctx, "123456789");
		assertFalse(id.isEmpty());
		assertEquals(id, PushNotificationService.getDeviceID(ctx, "123456789"));
		// The kept token comes back even for a sender that register would refuse.
		assertEquals(id, PushNotificationService.getDeviceID(ctx, "not-a-number"));
	}

	@Test
	public void localNotificationForNowGoesToEngineInForegroundAndIsShownInBackground() {
		ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		try (EngineLog log = new EngineLog()) {
			// A time of 0 means now; in the foreground the first flag is true for a local
			// notification.
			PushNotificationService.addLocalNotification(ctx, "Hi", "T", "D", "B", 0, 0, null, 0);
			assertNotNull(log.find("NativeProcessNotification B Hi D true false"));
			assertTrue(shown().isEmpty());
			app.pause();
			PushNotificationService.addLocalNotification(ctx, "Hi", "T", "D", "B", 0, 0, null, 0);
			// newIntent delivers the notification's intent to the running activity, as a tap
			// would; only then does the engine get the call ending in true.
			app.newIntent(opens(shown().get(0)));
			assertNotNull(log.find("NativeProcessNotification B Hi D true true"));
		}
	}

	@Test
	public void localNotificationForNowWithAppNotRunningIsShown() {
		PushNotificationService.addLocalNotification(ctx, "Hi", "T", "D", "B", 0, 0, null, 0);
		assertTrue(opens(shown().get(0)).getBooleanExtra("local", false));
	}

	@Test
	public void localNotificationForLaterIsShownWhenItsAlarmReachesTheReceiver() {
		// An empty base schedules no alarm, as the next check shows.
		PushNotificationService.addLocalNotification(ctx, "Hi", "T", "D", "", inAMinute(), 0, null, 0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// An intent with no extras must neither throw nor show anything; the empty check below
		// covers this too.
		new LocalNotificationReceiver().onReceive(ctx, new Intent());
		PushNotificationService.addLocalNotification(ctx, "Hi", "T", "D", "B", inAMinute(), 0, "bell", 2);
		assertTrue(shown().isEmpty());
		// The broadcast is delivered through the main looper, so it is idled before the
		// notification is read.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shown().get(0);
		assertEquals("T", extra(n, Notification.EXTRA_TITLE));
		assertEquals(2, n.number);
		// The sound name "bell" becomes a content URI under the soundasset authority.
		assertEquals("content://com.e1c.mobile.soundasset/sounds/bell", n.sound.toString());
		Intent intent = opens(n);
		assertTrue(intent.getBooleanExtra("local", false));
		assertEquals("D", intent.getStringExtra("data"));
	}

	@Test
	public void repeatingLocalNotificationIsScheduledUntilCancelled() {
		PushNotificationService.addLocalNotification(ctx, "Once", "T", "D", "B", inAMinute(), 0, null, 0);
		// A repeat of 90 seconds becomes an interval of 90000 ms.
		PushNotificationService.addLocalNotification(ctx, "Again", "T", "D", "B", inAMinute(), 90, null, 0);
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// The order of scheduled alarms is not relied on.
		ScheduledAlarm repeating = scheduled.get(0).interval > 0 ? scheduled.get(0) : scheduled.get(1);
		assertEquals(90000, repeating.interval);
		// Cancelling removes one-shot and repeating alarms alike.
		PushNotificationService.cancelLocalNotifications(ctx);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
