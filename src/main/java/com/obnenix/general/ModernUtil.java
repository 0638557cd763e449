/*
 * Static helpers that set up newer framework features: a SearchView action in the options menu,
 * WebView caching, plugin and third-party cookie settings, and the app's notification channel.
 * Callers pass in the activity, menu or WebView, and the class keeps no state between calls.
 */
package com.obnenix.general;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.SearchView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ModernUtil
{
	/**
	 * Drops focus and the activated state but leaves the view expanded; closeSearch also collapses
	 * it to its icon.
	 */
	public static void search(MenuItem item)
	{
		((SearchView) item.getActionView()).clearFocus();
		item.getActionView().setActivated(false);
	}

	public static void closeSearch(MenuItem item)
	{
		((SearchView) item.getActionView()).clearFocus();
		((SearchView) item.getActionView()).setIconified(true);
		item.getActionView().setActivated(false);
	}

	public static MenuItem createSearchItem(Menu menu, Main m, boolean visible)
	{
		// The action view is a SearchView bound to the activity's searchable configuration, so
		// submitted queries go through SearchManager to that activity.
		MenuItem searchItem = menu.add("Search");
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SearchManager searchManager = (SearchManager) m.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = new SearchView(m);
		searchView.setQueryHint(m.getLabel("Mobile.App.TeamQueryHint"));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(m.getComponentName()));
		searchItem.setActionView(searchView);

		if(visible)
		{
			searchItem.setVisible(true);
		}
		else
		{
			searchItem.setVisible(false);
		}
		return searchItem;
	}

	public static void setCache(Main main, WebView webView)
	{
		// Turns on DOM storage and the application cache in the app's cache directory;
		// LOAD_DEFAULT uses cached resources when valid and the network otherwise.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheMaxSize(0x4000000);
		String appCachePath = main.getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	public static void setPluginsEnabled(WebView webView)
	{
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	public static void setCookiesEnabled(WebView webView)
	{
		// Allows third-party cookies for this WebView only, through the process-wide
		// CookieManager.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}

	public static void createNotificationChannel(Context c)
	{
		// Notification channels exist only from API 26, so older versions skip this. Creating a
		// channel whose id already exists updates it rather than adding a second one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = "Fieldday notifications";
			String description = "Results and information form the tournament";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// On API 26 and up, notifications must be posted with this channel id to be shown.
			NotificationChannel channel = new NotificationChannel("MAIN_NOTIFICATION_CHANNEL", name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
