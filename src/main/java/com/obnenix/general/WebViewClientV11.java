/*
 * Subclass of WebViewClientV4 whose Honeycomb-targeted shouldInterceptRequest returns null, so the
 * WebView loads every request itself.
 */
package com.obnenix.general;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewClientV11 extends WebViewClientV4 {

	public WebViewClientV11(URLFragment fragment, Main main, Main.TitleListener listener) {
		super(fragment, main, listener);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return null;
	}

}
