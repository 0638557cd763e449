package com.obnenix.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as a user starts it, against the stand-in servers (stubs/server). */
final class App {
    private App() {
    }

    /** Starts the launcher and follows it into Main, which it then shows with its first page loaded. */
    static Main start() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent intent = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        final Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        await(new Callable<String>() {
            public String call() {
                return page(main);
            }
        });
        return main;
    }

    /** Lets the main looper run until the call gives a value other than null or false. */
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
