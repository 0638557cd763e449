/*
 * Turns custom-scheme links clicked in a web view into app actions, doing the work on a background
 * thread. perform tries three patterns in order: a tab switch handed to main on the UI thread, an
 * object action (favorite or subscription for a team) whose query string is parsed into a map, and
 * a team-state update. Object actions change the shared AppState, and subscriptions also call a
 * remote subscribe or unsubscribe service with the device's messaging token. After any object
 * action, the stored state is pushed back into the view on the UI thread.
 */
package com.obnenix.general;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.WebView;

import com.obnenix.general.fcm.MyFirebaseMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class UrlAction {
	
	private static Pattern urlPattern = Pattern.compile("cup\\d+://(\\w+)/(\\w+)/(\\d+)/\\?(.+)");
	private static Pattern gotoTabPattern = Pattern.compile("cup\\d+://gotoTab/(\\w+)/(.*)");
	/**
	 * Group 1 is greedy and takes everything before "?redirect=". The redirect flag must be
	 * lowercase true or false for the pattern to match.
	 */
	private static Pattern teamStateUrlPattern = Pattern.compile("cup\\d+://setMyTeamState/(.+)\\?redirect=(true|false)");
	/**
	 * Both sides need at least one character, so pairs such as "a=" or "=b" are skipped rather
	 * than stored as empty.
	 */
	private static Pattern paramPattern = Pattern.compile("([^&]+)=([^&]+)");
	/**
	 * The placeholders, in order, are cup id, edition id, language code, URL-encoded token, a
	 * three-character hex code and the URL-encoded request.
	 */
	private static String subscribeUrl = "https://results.obnenix.net/service,%s,%s,%s/SubscribeService?method=FCM&address=%s&code=%s&request=%s";
	private static String unsubscribeUrl = "https://results.obnenix.net/service,%s,%s,%s/UnsubscribeService?address=%s&code=%s&request=%s";
	
	private AppState state;
	private Main main;
	
	public UrlAction(Main main, SharedPreferences prefs) {
		// Each UrlAction gets its own AppState over the same preferences, and WebViewClientV4
		// builds a new UrlAction for every cup link.
		this.state = new AppState(main, prefs);
		this.main = main;
	}
	
	/**
	 * Returns at once. Matching and state changes run on a new thread, and anything that touches
	 * main's tabs or the view is posted back with runOnUiThread.
	 */
	public void perform(WebView view, String url) {
		new Thread() {
			public void run() {
				Matcher gotoMatcher = gotoTabPattern.matcher(url);
				// find() is used, so the pattern may match anywhere in the URL. Tab links are
				// tried first, so a tab link whose tail also looks like name/id/?query is not
				// taken as an object action.
				if (gotoMatcher.find()) {
					final String tabCode = gotoMatcher.group(1);
					final String tabUrl = gotoMatcher.group(2);
					main.runOnUiThread(new Runnable() {
						public void run() {
							main.select(tabCode, tabUrl);
						}
					});
					return;
				}
				Matcher matcher = urlPattern.matcher(url);
				if (matcher.find()) {
					try {
						String objectType = matcher.group(1);
						String objectName = matcher.group(2);
						String objectId = matcher.group(3);
						Map<String, String> params = parse(matcher.group(4));
						Log.d("UrlAction", "Params:"+params);
						// Types other than favorite or subscription do nothing, but the finally
						// block still refreshes the view.
						if ("favorite".equalsIgnoreCase(objectType))
							performFavorite(objectName, objectId, params);
						else if ("subscription".equalsIgnoreCase(objectType))
							performSubscription(objectName, objectId, params);
					} catch (JSONException e) {
						Log.e("UrlAction", "Failed", e);			
					} finally {
						// This runs even when the action throws, so after any object link the page
						// reflects whatever state was stored.
						main.runOnUiThread(new Runnable() {
							public void run() {
								state.setState(view);
							}
						});
					}
				} else {
					Matcher teamMatcher = teamStateUrlPattern.matcher(url);
					if (teamMatcher.find()) {
						String teamState = teamMatcher.group(1);
						String redirect = teamMatcher.group(2);
						performTeamState(teamState, redirect.equals("true"));
					}
				}
			}
		}.start();
	}
	
	/**
	 * Only the name "team" is handled. The method "put" subscribes and any other method
	 * unsubscribes. In both branches the map gets teamId and loses method before it is stored, and
	 * the server call waits for the token while the local state changes at once.
	 */
	private void performSubscription(String objectName, String objectId, Map<String, String> params) throws JSONException {
		if ("team".equalsIgnoreCase(objectName)) {
			if (params.get("method").equalsIgnoreCase("put")) {
				params.put("teamId", objectId);
				params.remove("method");
				MyFirebaseMessagingService.useInstanceId(new OnCompleteListener<InstanceIdResult>() {
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						// If the token task failed or the token is empty, no server call is made,
						// but the local state below still changes.
						String regId = task.isSuccessful() ? task.getResult().getToken() : null;
						if (regId != null && !regId.isEmpty()) {
							String serviceUrl = String.format(subscribeUrl, 
									main.getResources().getString(R.string.cup_id), 
									main.getEdition().getAttribute("id"),
									main.getLanguage().getCode(), 
									URLEncoder.encode(regId),
									Integer.toHexString(Math.abs(regId.hashCode())).substring(0, 3),
									URLEncoder.encode("2 "+objectId+"?goals=true")
							);
							Log.d("UrlAction", serviceUrl);
							try {
								URL url = new URL(serviceUrl);
								InputStream is = url.openStream();
								// The response body is read and discarded; only the server-side
								// effect matters. Any error is only logged.
								Util.read(is);
								is.close();
							} catch (Exception e) {
								Log.e("UrlAction", "Subscription failed! "+e.getMessage(), e);								
							}
						}
					}
				});
				// This runs on perform's thread right after the listener is registered, not after
				// the server replies.
				state.addTeamSubscription(objectId, params);
			} else {
				params.put("teamId", objectId);
				params.remove("method");
				MyFirebaseMessagingService.useInstanceId(new OnCompleteListener<InstanceIdResult>() {
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						String regId = task.isSuccessful() ? task.getResult().getToken() : null;
						if (regId != null && !regId.isEmpty()) {
							String serviceUrl = String.format(unsubscribeUrl, 
									main.getResources().getString(R.string.cup_id), 
									main.getEdition().getAttribute("id"),
									main.getLanguage().getCode(), 
									URLEncoder.encode(regId),
									Integer.toHexString(Math.abs(regId.hashCode())).substring(0, 3),
									URLEncoder.encode("2 "+objectId+"?goals=true")
							);
							Log.d("UrlAction", serviceUrl);
							try {
								URL url = new URL(serviceUrl);
								InputStream is = url.openStream();
								Util.read(is);
								is.close();
							} catch (Exception e) {
								Log.e("UrlAction", "Subscription failed! "+e.getMessage(), e);								
							}
						}
					}
				});
				state.removeTeamSubscription(objectId, params);
			}
		}
	}

	/**
	 * Favorites change only local state, with no server call. As with subscriptions, any method
	 * other than "put" removes.
	 */
	private void performFavorite(String objectName, String objectId, Map<String, String> params) throws JSONException {
		if ("team".equalsIgnoreCase(objectName)) {
			if (params.get("method").equalsIgnoreCase("put")) {
				params.put("teamId", objectId);
				params.remove("method");
				state.addTeamFavorite(objectId, params);
			} else {
				params.put("teamId", objectId);
				params.remove("method");
				state.removeTeamFavorite(objectId, params);
			}
		}
	}

	/**
	 * The state text is URL-decoded as UTF-8 before it is stored. With redirect set, only a
	 * selected BottomMyTeamFragment is reset.
	 */
	public void performTeamState(String teamState, boolean redirect) {
		try {
			state.setMyTeamState(URLDecoder.decode(teamState, "UTF-8"));
			if (redirect) {
				Fragment selectedFragment = main.getSelectedFragment();
				if (selectedFragment instanceof BottomMyTeamFragment) {
					((BottomMyTeamFragment)selectedFragment).reset();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Values are URL-decoded but keys are kept raw, and a repeated key keeps its last value;
	 * "a=1&b=x%20y" gives {a=1, b="x y"}.
	 */
	public Map<String, String> parse(String string) {
	    Map<String, String> params = new HashMap<String, String>();
	    Matcher matcher = paramPattern.matcher(string);
	    while (matcher.find()) {
	        params.put(matcher.group(1), URLDecoder.decode(matcher.group(2)));
	    }
	    return params;
	}	
	
}
