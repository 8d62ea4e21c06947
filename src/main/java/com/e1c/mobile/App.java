/*
 * Connects the activity to the rest of the program. onCreate records the live instance in
 * sActivity and installs a process-wide CookieHandler that reads and writes cookies through
 * CookieManager. The launch intent and later intents go to PushNotificationService, and activity
 * results go to BillingHelper. isForeground follows onResume and onPause.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The launcher activity: loads the engine library, keeps the live instance for the classes that
 * need an activity, keeps HTTP cookies in CookieManager (which clearCookies empties), and hands
 * notification intents on to PushNotificationService.
 */
public class App extends Activity {

	static {
		// Runs once when the class is loaded, before onCreate, so the engine's native methods are
		// linked before any instance uses them.
		System.loadLibrary("engine");
	}

	public static App sActivity;

	public boolean isForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		// CookieHandler.setDefault is process-wide, so each onCreate replaces the handler that any
		// earlier instance installed.
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
				String cookie = CookieManager.getInstance().getCookie(uri.toString());
				// When no cookie is stored for the URI, the empty map adds no Cookie header to the
				// request.
				return cookie == null ? Collections.<String, List<String>>emptyMap() : Collections.singletonMap("Cookie", Collections.singletonList(cookie));
			}

			@Override
			public void put(URI uri, Map<String, List<String>> responseHeaders) {
				// Header names are matched case-insensitively, and each Set-Cookie value is stored
				// separately under the same URI.
				for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
					if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
						for (String value : header.getValue())
							CookieManager.getInstance().setCookie(uri.toString(), value);
			}
		});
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
		// A newer instance may already have replaced sActivity in its own onCreate, so this
		// instance clears only its own reference.
		if (sActivity == this)
			sActivity = null;
		super.onDestroy();
	}
}
