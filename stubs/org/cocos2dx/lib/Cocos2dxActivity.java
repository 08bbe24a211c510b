/*
 * Stand-in for the cocos2d-x engine's activity, which is not part of this project. It holds only
 * what the game's Java code calls on it; there is no GL view and no GL thread here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/** The running activity. */
	public static Context getContext() {
		return sContext;
	}

	/** There is no GL thread here, so the Runnable runs at once on the caller's thread. */
	public void runOnGLThread(Runnable runnable) {
		// Cocos2d-x instead queues the Runnable on its GL view and returns before it runs.
		runnable.run();
	}
}
