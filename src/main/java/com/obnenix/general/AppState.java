/*
 * Keeps per-edition favorites, subscriptions and "my team" state as JSON strings in
 * SharedPreferences, and pushes them into a WebView page. Each preference key is the current
 * edition's id attribute plus a suffix, so every edition keeps separate values, and switching
 * editions changes which values are read and written. The add and remove methods read the stored
 * JSON, change its "teams" object and commit the whole string back. fillTeams sends the stored
 * my-team state to a remote service on a background thread, adds the returned teams to the
 * caller's list, then runs a callback on the UI thread.
 */
package com.obnenix.general;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppState
{
	/**
	 * Supplies the current edition for key prefixes, plus the resources, language and UI thread
	 * that fillTeams uses.
	 */
	private Main main;
	private SharedPreferences prefs;

	public AppState(Main main, SharedPreferences prefs)
	{
		this.prefs = prefs;
		this.main = main;
	}

	public void setState(WebView webView)
	{
		try
		{
			// getJSONObject is evaluated before loadUrl, so a parse failure in stored state skips
			// both scripts. The object is concatenated in as a literal, not a quoted string, and
			// the page must define setAppState and setUUID.
			webView.loadUrl("javascript:setAppState(" + this.getJSONObject() + ");");
			// ANDROID_ID is read on every call and handed to the page as a single-quoted string
			// literal.
			String uuid = Settings.Secure.getString(webView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			webView.loadUrl("javascript:setUUID('"+uuid+"')");
			Log.d("AppState", "javascript:setAppState(" + this.getJSONObject() + ");");
			Log.d("UUID", uuid);
		}
		catch(JSONException e)
		{
			Log.e("AppState", "Could not set AppState", e);
		}
	}

	/**
	 * Parses each stored string back into an object, so one malformed stored value makes the whole
	 * call throw JSONException.
	 */
	public JSONObject getJSONObject() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("favorite", new JSONObject(this.getFavoritesString()));
		obj.put("subscriptions", new JSONObject(this.getSubscriptionsString()));
		obj.put("myTeamState", new JSONObject(this.getMyTeamsString()));
		return obj;
	}

	public String getMyTeamsString()
	{
		// When nothing is stored the state has no team codes and sessionId -1; org.json's lenient
		// parser accepts the unquoted keys.
		return prefs.getString(this.main.getEdition().getAttribute("id") + ".myteamstate", "{teamcodes: [], sessionId: -1}");
	}

	public String getFavoritesString()
	{
		// The default holds an empty teams object, so getJSONObject("teams") in the add and remove
		// methods succeeds on first use.
		return prefs.getString(this.main.getEdition().getAttribute("id") + ".favorites", "{teams: {}}");
	}

	public String getSubscriptionsString()
	{
		return prefs.getString(this.main.getEdition().getAttribute("id") + ".subscriptions", "{teams: {}}");
	}

	public void addTeamSubscription(String id, Map<String, String> data) throws JSONException
	{
		JSONObject subscriptions = new JSONObject(this.getSubscriptionsString());
		JSONObject teams = subscriptions.getJSONObject("teams");
		// put replaces any entry with the same id; the map's entries become string properties,
		// e.g. teams.<id> = {"name":"X"}.
		teams.put(id, new JSONObject(data));
		subscriptions.put("teams", teams);
		SharedPreferences.Editor editor = this.prefs.edit();
		Log.d("AppState", "Subscriptions=" + subscriptions.toString());
		editor.putString(this.main.getEdition().getAttribute("id") + ".subscriptions", subscriptions.toString());
		// commit writes synchronously, so the next getSubscriptionsString call already sees this
		// change.
		editor.commit();
	}

	public void removeTeamSubscription(String id, Map<String, String> data) throws JSONException
	{
		JSONObject subscriptions = new JSONObject(this.getSubscriptionsString());
		JSONObject teams = subscriptions.getJSONObject("teams");
		// teams is the nested object held by subscriptions, so removing from it changes
		// subscriptions directly; an absent id leaves the JSON unchanged but it is still
		// rewritten.
		teams.remove(id);
		SharedPreferences.Editor editor = this.prefs.edit();
		Log.d("AppState", "Subscriptions=" + subscriptions.toString());
		editor.putString(this.main.getEdition().getAttribute("id") + ".subscriptions", subscriptions.toString());
		editor.commit();
	}

	public void addTeamFavorite(String id, Map<String, String> data) throws JSONException
	{
		JSONObject favorites = new JSONObject(this.getFavoritesString());
		JSONObject teams = favorites.getJSONObject("teams");
		teams.put(id, new JSONObject(data));
		favorites.put("teams", teams);
		SharedPreferences.Editor editor = this.prefs.edit();
		Log.d("AppState", "Favorites=" + favorites.toString());
		editor.putString(this.main.getEdition().getAttribute("id") + ".favorites", favorites.toString());
		editor.commit();
	}

	public void removeTeamFavorite(String id, Map<String, String> data) throws JSONException
	{
		JSONObject favorites = new JSONObject(this.getFavoritesString());
		JSONObject teams = favorites.getJSONObject("teams");
		teams.remove(id);
		SharedPreferences.Editor editor = this.prefs.edit();
		Log.d("AppState", "Favorites=" + favorites.toString());
		editor.putString(this.main.getEdition().getAttribute("id") + ".favorites", favorites.toString());
		editor.commit();
	}

	/**
	 * The string is stored unparsed; getJSONObject and fillTeams later depend on it being valid
	 * JSON.
	 */
	public void setMyTeamState(String state)
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(this.main.getEdition().getAttribute("id") + ".myteamstate", state);
		editor.commit();
	}

	/**
	 * Teams are appended from a background thread, so the caller should read the list only once
	 * the runnable runs. The runnable runs even on failure, leaving the list empty or partly
	 * filled.
	 */
	public void fillTeams(final List<MyTeamTeam> teams, final Runnable runnable)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream jsonFeed = null;
					String jsonFeedStr;
					// The placeholders are the cup id resource, edition id, language code and the
					// URL-encoded stored my-team state.
					String url = String.format("https://results.fieldday.example/rest,%s,%s,%s/myteam/getinfo?state=%s",
						AppState.this.main.getResources().getString(R.string.cup_id), AppState.this.main.getEdition().getAttribute("id"), AppState.this.main.getLanguage().getCode(),
							URLEncoder.encode(AppState.this.getMyTeamsString(), "UTF-8"));
					jsonFeed = new URL(url).openStream();
					jsonFeedStr = Util.read(jsonFeed);
					jsonFeed.close();

					Log.d("APPSTATE", jsonFeedStr);

					JSONObject json = new JSONObject(jsonFeedStr);
					JSONArray teamsJson = json.getJSONArray("teams");

					// Each team needs string name, id and code fields; a missing one throws, which
					// ends the loop but keeps the teams already added.
					for(int i = 0; i < teamsJson.length(); i++)
					{
						JSONObject team = teamsJson.getJSONObject(i);
						MyTeamTeam myteamTeam = new MyTeamTeam();
						myteamTeam.name = team.getString("name");
						myteamTeam.id = team.getString("id");
						myteamTeam.code = team.getString("code");
						teams.add(myteamTeam);
					}
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch(MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// In finally, so the callback reaches the UI thread whether the request, read
					// or parse succeeded or not.
					AppState.this.main.runOnUiThread(runnable);
				}
			}
		}.start();
	}
}
