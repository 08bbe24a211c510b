/*
 * Opens web pages either as a separate AWebViewActivity or as WebViews laid over the parent
 * activity at given pixel rectangles. Each overlay view gets an integer handle and is tracked in a
 * static list of WebViewInst records, which keep the view's rectangle, URLs and query data.
 * closeView and closeAllViews remove views on the UI thread. Closing with toBeRestoredLater keeps
 * the records with their views set to null, and restoreAllViews later rebuilds exactly those under
 * their old handles. setParentActivity must be called first, otherwise execute and the close
 * methods do nothing.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AWebViewLauncher {
	
	private static Activity msParentActivity;
	/**
	 * Incremented before use, so the first handle is 2; 0 is never handed out and means no overlay
	 * view was made.
	 */
	private static int msNextViewHandle = 1;
	private static ArrayList<WebViewInst> msWebViewInstList = new ArrayList<WebViewInst>();
	
	public static void setParentActivity(Activity parentActivity) {
		msParentActivity = parentActivity;
	}
	
	public static int execute(boolean newActivity, int x, int y, int w, int h, String entranceUrl, String exitUrl, String[] postDataKeys, String[] postDataValues) {
		
		// Stays 0 when there is no parent activity or when the page opens in a new activity, since
		// neither case creates a view to close later.
		int viewHandle = 0;
		
		if (msParentActivity != null) {
			if (newActivity) {
				Intent intent = new Intent(msParentActivity, AWebViewActivity.class);
				intent.putExtra("EntranceUrl", entranceUrl);
				intent.putExtra("ExitUrl", exitUrl);
				intent.putExtra("PostDataKeys", postDataKeys);
				intent.putExtra("PostDataValues", postDataValues);
				msParentActivity.startActivity(intent);
			}
			else {
				// Overlay pages receive the pairs as a query string, while the new-activity path
				// passes the raw arrays instead.
				String postData = buildPostData(postDataKeys, postDataValues);
				viewHandle = nextViewHandle();
				createAndAddView(viewHandle, x, y, w, h, entranceUrl, exitUrl, postData);
			}
		}
				
		return viewHandle;
	}
	
	public static void closeView(final int viewHandle) {
		if (msParentActivity != null) {
			msParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Removing inside the loop works only because of the break right after it;
					// only the first record with the handle is removed.
					for (int instIdx = 0; instIdx < msWebViewInstList.size(); ++instIdx) {
						WebViewInst webViewInst = msWebViewInstList.get(instIdx);
						if (webViewInst.mHandle == viewHandle) {
							webViewInst.closeView();
							msWebViewInstList.remove(instIdx);
							break;
						}
					}
				}
			});
		}		
	}
	
	public static void closeAllViews(final boolean toBeRestoredLater) {
		if (msParentActivity != null) {
			msParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					for (int instIdx = 0; instIdx < msWebViewInstList.size(); ++instIdx) {
						WebViewInst webViewInst = msWebViewInstList.get(instIdx);
						webViewInst.closeView();
					}
					// The kept records now have mView set to null by closeView, which is what
					// restoreAllViews looks for.
					if (!toBeRestoredLater) {
						msWebViewInstList.clear();
					}
				}
			});
		}
	}
	
	public static void restoreAllViews() {
		// Works on a copy because createAndAddView adds the recreated records back to
		// msWebViewInstList later, on the UI thread.
		ArrayList<WebViewInst> webViewInstList = new ArrayList<WebViewInst>(msWebViewInstList);
		
		msWebViewInstList.clear();
		
		for (int instIdx = 0; instIdx < webViewInstList.size(); ++instIdx) {
			WebViewInst webViewInst = webViewInstList.get(instIdx);
			// Records that still hold a view are put back unchanged; only closed ones are rebuilt.
			if (webViewInst.mView != null) {
				msWebViewInstList.add(webViewInst);
			} else {
				createAndAddView(webViewInst.mHandle, webViewInst.mLeft, webViewInst.mTop, webViewInst.mWidth, webViewInst.mHeight, webViewInst.mEntranceUrl, webViewInst.mExitUrl, webViewInst.mPostData);
			}
		}
	}	
	
	/**
	 * Joins the pairs in order: keys {"id","lv"} with values {"7","3"} give "id=7&lv=3". The
	 * values array must be at least as long as the keys array.
	 */
	public static String buildPostData(String[] postDataKeys, String[] postDataValues) {
		String postData = "";
		
		for (int idx = 0; idx < postDataKeys.length; ++idx) {
			if (idx > 0)
				postData += "&";
			
			postData += postDataKeys[idx] + "=" + postDataValues[idx];
		}
		
		return postData;
	}
	
	private static class WebViewInst {
		
		private WebView mView;
		private int mHandle;
		private int mLeft, mTop, mWidth, mHeight;
		private String mEntranceUrl;
		private String mExitUrl;
		private String mPostData;
		
		public WebViewInst(WebView webView, int handle, int left, int top, int width, int height, String entranceUrl, String exitUrl, String postData) {
			mView = webView;
			mHandle = handle;
			mLeft = left;
			mTop = top;
			mWidth = width;
			mHeight= height;
			mEntranceUrl = entranceUrl;
			mExitUrl = exitUrl;
			mPostData = postData;
		}
		
		/**
		 * Detaches the view from whichever parent holds it, destroys it and clears mView, so a
		 * second call does nothing.
		 */
		public void closeView() {
			if (mView != null) {
				((ViewManager)(mView.getParent())).removeView(mView);
				mView.destroy();
				mView = null;
			}
		}
	}
	
	private static void createAndAddView(final int viewHandle, final int x, final int y, final int w, final int h, final String entranceUrl, final String exitUrl, final String postData) {
		msParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This subclass always consumes Back: it steps back in the page history when it
				// can and otherwise swallows the key.
				WebView webView = new WebView(msParentActivity) {
					@Override
					public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent)
					{
						
						boolean processed = false;
						switch (pKeyCode)
						{
							case KeyEvent.KEYCODE_BACK:
								if (canGoBack() == true)
									goBack();
								processed = true;
								break;
							default:
								processed = super.onKeyDown(pKeyCode, pKeyEvent);
								break;
						}
						return processed;
					}
				};				
		
				// 0 is a fully transparent colour, so the activity shows through wherever the page
				// draws no background.
				webView.setBackgroundColor(0);
				// The view is placed by margins measured from the top-left corner of the content
				// frame.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
				layoutParams.leftMargin = x;
				layoutParams.topMargin = y;
				msParentActivity.addContentView(webView, layoutParams);
				
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				webView.getSettings().setJavaScriptEnabled(true);
				
				webView.setWebChromeClient(new WebChromeClient());
				webView.setWebViewClient(new WebViewClient());
				
				// Post data is appended to the URL after a "?" rather than sent as a request body.
				if (postData.length() > 0)
					webView.loadUrl(entranceUrl + "?" + postData);
				else 
					webView.loadUrl(entranceUrl);
				
				// The record is registered only once the view is on screen, inside the UI-thread
				// runnable, so it can appear after execute has already returned.
				WebViewInst webViewInst = new WebViewInst(webView, viewHandle, x, y, w, h, entranceUrl, exitUrl, postData);
				msWebViewInstList.add(webViewInst);				
			}
		});
	}
	
	private static int nextViewHandle() {
		++msNextViewHandle;
		return msNextViewHandle;
	}
}
