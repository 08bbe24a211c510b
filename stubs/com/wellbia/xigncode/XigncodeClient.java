/*
 * Stand-in for the XIGNCODE anti-cheat client, a device-side service that can't be had here. It
 * holds only what the game calls: one client whose session cookie is made once, when it starts.
 */
package com.wellbia.xigncode;

import java.util.UUID;

public class XigncodeClient {
	private static XigncodeClient sInstance = null;

	private final String mCookie = UUID.randomUUID().toString();

	public static synchronized XigncodeClient getInstance() {
		if (sInstance == null) {
			sInstance = new XigncodeClient();
		}
		return sInstance;
	}

	/** The anti-cheat session cookie of this client. */
	public String getCookie() {
		return mCookie;
	}
}
