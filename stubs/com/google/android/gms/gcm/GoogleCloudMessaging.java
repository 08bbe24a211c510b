/*
 * Stand-in for Google Cloud Messaging, a push service that can't be had here. register() answers
 * a registration id derived from the app's package and the sender ids, as the service gives one
 * id per app and sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		String key = mContext.getPackageName() + "/" + Arrays.toString(senderIds);
		// Makes no network call and never throws, unlike GCM's real register().
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
	}
}
