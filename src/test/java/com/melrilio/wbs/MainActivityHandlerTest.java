/*
 * Checks two TrHeroMain static calls. For jniSetKeepScreenOn, the window flag is read after the
 * main looper runs. jniRegisterPushAccountInfo is checked against a local PushBackend, both while
 * it runs and after it stops.
 */
package com.melrilio.wbs;

import static com.melrilio.wbs.Host.logged;
import static com.melrilio.wbs.Host.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.melrilio.backend.PushBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHandlerTest {
	@Test
	public void keepScreenOnSetsAndClearsTheWindowFlag() {
		TrHeroMain main = Host.startMain();
		TrHeroMain.jniSetKeepScreenOn(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TrHeroMain.jniSetKeepScreenOn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void pushAccountsReachTheBackendAndFailureIsLogged() throws Exception {
		TrHeroMain main = Host.startMain();
		// The backend listens on the port of the push_backend_url setting, so the app's posts land
		// in this instance.
		PushBackend backend = new PushBackend(Uri.parse(main.getString(R.string.push_backend_url)).getPort());
		Map<String, String> registrations = backend.getRegistrations();
		try {
			TrHeroMain.jniRegisterPushAccountInfo("u1");
			TrHeroMain.jniRegisterPushAccountInfo("u2");
			runMainUntil(() -> registrations.size() == 2);
		} finally {
			backend.stop();
		}
		assertNotNull(registrations.get("u1"));
		assertEquals(registrations.get("u1"), registrations.get("u2"));

		TrHeroMain.jniRegisterPushAccountInfo("u3");
		runMainUntil(() -> logged("sendRegistrationIdToBackend() failed"));
		// With the backend stopped the post fails, but the test still expects the user id to be
		// kept.
		assertEquals("u3", main.mGameUserId);
	}
}
