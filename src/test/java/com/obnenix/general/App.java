package com.obnenix.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as a user starts it, against the stand-in servers (stubs/server). */
final class App {
    private App() {
    }

    /** The last started Main, to deliver new intents to it. */
    static ActivityController<Main> mainController;

    /** Starts the launcher and follows it into Main, which it then shows with its first page loaded. */
    static Main start() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent intent = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        mainController = Robolectric.buildActivity(Main.class, intent).setup();
        final Main main = mainController.get();
        await(new Callable<String>() {
            public String call() {
                return page(main);
            }
        });
        return main;
    }

    /** Stops the stand-in servers: from now on the app has no connection. */
    static void stopServers() throws Exception {
        String pid = new String(Files.readAllBytes(Paths.get("stubs/server/target/stub.pid"))).trim();
        new ProcessBuilder("kill", pid).inheritIO().start().waitFor();
        new ProcessBuilder("bash", "-c", "while kill -0 " + pid + " 2>/dev/null; do sleep 0.1; done").start().waitFor();
    }

    static void startServers() throws Exception {
        if (new ProcessBuilder("bash", "stubs/server/start.sh").inheritIO().start().waitFor() != 0) {
            throw new AssertionError("the stand-in servers did not start");
        }
    }

    /** What the stand-in servers have logged (stubs/server/target/requests.log). */
    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/target/requests.log")), "UTF-8");
    }

    /** Waits until the stand-in servers have logged the request. */
    static void awaitLog(final String request) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverLog().contains(request);
            }
        });
    }

    /** Lets the main looper run (its clock moving on) until the call gives a value other than null or false. */
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Does the WebView engine's part when the selected page has finished loading. */
    static void finishPage(Main main) {
        WebView webView = selectedPage(main).webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapBottomTab(Main main, int index) {
        main.tabHost.getTabWidget().getChildTabViewAt(index).performClick();
    }

    /** Does the WebView engine's part for a tapped link: asks the app's WebViewClient. */
    static boolean tap(Main main, String url) {
        WebView webView = selectedPage(main).webView;
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Waits until the selected page shows the page of that title. */
    static void awaitPage(final Main main, final String title) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                String page = page(main);
                return page != null && page.contains("<title>" + title + "</title>");
            }
        });
    }

    /** Builds the options menu as the action bar does. */
    static MenuBuilder menu(Main main) {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    static MenuItem menuItem(Main main, int group, String title) {
        return find(menu(main), group, title);
    }

    /** The menu's item (or submenu item) of that group or title. */
    static MenuItem find(Menu menu, int group, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group || item.getTitle().toString().equals(title)) {
                return item;
            }
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), group, title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static URLFragment selectedPage(Main main) {
        Object bottom = main.getSelectedFragment();
        Object page = bottom instanceof BottomFragment ? ((BottomFragment) bottom).getSelectedFragment()
                : ((BottomMyTeamFragment) bottom).getSelectedFragment();
        return (URLFragment) page;
    }

    /** The html last loaded into the selected page's WebView, or null. */
    static String page(Main main) {
        URLFragment page = selectedPage(main);
        if (page == null || page.webView == null) {
            return null;
        }
        return html(page.webView);
    }

    static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static String actionBarTabs(Main main) {
        ActionBar bar = main.getSupportActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(bar.getTabAt(i).getText());
        }
        return tabs.toString();
    }
}
