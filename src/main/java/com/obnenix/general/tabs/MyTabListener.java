/*
 * Base listener for the tab kinds. Selecting a tab saves its position in Main's preferences and
 * moves the ViewPager to its page. Fragments are found in Main's support FragmentManager, or in a
 * parent fragment's child manager once setParent is called, under the tag format that
 * FragmentPagerAdapter uses.
 */
package com.obnenix.general.tabs;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;

import com.obnenix.general.Main;
import com.obnenix.general.R;

public abstract class MyTabListener<F extends Fragment> implements
		ActionBar.TabListener {
	private ActionBar bar;
	private Main main;
	protected ViewPager pager;
	private Fragment parent;

	public MyTabListener(Main main, ActionBar actionBar, ViewPager pager) {
		this.main = main;
		this.bar = actionBar;
		this.pager = pager;
	}
	
	public void setParent(Fragment f) {
		parent = f;
	}
	
	protected FragmentManager getFragmentManager() {
		if (parent==null) return main.getSupportFragmentManager();
		else return parent.getChildFragmentManager();
	}

	private F findFragment(ActionBar.Tab tab) {
		if (parent==null) return (F) main.getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, tab.getPosition()));
		else return (F) parent.getChildFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, tab.getPosition()));
	}

	public void setFragment(Fragment f) {
		Log.d("MyTabListener", getClass() + " New Fragment: " + f);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Raised around setCurrentItem so MyOnPageChangeListener ignores the page change this
		// causes, then lowered.
		Main.tabSelected = true;
		SharedPreferences.Editor e = main.prefs.edit();
		e.putInt("selected_tab", tab.getPosition());
		e.commit();
		// The page index is the tab's slot in the bar, matched by identity.
		for (int i = 0; i<bar.getTabCount(); i++) {
			if (bar.getTabAt(i)==tab) {
				pager.setCurrentItem(i);
			}
		}
		Main.tabSelected = false;
	}
	
	/**
	 * E.g. view ID 7 and index 1 give android:switcher:7:1.
	 */
	public static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
}
