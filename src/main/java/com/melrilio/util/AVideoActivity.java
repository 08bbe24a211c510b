/*
 * Plays a bundled raw video in landscape and lets the user stop it through a yes/no dialog.
 * onCreate builds a centred layout and posts startVideo 500 ms later. startVideo sizes the
 * VideoView from the intent's scale factors and finishes the activity when playback completes. The
 * current instance, the view, the dialog and the playback position live in static fields, which
 * the lifecycle callbacks, the key and touch handlers and the static dialog methods all share.
 * onPause stores the position and onResume seeks back to it.
 */
package com.melrilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melrilio.wbs.EasyLog;
import com.melrilio.wbs.R;

public class AVideoActivity extends Activity {
	
	private static final String TAG = "AVideoActivity";
	
	/**
	 * Milliseconds between onCreate and the first startVideo call.
	 */
	private static final int 	VIDEO_DELAY_TIME 	= 500;

	// On 1024 x 576, this activity is based.
    private static final float 	fScreenRealSizeW 	= 1024.0f;
    /**
     * Together with the width above, this is the base resolution that startVideo multiplies by the
     * scale extras: scales of 1.5 and 1.25 give a 1536 x 720 view.
     */
    private static final float 	fScreenRealSizeH 	= 576.0f;
	
	private static Handler 		sVideoHandler 	= null;
	private static RelativeLayout 	mainLayout 		= null;
	
	private static AVideoActivity 	sActivityThis 	= null;
	private static AlertDialog 		alertD = null;
	
	private static VideoView 		videoV = null;
	/**
	 * Playback position in milliseconds, written by onPause and read back by onResume.
	 */
	private static int 				iVideoPos 		= 0;
	
	/**
	 * Scale factors from the launching intent; a missing extra leaves 0, which gives the video a
	 * size of zero.
	 */
	private static float 			fScaleX 		= 0.0f;
	private static float 			fScaleY 		= 0.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Stored first so that startVideo and the static dialog methods can reach this instance.
		sActivityThis = this;
		
		Intent intent = getIntent();
		intent.getStringExtra("strUrl");
		
		fScaleX = intent.getFloatExtra("fScaleX", 0.0f);
		fScaleY = intent.getFloatExtra("fScaleY", 0.0f);
		
		mainLayout = new RelativeLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainLayout.setLayoutParams(lp);
		mainLayout.setGravity(Gravity.CENTER);
		setContentView(mainLayout);
		
		// The Handler is created on the main thread, so the delayed startVideo runs there too.
		sVideoHandler = new Handler();
		sVideoHandler.postDelayed(runnable_playVideo, VIDEO_DELAY_TIME);
	}

	@Override
	protected void onResume() {
		EasyLog.logDebug(TAG, "onResume() called.");
		
		super.onResume();
		
		// videoV is still null on the first resume because playback starts only after the delay,
		// so this branch only runs when returning from a pause.
		if (videoV != null) {
			videoV.seekTo(iVideoPos);
			videoV.start();
		}
	}

	@Override
	protected void onPause() {
		EasyLog.logDebug(TAG, "onPause() called.");
		
		if (videoV != null) {
			// The position is read before pausing so onResume can continue from the same point.
			iVideoPos = videoV.getCurrentPosition();
			videoV.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		EasyLog.logDebug(TAG, "onDestroy() called.");
		
		// Cancels a dialog that is still open so it is not left attached to a destroyed window.
		if (isAlertDialogExist()) {
			alertD.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcessed = false;
		// Back never closes the activity directly: it asks for confirmation, and the key is
		// consumed even when the dialog is already open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bProcessed = true;
			if (isAlertDialogExist() == false) {
				openVideoFinishDialog();
			}
		} else {
			bProcessed = super.onKeyDown(keyCode, event);
		}
		
		return bProcessed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger's release opens the dialog, and only when none is showing, so repeated
		// taps do not stack dialogs.
		if (event.getAction() == MotionEvent.ACTION_UP && isAlertDialogExist() == false) {
			openVideoFinishDialog();
        }
		return false;
	}
	
	private Runnable runnable_playVideo = new Runnable() {
		public void run() {
			startVideo();
		}
	};
	
	public void startVideo() {
		// Sensor landscape needs API level 9, so older devices keep their default orientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		videoV = new VideoView(sActivityThis);
		
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp.height = (int)(fScreenRealSizeH * fScaleY);
	    lp.width  = (int)(fScreenRealSizeW * fScaleX);
	    videoV.setLayoutParams(lp);
	    videoV.setMediaController(null);
	    // Loads the raw resource through an android.resource URI built from the package name and
	    // the resource id.
	    videoV.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trhero));
		mainLayout.addView(videoV);
		videoV.requestFocus();
		videoV.start();
		
		videoV.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer vplayer) {
				// When playback reaches its natural end, the activity closes without asking.
				sActivityThis.finish();
			}
		});
	}
	
	/**
	 * Relies on sActivityThis, so it must only run after onCreate. Yes finishes the activity; No
	 * only dismisses the dialog.
	 */
	public static void openVideoFinishDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(sActivityThis);
        builder.setMessage(R.string.dialog_stopvideo_content)
	               .setTitle(R.string.app_name)
	               .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                    	boolean bEventConsumed = false;
	        				
	        				if (keyCode == KeyEvent.KEYCODE_BACK) {
	        					// Acting only on the down event handles each back press once, and
	        					// returning true keeps the key from reaching the activity.
	        					if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        						if (isAlertDialogExist()) {
	        							dialog.dismiss();
	        							bEventConsumed = true;
	        						}
	        					}
	        				}
	        				return bEventConsumed;
	        			}
	               })
	               .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dialog.dismiss();
	                	   sActivityThis.finish();
	                   }
	               })
	               .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.dismiss();
	                   }
	               });
	        alertD = builder.show();
	}
	
	public static boolean isAlertDialogExist(){
		// A dismissed dialog stays referenced in alertD, so isShowing decides the answer, not the
		// null check alone.
		if(alertD != null && alertD.isShowing()){ // The dialog exists.
			return true;
		}
		return false; // The dialog doesn't exist.
	}
}
