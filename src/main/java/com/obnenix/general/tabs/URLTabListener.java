/*
 * Tab listener for web-content tabs. Selecting one switches the pager through MyTabListener when a
 * pager exists. Tapping the already selected tab sends that page's URLFragment back to its start
 * URL.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.obnenix.general.Main;
import com.obnenix.general.R;
import com.obnenix.general.URLFragment;

public class URLTabListener extends MyTabListener<URLFragment> {

	private Main main;

	public URLTabListener(Main main, ActionBar bar, ViewPager pager) {
		super(main, bar, pager);
		this.main = main;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The fragment is looked up by the pager's current item, under the tag
		// FragmentPagerAdapter gave it, not by the tab's position.
		Fragment fragment = getFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, pager.getCurrentItem()));
		if (fragment instanceof URLFragment) ((URLFragment)fragment).loadStartUrl();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (pager != null) super.onTabSelected(tab, ft);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

}
