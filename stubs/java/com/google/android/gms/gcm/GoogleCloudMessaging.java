package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for Google Play services' GCM client, which no registry serves. register() takes the
 * place of the registration server: it issues a token for this install and the sender ids, keeps
 * it in the app's preferences and gives the same one on the next call; a sender id that is not a
 * number is refused with an IOException, as the server refuses an invalid sender.
 */
public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		for (String id : senderIds)
			if (id == null || !id.matches("[0-9]+"))
				throw new IOException("INVALID_SENDER");

		String key = "token:" + String.join(",", senderIds);
		SharedPreferences prefs = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String token = prefs.getString(key, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
