/*
 * Shows a single WebView as the whole activity, opened with the URL and post data from its intent
 * extras.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen web page started by AWebViewLauncher.execute(true, ...). It loads EntranceUrl with
 * the post data as a query string, as the overlay views do, and finishes when the page goes to
 * ExitUrl. Back walks the page history and closes the activity when there is none.
 */
public class AWebViewActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String entranceUrl = intent.getStringExtra("EntranceUrl");
		final String exitUrl = intent.getStringExtra("ExitUrl");
		// The keys and values come as two parallel arrays. AWebViewTest expects "a","b" and
		// "1","2" to give "a=1&b=2".
		String postData = AWebViewLauncher.buildPostData(intent.getStringArrayExtra("PostDataKeys"),
				intent.getStringArrayExtra("PostDataValues"));

		mWebView = new WebView(this);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(exitUrl)) {
					finish();
				}
			}
		});
		setContentView(mWebView);

		// With empty post data the bare URL is loaded, with no trailing "?".
		if (postData.length() > 0)
			mWebView.loadUrl(entranceUrl + "?" + postData);
		else
			mWebView.loadUrl(entranceUrl);
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			finish();
	}
}
