/*
 * Static helpers, most prefixed jni, that report device, app-version, disk-space and referrer
 * details, or show toasts, dialogs, web pages, video and vibration, or end the process.
 * pushMessage schedules an alarm broadcast to TimeAlarm, and popMessage cancels it by rebuilding a
 * matching intent. Most calls reach the system through TrHeroMain.getContext(), which is cast to
 * the TrHeroMain activity wherever work is posted to the UI thread.
 */
package com.melrilio.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melrilio.wbs.EasyLog;
import com.melrilio.wbs.R;
import com.melrilio.wbs.TrHeroMain;
import com.wellbia.xigncode.XigncodeClient;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class PlatformUtil {
	
	private static final String TAG = "PlatformUtil";
	
	// The static field, used when playing the vibrator
	private static final int VIBRATION_PLAY_TIME = 1000; 
	
	private static NotificationManager mNM;

    public static long jniGetCurrentDiskFreeSpace () {
		
		// Measures the partition that holds the app data directory.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		// Free bytes are the available blocks times the block size, computed as a long: 250,000
		// blocks of 4096 bytes give 1,024,000,000.
		return (availableBlocks * blockSize);
	}
    
    public static int jniGetAppVersionCode () {
		EasyLog.logDebug(TAG, "jniGetAppVersionCode() called.");
		return getAppVersionCode (TrHeroMain.getContext());
	}
    
    /**
     * Decodes the bytes with the platform default charset and re-encodes them as UTF-8. Null or
     * empty input yields an empty array, and null is returned only if UTF-8 is reported as
     * unsupported.
     */
    public static byte[] jniKakaoNameEncode(byte[] aWritablePartNamePtr){
    	EasyLog.logDebug(TAG, "Android Test jniKakaoNameEncode() called.");
		if( aWritablePartNamePtr != null && aWritablePartNamePtr.length != 0){
		    String strWritablePartNamePtr; // The writable part name for encoding from aWritablePartNamePtr to UTF-8
		    strWritablePartNamePtr = new String(aWritablePartNamePtr);
			try {
				return strWritablePartNamePtr.getBytes( "UTF8" );
			} catch (UnsupportedEncodingException e) {
				
			}
		}	
		else{
		    String strWritablePartNamePtr; // The writable part name for encoding from aWritablePartNamePtr to UTF-8
		    strWritablePartNamePtr = aWritablePartNamePtr == null ? "" : new String(aWritablePartNamePtr);
			try {
				return strWritablePartNamePtr.getBytes( "UTF8" );
			} catch (UnsupportedEncodingException e) {
			}
		}
		return null;
    }
    
    public static String jniGetAppVersionName () {
		EasyLog.logDebug(TAG, "jniGetAppVersionName() called.");
		return getAppVersionName (TrHeroMain.getContext());
	}
    
    public static String jniGetDeviceModelName () {
		EasyLog.logDebug(TAG, "jniGetDeviceModelName() called.");
		return Build.MODEL;
	}
    
    public static String jniGetDeviceManufacturer () {
		EasyLog.logDebug(TAG, "jniGetDeviceManufacturer() called.");
		return Build.MANUFACTURER;
	}

    public static String jniGetDeviceOSVersion () {
		EasyLog.logDebug(TAG, "jniGetDeviceOSVersion() called.");
    	return Build.VERSION.RELEASE;
    }
    
    public static void jniOpenWebView(String url){
    	EasyLog.logDebug(TAG, "jniOpenWebView() called. url: " + url);
    	openWebView(url);
    }
    
    public static void jniOpenDialog(){
    	EasyLog.logDebug(TAG, "jniOpenDialog() called.");
    	((TrHeroMain) TrHeroMain.getContext()).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			openDialog();
    		}
    	});
    }    
  
    public static void jniKillOSProcess(){
    	EasyLog.logDebug(TAG, "jniKillOSProcess() called.");
    	killOSProcess();
    }
    
    /**
     * Unlike jniKillOSProcess, which goes through TrHeroMain.nativeAppKillProcess, this ends the
     * process at once.
     */
    public static void jniKillUrgentOS(){
    	EasyLog.logDebug(TAG, "jniKillUrgentOS() called.");
    	android.os.Process.killProcess(android.os.Process.myPid());
    }    
       
    public static void jniShowToast(final String msg){
    	EasyLog.logDebug(TAG, "jniShowToast() called. msg: " + msg);
    	final TrHeroMain activity = (TrHeroMain) TrHeroMain.getContext();
		// A Toast must be shown from the UI thread, so the message is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TrHeroMain.getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
    } 
     
    public static void pushMessage(String title, String msg, int timevalue, String uniq){
    	TrHeroMain activity = (TrHeroMain) TrHeroMain.getContext();
        Intent alarmIntent = new Intent(activity, TimeAlarm.class);
        alarmIntent.putExtra("Title", title);
        alarmIntent.putExtra("Msg", msg);
        // The type is part of the intent's identity, so each uniq gets its own PendingIntent and
        // alarm, while reusing a uniq replaces the earlier one. FLAG_UPDATE_CURRENT puts the new
        // title and message into it.
        alarmIntent.setType(uniq);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        
       // timevalue is in seconds; multiplying by 1000L keeps the result in long arithmetic, so
       // 3600 fires one hour later. RTC_WAKEUP wakes the device when the alarm fires.
       am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timevalue * 1000L,  pendingIntent);
    }
    
    public static void popMessage(String uniq){
    	TrHeroMain activity = (TrHeroMain) TrHeroMain.getContext();
    	
        Intent alarmIntent = new Intent(activity, TimeAlarm.class);
        // Built like the intent in pushMessage but without the extras, which intent matching
        // ignores, so the same uniq finds and cancels that alarm.
        alarmIntent.setType(uniq);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        
        am.cancel(pendingIntent);
    }
    
    public static void playVideo(String strUrl, float fScaleX, float fScaleY) {
    	Intent intent = new Intent();
        intent.setClass(TrHeroMain.getContext(), AVideoActivity.class);
        intent.putExtra("strUrl", strUrl);
        // The scales become AVideoActivity's multipliers over its 1024 x 576 base size.
        intent.putExtra("fScaleX", fScaleX);
        intent.putExtra("fScaleY", fScaleY);
        
        TrHeroMain.getContext().startActivity(intent);
	}

    public static void playVibration() {
    	Vibrator vibe = (Vibrator) TrHeroMain.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    	// Vibrates for VIBRATION_PLAY_TIME, that is 1000 ms.
    	vibe.vibrate(VIBRATION_PLAY_TIME);
	}
    
    public static String jniGetReferrer() {
		SharedPreferences mPref;

    	mPref = PreferenceManager.getDefaultSharedPreferences(TrHeroMain.getContext());
    	// Read-and-clear: the stored referrer is returned once and then overwritten, so later
    	// calls get the cleared value until something stores it again.
    	String strReferrerValue = mPref.getString("referrer_user", "");
    	
		SharedPreferences.Editor editor = mPref.edit();
		
		// Clear referral user
		editor.putString("referrer_user", "");
		// commit writes synchronously, so the clear is saved before the value is returned.
		editor.commit();
		
		return strReferrerValue;
	}
    
    public static String jniGetXigncodeCookie() {
    	// Returns the cookie held by the client's singleton instance.
    	return XigncodeClient.getInstance().getCookie();
    }
    
    // Get current_client_version, current using version
	public static int getAppVersionCode (Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // A missing package becomes an unchecked exception, so callers need no
	        // checked-exception handling.
	        throw new RuntimeException ("Could not get package name: " + e);
	    }
	}
    
	// Get client version name
	public static String getAppVersionName (Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException ("Could not get package name: " + e);
	    }
	}
	
	public static void openWebView(String url){
	    // Hands the URL to whichever app handles ACTION_VIEW for it.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    TrHeroMain.getContext().startActivity(browserIntent);
	}
	
	public static void openDialog(){
		
        // The main context must be an activity for this dialog to show; jniOpenDialog runs this on
        // the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(TrHeroMain.getContext());
        builder.setMessage(R.string.dialog_killprocess_content)
	               .setTitle(R.string.app_name)
	               .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                       // Yes ends the app through killOSProcess; No only closes the dialog.
	                       killOSProcess();
	                   }
	               })
	               .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.dismiss();
	                   }
	               });
	        builder.show();
	}
	
	public static void killOSProcess(){
		TrHeroMain.nativeAppKillProcess();
	 }
	
}
