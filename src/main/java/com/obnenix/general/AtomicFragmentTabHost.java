/*
 * Call setup before adding any tab, because it supplies the context, fragment manager and
 * container id that addTab and onTabChanged both use. addTab records each tab's tag, fragment
 * class and arguments in tabInfos and gives the tab an empty view as content. onTabChanged looks
 * up the record by tag, creates its fragment the first time that tab is chosen, and stores the
 * chosen record in selectedTab, which getSelectedFragment reads.
 */
package com.obnenix.general;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A TabHost whose tabs hold support Fragments. Changing tab hides the old tab's fragment and
 * adds or shows the new one; fragments are never detached, so they keep their pages.
 */
public class AtomicFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final List<TabInfo> tabInfos = new ArrayList<TabInfo>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private TabInfo selectedTab;

    public AtomicFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // The tab's own content is an empty placeholder view; the real page is the
                // fragment placed in containerId.
                return new View(context);
            }
        });
        tabInfos.add(new TabInfo(tabSpec.getTag(), clss, args));
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        for (TabInfo tab : tabInfos) {
            // Choosing the tab that is already selected matches the tag but is skipped, so no
            // empty transaction is committed.
            if (tab.tag.equals(tabId) && tab != selectedTab) {
                FragmentTransaction ft = manager.beginTransaction();
                if (selectedTab != null && selectedTab.fragment != null) {
                    ft.hide(selectedTab.fragment);
                }
                if (tab.fragment == null) {
                    // The fragment is built only on first selection and kept in the TabInfo, so
                    // later visits show the same instance.
                    tab.fragment = Fragment.instantiate(context, tab.clss.getName(), tab.args);
                    // Adding it with the tab's tag lets the fragment manager find it by that tag.
                    ft.add(containerId, tab.fragment, tab.tag);
                } else {
                    ft.show(tab.fragment);
                }
                // selectedTab moves before commit so the next change hides this fragment.
                selectedTab = tab;
                ft.commit();
            }
        }
    }

    public Fragment getSelectedFragment() {
        return selectedTab == null ? null : selectedTab.fragment;
    }

    private static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }
}
