/*
 * Robolectric tests for MeiShowActivity started the way the scanner's QR branch starts it. The
 * productUrl extra is loaded into the activity's WebView, and links followed inside the page load
 * in that same WebView. An empty or missing productUrl loads nothing.
 */
package galtafen.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeiShowActivityTest {

	private WebView show(String productUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeiShowActivity.class);
		intent.putExtra("productUrl", productUrl);
		MeiShowActivity activity = Robolectric.buildActivity(MeiShowActivity.class, intent).setup().get();
		return activity.findViewById(R.id.meiShowWebView);
	}

	@Test
	public void loadsTheProductPageAndKeepsLinksInside() {
		WebView webView = show("http://shop.example/product/7");
		assertEquals("http://shop.example/product/7", shadowOf(webView).getLastLoadedUrl());

		// Returning true means the WebViewClient handled the link itself, and the last loaded URL
		// shows that it loaded the link in place.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop.example/cart"));
		assertEquals("http://shop.example/cart", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void staysBlankWithoutAProductUrl() {
		assertNull(shadowOf(show("")).getLastLoadedUrl());
		assertNull(shadowOf(show(null)).getLastLoadedUrl());
	}
}
