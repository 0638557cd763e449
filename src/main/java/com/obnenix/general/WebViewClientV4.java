/*
 * WebViewClient that decides what happens to each link in a fragment's web view.
 * shouldOverrideUrlLoading checks cases in a fixed order: intent links to a separate app or its
 * store page, images, map links, video files, cup actions handed to UrlAction, links marked
 * external, other files, registration and login pages, and finally everything else sent through
 * the fragment's loadUrl. When a page finishes, the title goes to the listener, the fragment's UI
 * refreshes if it is selected, and the fragment's stored state is reapplied to its web view.
 */
package com.obnenix.general;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewClientV4 extends WebViewClient {

	/**
	 * Group 1 is the digits after "match/", which are placed into the intent that opens the
	 * installed app.
	 */
	private static Pattern intentPattern = Pattern.compile("intent://match/(\\d+)#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end");

	protected Main main;
	private URLFragment fragment;
	private Main.TitleListener listener;

	public WebViewClientV4(URLFragment fragment, Main main, Main.TitleListener listener) {
		this.fragment = fragment;
		this.main = main;
		this.listener = listener;
	}


	public void onLoadResource(WebView view, String url) {
		Log.e("UrlFragment", "onLoadResource: "+url);
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d("UrlFragment", "WebView error: "+errorCode+", "+description+", "+failingUrl);
		// Replaces the failed page with empty HTML, so the WebView shows a blank page instead of
		// its own error page.
		view.loadData("", "text/html", "UTF-8");
	}

	/**
	 * The package manager throws NameNotFoundException when the package is absent, which becomes
	 * false here.
	 */
	private boolean isPackageInstalled(WebView view) {
		PackageManager manager = view.getContext().getPackageManager();
		try {
			manager.getPackageInfo("com.obnenix.live", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returning true stops the WebView from loading the URL itself, and false lets it load. The
	 * order of checks matters: for example, a maps link containing "external_" takes the maps
	 * branch, which strips that prefix too.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("URL", url);
		if (url.startsWith("intent")) {
			if (isPackageInstalled(view)) {
				Matcher matcher = intentPattern.matcher(url);
				// An intent URL of any other shape is swallowed: true is returned and nothing is
				// opened.
				if (!matcher.find()) return true;
				int id = Integer.parseInt(matcher.group(1));
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cupmanagerlive://match/"+id));
				intent.setClassName("com.obnenix.live", "com.obnenix.live.MainActivity");
				fragment.startActivity(intent);
			} else {
				// Without the app installed, the store page for the package is opened instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.obnenix.live"));
				fragment.startActivity(intent);
			}
		} else if (url.endsWith(".jpg")) {
			return false;
		} else if (url.matches(".*maps.*")) {
			Log.d("URL", "Found maps url");
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(url.replace("external_", "")));
			main.startActivity(i);
		} else if (url.endsWith(".f4v")
				|| url.endsWith(".mp4")
				|| url.endsWith(".mov")) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			fragment.startActivity(intent);
		} else if (url.startsWith("cup")) {
			UrlAction action = new UrlAction(main, fragment.prefs);
			action.perform(view, url);
		} else if (url.contains("external_")) {
			Log.d("URL", "External");
			url = url.replace("external_", "");
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
		} else if (url.matches(".*\\.\\w\\w\\w\\w?") && !url.matches("\\w+://[^/]*|.*\\.(html?|php|aspx?|jsp)")) {
			Log.d("URL", "File");
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
		} else if (url.contains("reg.obnenix")
				|| url.contains("login.obnenix")
				|| url.contains("/reg/")) {
			return false;
		} else {
			Log.d("URL", "Ordinary");
			fragment.loadUrl(url);			
		}
		Log.d("URL", "2: "+url);
		return true;
	}

	public void onPageFinished(WebView view, String url) {
		if (view.getTitle() != null && view.getTitle().length() > 0) 
			listener.onTitleChange(view.getTitle());
		if (main.isSelected(fragment))
			fragment.updateUI();
		// Runs after every finished page, whether or not the fragment is selected.
		fragment.state.setState(fragment.webView);
		super.onPageFinished(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.d("Start", url);
	}

}
