/*
 * Runs AVideoActivity under Robolectric, started from the intent that PlatformUtil.playVideo asks
 * TrHeroMain to launch. The setup digs the VideoView out of the view tree. The tests then check
 * the clip, its size and its state, that the stop dialog opens on taps and on the back key, and
 * that its answers, pause/resume and video completion act as expected.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.melrilio.wbs.Host;
import com.melrilio.wbs.R;
import com.melrilio.wbs.TrHeroMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AVideoActivityTest {
	private ActivityController<AVideoActivity> controller;
	private AVideoActivity activity;
	private VideoView video;

	@Before
	public void playVideo() {
		TrHeroMain main = Host.startMain();
		PlatformUtil.playVideo("intro", 0.5f, 1.0f);
		controller = Robolectric.buildActivity(AVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		// Advances the main looper clock by 500 ms, so posted work due by then has run before the
		// view tree is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The VideoView is the first child of the first child of the content view.
		video = (VideoView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private void click(int button) {
		// Idles the looper after the click so the handlers the click posts have run before the
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheClipScaledAndStopDialogAnswers() {
		// Asking for "intro" is expected to play the R.raw.trhero clip, at 512 by 576.
		assertEquals("android.resource://com.melrilio.wbs/" + R.raw.trhero, shadowOf(video).getVideoURIString());
		assertEquals(512, video.getLayoutParams().width);
		assertEquals(576, video.getLayoutParams().height);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
		activity.onTouchEvent(tap);
		activity.onTouchEvent(tap);
		// Two taps open only one dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The negative answer keeps the activity running.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Two back presses add exactly one more dialog, for two in all.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeKeepThePositionAndTheEndFinishes() {
		video.seekTo(1500);
		controller.pause().resume();
		// The seek position survives pause and resume, and the video is back in the START state.
		assertEquals(1500, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// Firing the completion listener by hand finishes the activity.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}
}
