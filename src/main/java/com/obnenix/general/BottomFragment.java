/*
 * A fragment for one bottom tab group, built from the serialized template in its arguments: it
 * adds action-bar top tabs and matching URLFragment pages to a ViewPager. With more than one top
 * tab the action bar switches to tab navigation; with one it uses standard navigation but still
 * registers one tab and page. Text tab titles go into the activity's tab map, and the adapter
 * hides or shows this group's tabs as the fragment is hidden, shown or resumed. A warning bar,
 * shown when the edition is not the latest, switches to the latest edition when tapped.
 */
package com.obnenix.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnenix.general.tabs.MyOnPageChangeListener;
import com.obnenix.general.tabs.TabsAdapter;
import com.obnenix.general.tabs.URLTabListener;

public class BottomFragment extends Fragment {
    private Main main;
    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    private BottomTabGroupTemplate template;
    SharedPreferences prefs;
    AppState state;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.main = (Main)this.getActivity();
        // The arguments must carry a "template" serializable; without arguments this throws.
        this.template = (BottomTabGroupTemplate)getArguments().getSerializable("template");
        // The child fragment manager nests the page fragments inside this fragment, so they follow
        // its lifecycle.
        this.tabsAdapter = new TabsAdapter(this.main, this.getChildFragmentManager());

        Log.d("BOTTOM", "CREATE: " + this.template.group);
    }

    private void createTabs()
    {
        // createTabs runs on every onCreateView, so existing tabs are cleared first to avoid
        // duplicates.
        this.tabsAdapter.removeAllTabs();
        BottomTabGroupTemplate bottomTabGroupTemplate = (BottomTabGroupTemplate)getArguments().getSerializable("template");
        if(bottomTabGroupTemplate.topTabs.size() > 1)
        {
            // Only the first tab is added with linksMode true; e.g. three top tabs get true,
            // false, false.
            boolean linksMode = true;
            this.main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for(TopTabTemplate tabTemplate: bottomTabGroupTemplate.topTabs)
            {
                ActionBar.Tab tab = this.main.topBar.newTab();

                String title = tabTemplate.title;
                String icon = tabTemplate.icon;

                this.main.parseTranslations(title);
                // The title is translated and then mapped before the label lookup, and the mapped
                // key is what gets stored in the tab map.
                title = Main.getKeyMappedValue(title);

                if(icon == null)
                {
                    // The label is wrapped in a font tag whose color attribute is the resource
                    // color's int value.
                    tab.setText(Html
                        .fromHtml("<font color=\"" + this.getResources().getColor(R.color.actionBar_textColor) + "\">"
                            + this.main.getLabel(title) + "</font>"));

                    // Only text tabs are recorded in the tab map; icon tabs have no title entry.
                    this.main.tabs.put(tab, title);
                }
                else
                {
                    // With a null type the icon name must be qualified, e.g. "drawable/name"; an
                    // unknown name yields 0.
                    int id = this.getResources().getIdentifier(icon, null, this.main.getPackageName());
                    tab.setIcon(id);
                }

                // The listener captures viewPager, so onCreateView must assign the pager before
                // calling createTabs.
                URLTabListener tabListener = new URLTabListener(this.main,
                    this.main.topBar, this.viewPager);
                tabListener.setParent(this);
                tab.setTabListener(tabListener);

                Bundle args = new Bundle();
                args.putString("url", Main.getRandomMappedValue(tabTemplate.url));
                args.putBundle("langUrls", tabTemplate.langUrls);
                args.putString("code", tabTemplate.code);

                this.tabsAdapter.addTab(tab, URLFragment.class, args, linksMode);
                linksMode = false;
            }
        }
        else
        {
            // This branch needs at least one top tab; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            String title = bottomTabGroupTemplate.topTabs.get(0).title;
            String mainURL = bottomTabGroupTemplate.topTabs.get(0).url;
            String code = bottomTabGroupTemplate.topTabs.get(0).code;
            Bundle langUrls = bottomTabGroupTemplate.topTabs.get(0).langUrls;
            this.main.parseTranslations(title);
            title = Main.getKeyMappedValue(title);

            ActionBar actionBar = this.main.topBar;
            // Standard mode hides the tab strip, but the single tab still gets a listener and a
            // page.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ActionBar.Tab topTab = actionBar.newTab();
            topTab.setText(Html
                .fromHtml("<font color=\"" + this.getResources().getColor(R.color.actionBar_textColor) + "\">"
                    + this.main.getLabel(title) + "</font>"));

            this.main.tabs.put(topTab, title);

            URLTabListener tabListener = new URLTabListener(this.main,
                actionBar, this.viewPager);
            tabListener.setParent(this);
            topTab.setTabListener(tabListener);

            Bundle args = new Bundle();
            args.putString("url", Main.getRandomMappedValue(mainURL));
            args.putBundle("langUrls", langUrls);
            args.putString("code", code);
            this.tabsAdapter.addTab(topTab, URLFragment.class, args, true);
        }

        /** Show search button only in teams list and favorites. */
        this.main.showSearch(bottomTabGroupTemplate.topTabs.get(0).url.contains("teams")
            || bottomTabGroupTemplate.topTabs.get(0).url.contains("favorites"));

        this.main.showShare(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.main);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.tab_bottom, container, false);
        this.viewPager = (ViewPager)v.findViewById(R.id.pager);
        this.viewPager.setAdapter(this.tabsAdapter);
        this.viewPager.setOnPageChangeListener(new MyOnPageChangeListener(this.main, this.main.topBar));
        // Up to five pages on each side of the current one stay alive, so their WebViews are kept
        // while swiping.
        this.viewPager.setOffscreenPageLimit(5);
        this.createTabs();

        this.createEditionWarning(v);

        return (v);
    }

    private void createEditionWarning(View v)
    {
        TextView warning = (TextView) v.findViewById(R.id.warning);
        warning.setText(this.main.getLabel("Mobile.App.OldEditionWarning"));
        this.main.texts.put(warning, "Mobile.App.OldEditionWarning");
        warning.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The "latest" attribute must parse as an int; otherwise the click throws
                // NumberFormatException.
                BottomFragment.this.main.updateEdition(Integer.parseInt(BottomFragment.this.main
                        .editionsElement.getAttribute("latest")));
            }
        });

        if(this.main.isLatestEdition())
        {
            v.findViewById(R.id.warning).setVisibility(View.GONE);
        }
        else
        {
            v.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
    }

    /**
     * getView is null before onCreateView and after the view is destroyed, so call this only while
     * the view exists.
     */
    public void refreshEditionWarning()
    {
        if(this.main.isLatestEdition())
        {
            this.getView().findViewById(R.id.warning).setVisibility(View.GONE);
        }
        else
        {
            this.getView().findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        Log.d("BOTTOM", "HIDDEN: " + hidden + " " + this.template.group);
        if(hidden)
        {
            // Hiding and showing go through the adapter, so the shared action bar shows only this
            // group's tabs while it is visible.
            this.tabsAdapter.hideAllTabs();
        }
        else
        {
            this.tabsAdapter.showAllTabs();
        }
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onResume also runs for a hidden fragment, so this check keeps a hidden group from
        // putting its tabs back.
        if(!this.isHidden())
        {
            this.tabsAdapter.showAllTabs();
        }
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

    /**
     * Returns null if called before onCreate has created the adapter.
     */
    public Fragment getSelectedFragment()
    {
        if(this.tabsAdapter == null)
        {
            return null;
        }

        return this.tabsAdapter.getSelectedFragment();
    }

}
