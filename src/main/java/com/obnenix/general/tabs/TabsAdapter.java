/*
 * Supplies ViewPager pages for the action bar tabs and keeps the tab list and the bar in step.
 * Each tab's tag is a TabInfo holding its fragment class and argument bundle. getItem builds and
 * caches the fragment from that tag. Tabs are matched across the bar, the list and the
 * FragmentManager by comparing bundle text, which includes the position stored when the tab was
 * added. setPrimaryItem records the page on screen for getSelectedFragment.
 */
package com.obnenix.general.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ViewGroup;

import com.obnenix.general.Main;
import com.obnenix.general.URLFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsAdapter extends FragmentPagerAdapter {
	/**
	 * Every added tab in order. Pages come from this list even while hideAllTabs has removed the
	 * tabs from the bar.
	 */
	private List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
	/**
	 * Filled by getItem and getFragment, and removeAllTabs leaves it as it is.
	 */
	private Map<ActionBar.Tab, Fragment> fragments = new HashMap<ActionBar.Tab, Fragment>();
	private ActionBar bar;
	private FragmentManager fm;
	private Main main;
	/**
	 * selectedItem is the latest primary page. lastSelectedItem is the last page whose select()
	 * returned true, so select is retried on later calls until it succeeds.
	 */
	private Object selectedItem = null;
	private Object lastSelectedItem = null;
	private ActionBar.Tab selectedTab;

	public TabsAdapter(Main activity, FragmentManager fm) {
		super(fm);
		bar = activity.getSupportActionBar();
		this.fm = fm;
		main = activity;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	public void addTab(ActionBar.Tab tab, Class<? extends Fragment> clazz, Bundle args) {
		// The caller's bundle is changed in place, e.g. the third tab added gets position 2, which
		// keeps each bundle's text distinct.
		args.putInt("position", tabs.size());
		TabInfo info = new TabInfo(clazz, args);
		tab.setTag(info);
		tabs.add(tab);
		bar.addTab(tab);
		notifyDataSetChanged();
		Log.d("BOTTOM", "Added tab: " + tab.getTag());
	}

	public void addTab(ActionBar.Tab tab, Class<? extends Fragment> clazz, Bundle args,
			boolean setSelected) {
		args.putInt("position", tabs.size());
		TabInfo info = new TabInfo(clazz, args);
		tab.setTag(info);
		tabs.add(tab);
		bar.addTab(tab, setSelected);
		notifyDataSetChanged();
		Log.d("BOTTOM", "Added tab: " + tab.getTag());
	}

	@Override
	public Fragment getItem(int position) {
		Log.d("TabsAdapter", "Opening position " + position);
		ActionBar.Tab tab = tabs.get(position);
		TabInfo info = (TabInfo) tab.getTag();
		// The bundle becomes the fragment's arguments, which lets getFragment match it by text
		// later.
		Fragment f = Fragment.instantiate(main, info.clazz.getName(),
				info.bundle);
		fragments.put(tab, f);
		return f;
	}

	/**
	 * Clears the bar and the list, but leaves the fragment cache as it is and does not notify the
	 * adapter.
	 */
	public void removeAllTabs() {
		bar.removeAllTabs();
		tabs.clear();
		Log.d("BOTTOM", "Removed all tabs");
	}

	public void hideTab(ActionBar.Tab tab) {
		try {
			for (int i = 0; i < bar.getTabCount(); i++) {
				TabInfo info = (TabInfo) bar.getTabAt(i).getTag();
				TabInfo tabInfo = (TabInfo) tab.getTag();
				// Tabs are matched by bundle text, not by identity.
				if (info.bundle.toString().equals(tabInfo.bundle.toString())) {
					bar.removeTabAt(i);
					Log.d("BOTTOM", "Removed tab: " + tab.getTag());
				}
			}
			if (bar.getSelectedNavigationIndex()<0 || bar.getSelectedNavigationIndex()>=bar.getTabCount()) bar.setSelectedNavigationItem(0);
			notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("BOTTOM", "Crash: " + tab.getTag());
		}
	}

	/**
	 * Removes each listed tab from the bar but keeps the list so showAllTabs can add them back.
	 * The selected tab is saved first because removal changes the selection.
	 */
	public void hideAllTabs() {
	    if (bar.getSelectedTab()!=null)
	        selectedTab = bar.getSelectedTab();
		for (ActionBar.Tab tab : tabs) {
			try {
				for (int i = 0; i < bar.getTabCount(); i++) {
					TabInfo info = (TabInfo) bar.getTabAt(i).getTag();
					TabInfo tabInfo = (TabInfo) tab.getTag();
					if (info.bundle.toString().equals(
							tabInfo.bundle.toString())) {
						bar.removeTabAt(i);
						Log.d("BOTTOM", "Removed tab: " + tab.getTag());
					}
				}
			} catch (Exception e) {
				Log.d("BOTTOM", "Crash: " + tab.getTag());
			}
		}
	}

	/**
	 * Two or more tabs are re-added with the saved tab selected and tab mode turned on. With one
	 * or no tabs the bar stays standard, and the shown URLFragment refreshes its title and actions
	 * instead.
	 */
	public void showAllTabs() {
	    hideAllTabs();
		if (tabs.size()>1) {
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			for (ActionBar.Tab tab : tabs) {
				bar.addTab(tab, tab.equals(selectedTab));
			}
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			Fragment f = getSelectedFragment();
			if (f!=null && f instanceof URLFragment) {
				URLFragment urlFragment = (URLFragment) f;
				urlFragment.refreshTitle();
                urlFragment.refreshHome();
                urlFragment.refreshSearch();
                urlFragment.refreshShare();
			}
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	public void showTab(ActionBar.Tab tab) {
		bar.addTab(tab);
		notifyDataSetChanged();
	}
	
	/**
	 * Falls back to searching the FragmentManager for a fragment whose arguments text equals the
	 * tab's bundle. This finds fragments that getItem did not create and caches them. It returns
	 * null when nothing matches or the tab is null.
	 */
	public Fragment getFragment(ActionBar.Tab tab) {
    	if (fragments.containsKey(tab)) return fragments.get(tab);
		if (tab != null) {
			TabInfo tabInfo = (TabInfo) tab.getTag();
			if (fm.getFragments() != null) for (Fragment f : fm.getFragments()) {
				Bundle b = f != null ? f.getArguments() : null;
				if (b != null && tabInfo.bundle.toString().equals(b.toString())) {
					fragments.put(tab, f);
					return f;
				}
			}
		}
		return null;
	}

	public Fragment getSelectedFragment() {
		return (Fragment) selectedItem;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		this.selectedItem = object;
		if (lastSelectedItem != object) {
			Log.d("SET PRIMARY", container + " position: " + position
					+ " object: " + object);
			if (object instanceof URLFragment) {
				if (((URLFragment) object).select()) lastSelectedItem = object;
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public ActionBar.Tab getTab() {
		return tabs.get(0);
	}

	static final class TabInfo {
		private final Class<? extends Fragment> clazz;
		private final Bundle bundle;

		TabInfo(Class<? extends Fragment> clazz, Bundle args) {
			this.clazz = clazz;
			bundle = args;
		}

		public String toString() {
			return bundle.toString();
		}
	}
}
