/*
 * Keeps the action bar tab in step when the user swipes the ViewPager.
 */
package com.obnenix.general.tabs;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.obnenix.general.Main;

public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
	private ActionBar bar;
	private Main main;
	
	public MyOnPageChangeListener(Main main, ActionBar actionBar) {
		this.bar = actionBar;
		this.main = main;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Main.tabSelected is true while MyTabListener moves the pager, so the two listeners do
		// not call each other back. The other checks require tab navigation and an existing tab.
		if (!Main.tabSelected && bar.getTabCount()>position && ((bar.getNavigationMode() & ActionBar.NAVIGATION_MODE_TABS) == ActionBar.NAVIGATION_MODE_TABS)) {
			bar.setSelectedNavigationItem(position);
		}
	}

}
