/*
 * Exercises Main's bottom tabs, action bar tabs and swipe pager, tapped links, the cached page
 * copy, the no-connection dialog, go-to-tab links and sharing. Each test starts the app with
 * App.start(). It then drives the app by tapping tabs or passing URLs to the page's WebViewClient
 * through App.tap, and waits for a page title or the server log. One test stops the servers and
 * restarts them in a finally block, so later tests still have a connection.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bottom tabs, top tabs, browsing, no connection on a page, go to tab and share. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * English URL prefix of the edition the app opens on; MenuTest shows that its en and 2026
     * parts follow the chosen language and edition.
     */
    static final String BASE = "https://results.obnenix.net/17,en,inapp,2026";

    @Test
    public void bottomTabsShowTheirGroupKeepingTheOtherAndReselectingReloadsTheStartPage() throws Exception {
        final Main main = App.start();
        // Kept so the test can check that returning to tab 0 shows this same fragment again,
        // hidden meanwhile rather than recreated.
        final Fragment results = main.getSelectedFragment();

        App.tapBottomTab(main, 1);
        App.awaitPage(main, "All teams");
        assertEquals("All teams | Favourites | News", App.actionBarTabs(main));
        assertTrue(results.isHidden());

        App.tapBottomTab(main, 0);
        App.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSelectedFragment() == results && !results.isHidden();
            }
        });
        assertEquals("", App.actionBarTabs(main));
        App.awaitPage(main, "Results");

        App.tap(main, BASE + "/results/match/1");
        App.awaitPage(main, "Match 1");
        // Reselecting the current bottom tab after following a link returns to its start page.
        App.tapBottomTab(main, 0);
        App.awaitPage(main, "Results");
    }

    @Test
    public void actionBarTabsAndPagerFollowEachOtherAndReselectingReloads() throws Exception {
        final Main main = App.start();
        App.tapBottomTab(main, 1);
        App.awaitPage(main, "All teams");
        final ActionBar bar = main.getSupportActionBar();
        final ViewPager pager = (ViewPager) main.getSelectedFragment().getView().findViewById(R.id.pager);

        bar.selectTab(bar.getTabAt(1));
        // Checked without waiting: the pager follows the bar at once, and the page loads
        // afterwards.
        assertEquals(1, pager.getCurrentItem());
        App.awaitPage(main, "Favourites");

        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedNavigationIndex());
        App.awaitPage(main, "News");

        pager.setCurrentItem(0);
        App.awaitPage(main, "All teams");
        App.tap(main, BASE + "/teams/search?q=eag");
        App.awaitPage(main, "Search: eag");
        // Reselecting the already selected top tab after a search brings back its start page.
        bar.selectTab(bar.getTabAt(0));
        App.awaitPage(main, "All teams");
    }

    @Test
    public void linksLoadInThePageWithHistoryBackHomeAsUpAndRefresh() throws Exception {
        final Main main = App.start();
        // The title is read once the page has finished loading.
        App.finishPage(main);
        assertEquals("Results", main.getSupportActionBar().getTitle().toString());

        assertTrue(App.tap(main, BASE + "/results/match/1"));
        App.awaitPage(main, "Match 1");
        assertEquals("Match 1", main.getSupportActionBar().getTitle().toString());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back is consumed and goes one step back in the page's history, to the start page where
        // isHome holds.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        App.awaitPage(main, "Results");
        assertTrue(App.selectedPage(main).isHome());
        pullToRefresh(main, "/results", "Results");

        App.tap(main, BASE + "/results/match/2");
        App.awaitPage(main, "Match 2");
        // The home-as-up item also leads back to Results.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        App.awaitPage(main, "Results");

        App.tap(main, BASE + "/results/match/3");
        App.awaitPage(main, "Match 3");
        // Refreshing a link page fetches that same path again, not the start page.
        pullToRefresh(main, "/results/match/3", "Match 3");

        // a page's extension or a bare host is no file
        App.tap(main, BASE + "/results/match/6.html");
        App.awaitPage(main, "Match 6");
        // A bare host is handled inside the app and starts no other activity.
        assertTrue(App.tap(main, "https://results.obnenix.net"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCachedPageShowsFirstThenTheNewContent() throws Exception {
        final Main main = App.start();
        // The cache file is named cm_ plus the absolute hash code of the page URL. It is written
        // before the tab is reselected.
        FileOutputStream cache = new FileOutputStream(new File(main.getCacheDir(), "cm_" + Math.abs((BASE + "/results").hashCode())));
        cache.write("<html><title>Results yesterday</title></html>".getBytes());
        cache.close();

        App.tapBottomTab(main, 0);
        // Read without waiting: the cached copy is in the WebView as soon as the tab is tapped,
        // and the fetched page replaces it afterwards.
        assertTrue(App.html(App.selectedPage(main).webView).contains("Results yesterday"));
        App.awaitPage(main, "Results");
    }

    @Test
    public void linksThatLeaveTheAppGoOutAsIntents() throws Exception {
        Main main = App.start();
        App.tap(main, "https://external_results.obnenix.net/rules.html");
        // The external_ prefix is dropped from the host, and the link opens outside the app.
        assertEquals("https://results.obnenix.net/rules.html", shadowOf(main).getNextStartedActivity().getDataString());
        App.tap(main, "https://maps.example/?q=Field+1");
        assertEquals("https://maps.example/?q=Field+1", shadowOf(main).getNextStartedActivity().getDataString());
        App.tap(main, BASE + "/media/final.mp4");
        assertEquals("video/*", shadowOf(main).getNextStartedActivity().getType());
        App.tap(main, BASE + "/docs/schedule.pdf");
        assertEquals(BASE + "/docs/schedule.pdf", shadowOf(main).getNextStartedActivity().getDataString());
        App.tap(main, "intent://match/1#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end");
        // An intent link to a package that is not installed opens the store's details page for
        // that package.
        assertEquals("market://details?id=com.obnenix.live", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(App.html(App.selectedPage(main).webView).contains("external_results.obnenix.net/rules.html?fee=$5"));

        PackageInfo live = new PackageInfo();
        live.packageName = "com.obnenix.live";
        shadowOf(main.getPackageManager()).installPackage(live);
        App.tap(main, "intent://match/1#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end");
        assertEquals("cupmanagerlive://match/1", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(App.tap(main, "intent://match/1#Intent;package=com.obnenix.live;scheme=cupmanagerlive;end"));
        // With package before scheme, the link is still handled but starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPageWithoutConnectionOffersTryAgainAndGoBack() throws Exception {
        final Main main = App.start();
        // From here on, fetches fail; the finally block restarts the servers whatever the
        // assertions do.
        App.stopServers();
        try {
            App.tap(main, BASE + "/results/match/4");
            AlertDialog dialog = App.await(new Callable<AlertDialog>() {
                public AlertDialog call() {
                    return ShadowAlertDialog.getLatestAlertDialog();
                }
            });
            assertEquals("No connection, and this page is not saved.", shadowOf(dialog).getMessage().toString());
            assertEquals("Go back", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        } finally {
            App.startServers();
        }
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.awaitPage(main, "Match 4");
    }

    @Test
    public void goToTabSelectsTheTabOfTheCodeOrTheFirstTab() throws Exception {
        final Main main = App.start();
        // The link names a tab code and then the URL to load there: the favorites code selects
        // bottom tab 1 and its action bar tab 1.
        App.tap(main, "cup17://gotoTab/favorites/" + BASE + "/favorites");
        App.awaitPage(main, "Favourites");
        assertEquals(1, main.tabHost.getCurrentTab());
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());

        // An unknown code falls back to tab 0, which still loads the URL.
        App.tap(main, "cup17://gotoTab/nosuchtab/" + BASE + "/results/match/5");
        App.awaitPage(main, "Match 5");
        assertEquals(0, main.tabHost.getCurrentTab());
    }

    @Test
    public void aPageWithAShareLinkSharesIt() throws Exception {
        Main main = App.start();
        // Group 8 holds the share item, which stays hidden while the page has given no share link.
        assertFalse(App.menuItem(main, 8, null).isVisible());
        App.tap(main, BASE + "/results/match/1");
        App.awaitPage(main, "Match 1");

        // the engine evaluates the page's appShareLink
        shadowOf(App.selectedPage(main).webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + BASE + "/results/match/1\"");
        // The value arrives as a JSON string with its quotes, as evaluateJavascript delivers it;
        // after that the share item shows.
        MenuItem share = App.menuItem(main, 8, null);
        assertTrue(share.isVisible());
        main.onOptionsItemSelected(share);
        // The send intent travels inside a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(BASE + "/results/match/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Pulls the selected page to refresh: it is fetched again and shown again. */
    private static void pullToRefresh(Main main, final String path, String title) throws Exception {
        WebView webView = App.selectedPage(main).webView;
        final SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();
        // Counts fetches of exactly this path. With limit -1 no trailing empty part is dropped, so
        // a log of x/results newline y/results newline splits into three parts for two fetches.
        // The newline keeps /results from counting /results/match/3.
        final int loads = App.serverLog().split(path + "\n", -1).length;
        // Placeholder html, so the title check below passes only once the refreshed page is shown
        // again.
        webView.loadDataWithBaseURL(null, "<title>Before the refresh</title>", "text/html", "UTF-8", null);
        // The pull gesture is not played; its listener is called directly instead.
        refreshListener(layout).onRefresh();
        App.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for a new fetch and for the refresh spinner to have stopped.
                return App.serverLog().split(path + "\n", -1).length > loads && !layout.isRefreshing();
            }
        });
        App.awaitPage(main, title);
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }
}
