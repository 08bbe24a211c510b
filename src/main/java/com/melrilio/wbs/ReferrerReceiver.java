/*
 * Handles the Play Store install-referrer broadcast. It URL-decodes the referrer extra, splits it
 * into &-separated key=value pairs and saves the utm_source value to the default shared
 * preferences as referrer_user; the other pairs are only logged.
 */
package com.melrilio.wbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {
	 private static final String TAG = "TrHeroMain";
	 
	 @Override
	 public void onReceive(Context context, Intent intent) {

		 EasyLog.logDebug(TAG, "Android Test Referrer 00");
		 if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			 return;
		 }
	    
		 // 여기에서 전달받은 referrer에 대해 처리를 해야 함
	    
		 // 예제 : referrer정보 얻는 방법
		 String strReferrer = intent.getStringExtra("referrer");
		 EasyLog.logDebug(TAG, "Android Test Referrer 01 strReferrer:" + strReferrer);
		 try {
			 if(strReferrer != null && strReferrer.equals("") == false) {
					Map<String, String> referralParams = new HashMap<String, String>();
					strReferrer = URLDecoder.decode(strReferrer, "UTF-8");
					EasyLog.logDebug(TAG, "Android Test Referrer 02 decode strReferrer:" + strReferrer);
					String[] params = strReferrer.split("&");
					for (String strSource : params) {
						// With "a=b=c" the split gives three parts and only a→b is kept;
						// "utm_source=play&x=y" stores "play".
						String[] pair = strSource.split("=");
						// A pair without '=' or without a value is skipped.
						if (pair.length < 2) continue;
						referralParams.put(pair[0], pair[1]);
						EasyLog.logDebug(TAG, "Android Test Referrer 03 strSource pair[0]:" + pair[0] + ", pair[1]:" + pair[1]);
					    if(pair[0].equals("utm_source")) {
					    	// commit writes synchronously; if utm_source appears twice, the last
					    	// value wins.
					    	SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
					    	SharedPreferences.Editor editor = mPref.edit();
					    	editor.putString("referrer_user", pair[1]);
					    	editor.commit();
					    }
					}
			 } else {
				 EasyLog.logDebug(TAG, "Android Test Referrer 00 strReferrer NULL");
			 }
		 } catch (Exception e) {
			 // A failure such as a bad encoding is printed and dropped, and any pairs after it are
			 // skipped.
			 e.printStackTrace();
		 }
	 }
}
