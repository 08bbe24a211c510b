/*
 * Helpers shared by the tests. startMain drains the main looper so the work setup posted has run,
 * and runMainUntil sleeps between drains so worker threads can post their results.
 */
package com.melrilio.wbs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Test helpers: start TrHeroMain, run the main looper while worker threads finish, read the log. */
public final class Host {
	public static TrHeroMain startMain() {
		TrHeroMain main = Robolectric.buildActivity(TrHeroMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Runs the main looper until the condition holds, waiting up to 5 s for worker threads. */
	public static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	public static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Searches every log message since the last ShadowLog.clear() for a substring, so
			// callers clear first when an older line could match.
			if (item.msg.contains(text)) return true;
		}
		return false;
	}
}
