/*
 * Checks PlatformUtil's static methods under Robolectric by reading their effects back from the
 * shadows that recorded them, such as started intents, dialogs, alarms, notifications and the log.
 * Every test first starts TrHeroMain through Host.startMain, so the methods have a running
 * activity to act on. idle() is called wherever the expected effect only appears after the main
 * looper runs queued work. Kill checks use ShadowProcess, which records a kill of the test's own
 * pid instead of ending the test process.
 */
package com.melrilio.util;

import static com.melrilio.wbs.Host.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.melrilio.wbs.EasyLog;
import com.melrilio.wbs.Host;
import com.melrilio.wbs.TrHeroMain;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilTest {
	private TrHeroMain main;

	@Before
	public void setUp() {
		main = Host.startMain();
		// Starts each test with no recorded kills, so wasKilled reports only kills made during
		// that test.
		ShadowProcess.clearKilledProcesses();
	}

	/**
	 * Runs everything queued on the main looper, which posted UI work such as dialogs and
	 * broadcasts needs before its effect can be seen.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deviceAndAppFacts() {
		// The arguments are total, free and available blocks. The expected value is the 250
		// available blocks times the shadow's block size, so free blocks that are not available
		// must not count.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
		assertEquals(250L * ShadowStatFs.BLOCK_SIZE, PlatformUtil.jniGetCurrentDiskFreeSpace());
		assertEquals(1, PlatformUtil.jniGetAppVersionCode());
		assertEquals("1.0", PlatformUtil.jniGetAppVersionName());
		// The build values are set after the activity started, so the test expects the getters to
		// read them at call time.
		ShadowBuild.setModel("Pixel 9");
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setVersionRelease("15");
		assertEquals("Pixel 9", PlatformUtil.jniGetDeviceModelName());
		assertEquals("Google", PlatformUtil.jniGetDeviceManufacturer());
		assertEquals("15", PlatformUtil.jniGetDeviceOSVersion());
	}

	@Test
	public void kakaoNameEncodeGivesUtf8() {
		byte[] korean = "김용사 Hero".getBytes(StandardCharsets.UTF_8);
		// Valid UTF-8 comes back byte for byte, and empty and null input both give an empty array,
		// never null.
		assertArrayEquals(korean, PlatformUtil.jniKakaoNameEncode(korean));
		assertArrayEquals(new byte[0], PlatformUtil.jniKakaoNameEncode(new byte[0]));
		assertArrayEquals(new byte[0], PlatformUtil.jniKakaoNameEncode(null));
	}

	@Test
	public void openWebViewStartsViewOfUrl() {
		PlatformUtil.jniOpenWebView("http://localhost/notice");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/notice"), intent.getData());
	}

	@Test
	public void quitDialogKillsThroughTheNativeGameOnYesOnly() throws InterruptedException {
		PlatformUtil.jniOpenDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(com.melrilio.wbs.R.string.dialog_killprocess_content), shadowOf(dialog).getMessage());
		// Negative only dismisses: the dialog closes and no kill is recorded.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// The second call comes from a plain thread that is not the UI thread, and the test
		// expects its dialog to be showing once the main looper has run.
		Thread nativeThread = new Thread(PlatformUtil::jniOpenDialog);
		nativeThread.start();
		nativeThread.join();
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Positive is expected to log the urgent-kill call and kill the app's own pid.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(logged("jniKillUrgentOS() called."));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Clearing first makes the next check prove that jniKillOSProcess kills on its own,
		// without the dialog.
		ShadowProcess.clearKilledProcesses();
		PlatformUtil.jniKillOSProcess();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void showToastShowsText() {
		PlatformUtil.jniShowToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localNotificationsAreScheduledCancelledAndPosted() throws Exception {
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// The arguments are title, text, delay in seconds and a key that popMessage later cancels
		// by.
		PlatformUtil.pushMessage("Stamina", "Stamina is full", 3600, "stamina");
		PlatformUtil.pushMessage("Gift", "A gift arrived", 60, "gift");
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// Alarm order isn't relied on: the later trigger must be the 3600 s one, since the gift
		// fires after 60 s.
		ScheduledAlarm stamina = scheduled.get(0).getTriggerAtMs() > scheduled.get(1).getTriggerAtMs() ? scheduled.get(0) : scheduled.get(1);
		assertEquals(AlarmManager.RTC_WAKEUP, stamina.getType());
		// 3600 s becomes 3,600,000 ms after now, and 5 s of slack covers the time between reading
		// the clock and scheduling.
		assertTrue(Math.abs(stamina.getTriggerAtMs() - now - 3600 * 1000L) < 5000);
		PlatformUtil.popMessage("gift");
		// Cancelling by the gift key removes that alarm only.
		assertEquals(List.of(stamina), shadowOf(alarms).getScheduledAlarms());

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityManager activities = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		RunningAppProcessInfo process = new RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(activities).setProcesses(List.of(process));
		// Firing the alarm while the app's process is in the foreground is expected to post no
		// notification.
		stamina.operation.send();
		idle();
		assertEquals(0, shadowOf(notifications).size());

		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		// With the process cached, each firing posts its own notification, so two sends give two.
		stamina.operation.send();
		stamina.operation.send();
		idle();
		assertEquals(2, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Stamina", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(TrHeroMain.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playVibrationVibratesOneSecond() {
		PlatformUtil.playVibration();
		assertEquals(1000, shadowOf((android.os.Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void installReferrerKeepsUtmSourceOnce() {
		// The referrer extra arrives URL-encoded and decodes to
		// utm_source=newsletter&utm_medium=email. Only the utm_source value is expected back.
		main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
		idle();
		// A later broadcast aimed straight at ReferrerReceiver with another action must not
		// replace the stored value.
		main.sendBroadcast(new Intent("com.example.OTHER").setClass(main, com.melrilio.wbs.ReferrerReceiver.class)
				.putExtra("referrer", "utm_source%3Dother"));
		idle();
		assertEquals("newsletter", PlatformUtil.jniGetReferrer());
		// The referrer is handed out once, and a second read gives an empty string.
		assertEquals("", PlatformUtil.jniGetReferrer());
	}

	@Test
	public void xigncodeCookieComesFromTheClient() {
		assertEquals(XigncodeClient.getInstance().getCookie(), PlatformUtil.jniGetXigncodeCookie());
	}

	@Test
	public void easyLogWritesDebugLinesInDevelopmentBuild() {
		// The debug line is expected only because this is not a publishing build and debug log
		// mode is on.
		assertFalse(TrHeroMain.nativeIsPub());
		assertTrue(EasyLog.isDebugLogMode());
		EasyLog.logDebug("Test", "debug line");
		assertTrue(logged("[EL::Dbg] debug line"));
	}
}
