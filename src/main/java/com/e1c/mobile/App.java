package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: loads the engine library, keeps the live instance for the classes that
 * need an activity, and hands notification intents on to PushNotificationService.
 */
public class App extends Activity {

	static {
		System.loadLibrary("engine");
	}

	public static App sActivity;

	public boolean isForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		PushNotificationService.storeNotificationFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		PushNotificationService.processNotificationFromIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BillingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (sActivity == this)
			sActivity = null;
		super.onDestroy();
	}
}
