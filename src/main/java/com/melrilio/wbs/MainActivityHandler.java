/*
 * Applies requests to the activity. msg.what either toggles the keep-screen-on window flag (a
 * non-zero arg1 turns it on) or stores a game user id from msg.obj and then sends the push
 * registration to the backend.
 */
package com.melrilio.wbs;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class MainActivityHandler extends Handler {
	// Const strings and integers
	public static final String TAG = "GeneralHandler";

	// Handler Messages
	public static final int KEEP_SCREEN_ON = 1;
	public static final int REGISTER_PUSH_ACCOUNT_INFO = 2;
	
	private WeakReference<TrHeroMain> mActivity;

	public MainActivityHandler(TrHeroMain activity) {
		mActivity = new WeakReference<TrHeroMain>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case KEEP_SCREEN_ON:
			setKeepScreenOn( msg.arg1 != 0 );
			break;
			
		case REGISTER_PUSH_ACCOUNT_INFO:
			registerPushAccountInfo( msg );
			break;
		}
	}
	
	public void setKeepScreenOn(boolean keepScreenOn) {
		TrHeroMain theActivity = mActivity.get();
		
		if (keepScreenOn) {
			theActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			theActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public void registerPushAccountInfo(Message msg) {
		TrHeroMain theActivity = mActivity.get();
		// obj must be a String; it is stored first so the field is set when
		// sendRegistrationIdToBackend runs.
		theActivity.mGameUserId = (String)msg.obj;
		theActivity.sendRegistrationIdToBackend();
	}
}
