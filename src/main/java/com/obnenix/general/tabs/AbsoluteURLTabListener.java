/*
 * Tab listener for pages that must not show search or camera. Selecting the tab switches the pager
 * through MyTabListener and then turns both actions off in Main, while reselecting or leaving the
 * tab does nothing.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.obnenix.general.Main;
import com.obnenix.general.URLFragment;

public class AbsoluteURLTabListener extends MyTabListener<URLFragment> {

	private Main main;

	public AbsoluteURLTabListener(Main main, ActionBar bar, ViewPager pager) {
		super(main, bar, pager);
		this.main = main;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabSelected(tab, ft);
		main.showSearch(false);
		main.showCamera(false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

}
