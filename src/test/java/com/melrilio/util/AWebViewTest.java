/*
 * Checks AWebViewLauncher's overlay WebViews on TrHeroMain and AWebViewActivity under Robolectric.
 * Overlays are read back as the last loaded URL of each WebView child, in view order. The tests
 * cover open, close, hide and restore, and the activity's start URL and closing at the exit URL.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.melrilio.wbs.Host;
import com.melrilio.wbs.TrHeroMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AWebViewTest {
	private static final String[] KEYS = { "a", "b" }, VALUES = { "1", "2" }, NONE = {};

	private static List<String> overlayUrls(TrHeroMain main) {
		// The looper is idled first so that posted view work has been applied before the children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = main.findViewById(android.R.id.content);
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				urls.add(shadowOf((WebView) content.getChildAt(i)).getLastLoadedUrl());
			}
		}
		return urls;
	}

	@Test
	public void overlaysOpenCloseAndRestore() {
		TrHeroMain main = Host.startMain();
		int first = AWebViewLauncher.execute(false, 10, 20, 300, 200, "http://localhost/a", "http://localhost/exit", KEYS, VALUES);
		int second = AWebViewLauncher.execute(false, 0, 0, 100, 50, "http://localhost/b", "http://localhost/exit", NONE, NONE);
		// Overlay calls return nonzero, distinct ids, which closeView takes later.
		assertTrue(first != 0 && second != 0);
		assertNotEquals(first, second);
		// Post data is added as a query string, and empty arrays give the bare URL.
		assertEquals(List.of("http://localhost/a?a=1&b=2", "http://localhost/b"), overlayUrls(main));
		ViewGroup content = main.findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		// The x, y, width and height arguments become the left margin, top margin, width and
		// height.
		assertEquals(List.of(10, 20, 300, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));

		AWebViewLauncher.closeView(first);
		assertEquals(List.of("http://localhost/b"), overlayUrls(main));
		int third = AWebViewLauncher.execute(false, 0, 0, 100, 50, "http://localhost/c", "http://localhost/exit", NONE, NONE);
		// With true, closeAllViews hides the overlays for restoreAllViews. The overlay closed
		// earlier by id does not come back, and order is kept.
		AWebViewLauncher.closeAllViews(true);
		assertEquals(List.of(), overlayUrls(main));
		AWebViewLauncher.restoreAllViews();
		assertEquals(List.of("http://localhost/b", "http://localhost/c"), overlayUrls(main));
		AWebViewLauncher.closeView(third);
		assertEquals(List.of("http://localhost/b"), overlayUrls(main));

		// With false, closeAllViews leaves nothing to restore.
		AWebViewLauncher.closeAllViews(false);
		AWebViewLauncher.restoreAllViews();
		assertEquals(List.of(), overlayUrls(main));
	}

	@Test
	public void newActivityLoadsWithPostDataAndFinishesAtExitUrl() {
		TrHeroMain main = Host.startMain();
		// Asking for a new activity returns 0 and starts AWebViewActivity instead of adding an
		// overlay.
		assertEquals(0, AWebViewLauncher.execute(true, 0, 0, 0, 0, "http://localhost/a", "http://localhost/exit", KEYS, VALUES));
		Intent intent = shadowOf(main).getNextStartedActivity();
		AWebViewActivity activity = Robolectric.buildActivity(AWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost/a?a=1&b=2", shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost/next", null);
		assertTrue(!activity.isFinishing());
		// A URL that starts with the exit URL, even with a query added, finishes the activity.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost/exit?done=1", null);
		assertTrue(activity.isFinishing());
	}
}
