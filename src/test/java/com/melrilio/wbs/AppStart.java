/*
 * Lets TrHeroMain start under Robolectric with a billing service to bind to. installPlayStore
 * needs both registrations. The resolve info makes the package manager find a service for the bind
 * intent, and the bind mapping makes bindService hand back the InAppBillingStandIn as the binder.
 * BillingTest removes the resolve info to get a failed setup.
 */
package com.melrilio.wbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the host. It registers the Play Store's billing stand-in for the
 * billing bind intent, as the device would, and starts TrHeroMain until billing setup has
 * finished. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Its package name is also set on the bind intent, so the intent, the resolve info and the
	 * bound component all name the same package.
	 */
	public static final ComponentName PLAY_STORE = new ComponentName("com.android.vending", "InAppBillingService");

	/** Registers a new Play Store stand-in for the billing bind intent and returns it. */
	public static InAppBillingStandIn installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PLAY_STORE.getPackageName());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PLAY_STORE.getPackageName();
		info.serviceInfo.name = PLAY_STORE.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, PLAY_STORE, store);
		return store;
	}

	@Test
	public void start() {
		// Prints Robolectric's captured log to standard output so a run shows the app's log lines.
		ShadowLog.stream = System.out;
		installPlayStore();
		Robolectric.buildActivity(TrHeroMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
