/*
 * A "my team" bottom tab group with one page per template tab, a trailing login page, and a team
 * spinner as the action bar's custom view. Each time the group is shown or resumed, it asks
 * AppState.fillTeams for the teams tied to the stored state. With none it shows only the login
 * page with swiping off; otherwise it fills the spinner and shows the regular tabs. Choosing a
 * team reloads every non-login page with the team's code and id added to its URL.
 */
package com.obnenix.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnenix.general.tabs.MyOnPageChangeListener;
import com.obnenix.general.tabs.TabsAdapter;
import com.obnenix.general.tabs.URLTabListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BottomMyTeamFragment extends Fragment
{
	private Main main;
	private LoginViewPager viewPager;
	private TabsAdapter tabsAdapter;
	private BottomTabGroupTemplate template;
	SharedPreferences prefs;
	/**
	 * Created in onCreateView; showAllTabs dereferences it, so it must not run before the view
	 * exists.
	 */
	AppState state;
	WebView webView;
	private ActionBar.Tab loginTab;
	private ArrayAdapter<MyTeamTeam> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.main = (Main) this.getActivity();
		this.template = (BottomTabGroupTemplate) this.getArguments().getSerializable("template");
		this.tabsAdapter = new TabsAdapter(this.main, this.getChildFragmentManager());
	}

	private void createTabs()
	{
		this.tabsAdapter.removeAllTabs();
		BottomTabGroupTemplate bottomTabGroupTemplate = ((BottomTabGroupTemplate) this.getArguments().getSerializable(
			"template"));

		for(TopTabTemplate tabTemplate : bottomTabGroupTemplate.topTabs)
		{
			ActionBar.Tab tab = this.main.topBar.newTab();

			String title = tabTemplate.title;
			String icon = tabTemplate.icon;

			this.main.parseTranslations(title);
			if(icon == null)
			{
				tab.setText(this.main.getLabel(title));
				this.main.tabs.put(tab, title);
			}
			else
			{
				int id = this.getResources().getIdentifier(icon, null, this.main.getPackageName());
				tab.setIcon(id);
			}

			URLTabListener tabListener = new URLTabListener(this.main,
				this.main.topBar, this.viewPager);
			tabListener.setParent(this);
			tab.setTabListener(tabListener);

			Bundle args = new Bundle();
			args.putString("url", tabTemplate.url);
			args.putBundle("langUrls", Main.getMappedValues(tabTemplate.url));
			args.putString("code", tabTemplate.code);
			// Every page in this group, including the login page, is flagged with "reg" true and
			// added with linksMode false.
			args.putBoolean("reg", true);
			this.tabsAdapter.addTab(tab, URLFragment.class, args, false);
		}

		this.loginTab = this.main.topBar.newTab();
		this.main.parseTranslations("Mobile.App.Account.LoginTitle");
		this.loginTab.setText(this.main.getLabel("LoginTabTitle"));
		this.main.tabs.put(this.loginTab, "LoginTabTitle");

		URLTabListener tabListener = new URLTabListener(this.main,
			this.main.topBar, this.viewPager);
		tabListener.setParent(this);
		this.loginTab.setTabListener(tabListener);

		Bundle args = new Bundle();
		// The login page's URL contains "login", which is how the spinner listener and showLogin
		// tell it apart from the others.
		args.putString("url", "/myteam/login");
		args.putString("code", "login");
		args.putBoolean("reg", true);
		this.tabsAdapter.addTab(this.loginTab, LoginURLFragment.class, args, false);

		this.main.showSearch(false);
		this.main.showShare(false);

		View customView = this.main.getLayoutInflater().inflate(R.layout.actionbar_spinner_layout, null);
		Spinner spin = (Spinner) customView.findViewById(R.id.spinner);
		TextView text = (TextView) customView.findViewById(R.id.textView);

		this.main.parseTranslations("Mobile.App.Account.ChooseTeam");
		text.setText(this.main.getLabel("Mobile.App.Account.ChooseTeam") + ":");

		// Starts empty and is filled in the showAllTabs callback; the spinner shows each team's
		// toString text.
		this.adapter = new ArrayAdapter<MyTeamTeam>(this.main.getApplicationContext(), R.layout.spinner_layout,
			new ArrayList<MyTeamTeam>());
		this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(this.adapter);
		spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				MyTeamTeam t = BottomMyTeamFragment.this.adapter.getItem(position);
				// Every child fragment is cast to URLFragment, so the child manager must hold only
				// such fragments.
				for(Fragment f : BottomMyTeamFragment.this.getChildFragmentManager().getFragments())
				{
					URLFragment uf = (URLFragment) f;
					String currentURL = uf.getArguments().getString("url");
					if(!currentURL.contains("login"))
					{
						try
						{
							// The query is built on the page's original argument URL, so a new
							// choice replaces the last one. E.g. "/myteam/games" with code "A B"
							// and id 7 gives "/myteam/games/?code=A+B&teamId=7".
							currentURL += "/?code=" + URLEncoder.encode(t.code, "UTF-8") + "&teamId=" + t.id;
						}
						catch(UnsupportedEncodingException e)
						{}
						// If encoding throws, the URL stays without the query and is still loaded.
						uf.setStartUrl(currentURL);
						uf.loadStartUrl();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// The spinner view is set now but only appears once DISPLAY_SHOW_CUSTOM is set in
		// showAllTabs.
		this.main.topBar.setCustomView(customView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.main);
		this.state = new AppState(this.main, this.prefs);
		View v = inflater.inflate(R.layout.tab_bottom_login, container, false);
		// The layout's pager must be a LoginViewPager so swiping can be switched off for the login
		// screen.
		this.viewPager = (LoginViewPager) v.findViewById(R.id.pager);
		this.viewPager.setAdapter(this.tabsAdapter);
		this.viewPager.setOnPageChangeListener(new MyOnPageChangeListener(this.main, this.main.topBar));
		this.viewPager.setOffscreenPageLimit(5);
		this.createTabs();

		return (v);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if(hidden)
		{
			this.tabsAdapter.hideAllTabs();
		}
		else
		{
			// Unlike BottomFragment, showing this group fetches the teams remotely before deciding
			// which tabs to show.
			this.showAllTabs();
		}
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(!this.isHidden())
		{
			this.showAllTabs();
		}
	}

	private void showAllTabs()
	{
		// A fresh list for each call; the background thread fills it and the UI-thread callback
		// reads it.
		final List<MyTeamTeam> teams = new ArrayList<>();
		this.state.fillTeams(teams, new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again because the fragment may have been hidden while the request was
				// running.
				if(!BottomMyTeamFragment.this.isHidden())
				{
					if(teams.isEmpty())
					{
						BottomMyTeamFragment.this.showLogin();
						// setDisplayOptions with one flag replaces all options, so the title shows
						// and the custom spinner view is dropped.
						BottomMyTeamFragment.this.main.topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
						BottomMyTeamFragment.this.main.topBar.setTitle(BottomMyTeamFragment.this.main.getLabel(
							"Mobile.App.Account.LoginTitle"));
					}
					else
					{
						BottomMyTeamFragment.this.adapter.clear();
						BottomMyTeamFragment.this.adapter.addAll(teams);
						BottomMyTeamFragment.this.showTabs();
						BottomMyTeamFragment.this.main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						// Replaces the title with the custom spinner view.
						BottomMyTeamFragment.this.main.topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
					}
				}
			}
		});
	}

	/**
	 * Disables swiping, selects the login tab while in tab mode, then switches to standard mode so
	 * no tab strip shows. Finally it reloads every page whose URL contains "login".
	 */
	void showLogin()
	{
		this.viewPager.setDisableSwiping(true);
		this.tabsAdapter.showAllTabs();
		this.tabsAdapter.hideTab(this.loginTab);
		this.tabsAdapter.showTab(this.loginTab);
		this.main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		this.main.topBar.selectTab(this.loginTab);
		this.main.showLogin(false);
		// In this class only showLogin sets standard mode, which handleBack reads as "on the login
		// screen".
		this.main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		for(Fragment f : fragments)
		{
			URLFragment uf = (URLFragment) f;
			String currentURL = uf.getArguments().getString("url");
			if(currentURL.contains("login"))
			{
				uf.load();
			}
		}
	}

	private void showTabs()
	{
		this.viewPager.setDisableSwiping(false);
		this.tabsAdapter.showAllTabs();
		this.tabsAdapter.hideTab(this.loginTab);
		this.main.showLogin(true);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public Fragment getSelectedFragment()
	{
		// No null check, unlike BottomFragment; the adapter exists only after onCreate.
		return this.tabsAdapter.getSelectedFragment();
	}

	/**
	 * Fetches the teams again and re-chooses between the login screen and the tabs.
	 */
	public void reset()
	{
		this.showAllTabs();
	}

	/**
	 * From the login screen (standard mode) it re-fetches teams and consumes the back press;
	 * otherwise it returns false so the caller handles it.
	 */
	public boolean handleBack()
	{
		if(this.main.topBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD)
		{
			this.showAllTabs();
			return true;
		}
		return false;
	}
}
