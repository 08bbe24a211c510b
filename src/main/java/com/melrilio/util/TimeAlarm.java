/*
 * Receives the alarms set by pushMessage and, unless the app is in the foreground, posts a
 * status-bar notification that shows the Title and Msg extras and opens TrHeroMain when tapped.
 */
package com.melrilio.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrilio.wbs.R;
import com.melrilio.wbs.TrHeroMain;

import java.util.List;

public class TimeAlarm extends BroadcastReceiver {
	NotificationManager nm;
	/**
	 * Incremented for each notification so each gets its own id and none replaces an earlier one;
	 * it starts again at 0 when the process restarts.
	 */
	static int sNextNotificationId = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Skip the notification while the app itself is in the foreground
		List<RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		for (RunningAppProcessInfo info : pids) {
			if (info.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				continue;
			
			Log.i("Foreground App", info.processName);
			
			// If this package is in the foreground, the user is already in the app, so nothing is
			// shown.
			if (info.processName.equals("com.melrilio.wbs"))
				return;
		}
		
		nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Bundle extras = intent.getExtras();
		CharSequence title = extras.getString("Title");
		CharSequence message = extras.getString("Msg");
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent
		// that launches the main activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, TrHeroMain.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notif = new Notification(R.drawable.icon, message,
				System.currentTimeMillis());

		notif.setLatestEventInfo(context, title, message, contentIntent);
		
		nm.notify(sNextNotificationId++, notif);
	}

}
