/*
 * Shows the page named by the launching intent's "productUrl" extra in a WebView with JavaScript,
 * script-opened windows, zoom, wide viewport, overview mode, app cache and DOM storage turned on.
 */
package galtafen.android.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MeiShowActivity extends Activity {
	private final String TAG = "MeiShowActivity";
	private WebView meiShowWebView;
	private String productUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mei_show);
		meiShowWebView = findViewById(R.id.meiShowWebView);
		meiShowWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		meiShowWebView.getSettings().setJavaScriptEnabled(true);
		meiShowWebView.getSettings().setSupportZoom(true);
		meiShowWebView.getSettings().setBuiltInZoomControls(true);
		meiShowWebView.getSettings().setUseWideViewPort(true);
		meiShowWebView.getSettings().setLoadWithOverviewMode(true);
		meiShowWebView.getSettings().setAppCacheEnabled(true);
		meiShowWebView.getSettings().setDomStorageEnabled(true);
		if (getIntent() != null) {
			productUrl = getIntent().getStringExtra("productUrl");
			Log.v(TAG, "productUrl:"+productUrl);
			// A missing or empty extra leaves the WebView blank and installs no client.
			if (!TextUtils.isEmpty(productUrl)) {
				meiShowWebView.loadUrl(productUrl);
				// The client loads each followed link in this same WebView and returns true, so
				// navigation stays inside the activity rather than going to an external browser.
				meiShowWebView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
			}
		}

	}


}
