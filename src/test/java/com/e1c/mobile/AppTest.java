/*
 * Checks that App passes notification intents to the engine. An intent with only a text extra
 * causes no engine call, and a notification intent at launch goes to NativeStoreNotification. One
 * delivered through newIntent while paused goes to NativeProcessNotification. App.sActivity and
 * isForeground are checked along the lifecycle.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static Intent notification(String text) {
		return new Intent().putExtra("text", text).putExtra("base", "b1").putExtra("data", "d").putExtra("local", true);
	}

	@Test
	public void startHandsNotificationsToTheEngine() {
		try (EngineLog log = new EngineLog()) {
			Robolectric.buildActivity(App.class, new Intent().putExtra("text", "not ours")).setup();
			assertTrue(log.lines().isEmpty());
			ActivityController<App> controller = Robolectric.buildActivity(App.class, notification("at start")).setup();
			App app = controller.get();
			assertSame(app, App.sActivity);
			assertTrue(app.isForeground);
			assertEquals("NativeStoreNotification b1 at start d true", log.find("NativeStoreNotification"));

			controller.pause();
			assertFalse(app.isForeground);
			controller.newIntent(notification("later"));
			// The extra last value differs from the stored case and is recorded while the activity
			// is paused.
			assertEquals("NativeProcessNotification b1 later d true true", log.find("NativeProcessNotification"));

			controller.stop().destroy();
			assertNull(App.sActivity);
		}
	}
}
