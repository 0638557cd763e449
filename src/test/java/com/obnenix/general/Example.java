/*
 * Starts the app as a user does, lets its first page finish loading, and prints what the screen
 * shows: the action bar title and tabs, each bottom tab title with the current one in brackets,
 * and the page's title and visible text.
 */
package com.obnenix.general;

import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's example: starts the app and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void start() throws Exception {
        Main main = App.start();
        App.finishPage(main);
        ActionBar bar = main.getSupportActionBar();
        System.out.println("Action bar title: " + bar.getTitle());
        System.out.println("Action bar tabs:  " + App.actionBarTabs(main));
        TabWidget bottomTabs = main.tabHost.getTabWidget();
        StringBuilder bottom = new StringBuilder();
        for (int i = 0; i < bottomTabs.getTabCount(); i++) {
            // Each bottom tab indicator is a LinearLayout whose second child holds the tab's title
            // text.
            TextView title = (TextView) ((LinearLayout) bottomTabs.getChildTabViewAt(i)).getChildAt(1);
            bottom.append(i == main.tabHost.getCurrentTab() ? "[" + title.getText() + "]" : title.getText()).append("  ");
        }
        System.out.println("Bottom tabs:      " + bottom);
        String html = App.page(main);
        System.out.println("Page title:       " + Util.extract("<title>[^<]*", html).replace("<title>", ""));
        System.out.println("Page text:");
        // Drops the title, turns each closing h1, p or a tag into a line break and strips the
        // remaining tags, so "<h1>Results</h1><p>Day 1</p>" prints as the two lines Results and
        // Day 1.
        for (String line : html.replaceAll("<title>.*?</title>", "").replaceAll("</(h1|p|a)>", "\n").replaceAll("<[^>]+>", "").split("\n")) {
            if (!line.trim().isEmpty()) {
                System.out.println("  " + line.trim());
            }
        }
    }
}
