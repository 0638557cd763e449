package com.obnenix.general;

import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

/** Shadows named in robolectric.properties, so that the app runs under Robolectric as on a device. */
public class EngineShadows {
    /** Android's own TabHost: Robolectric's ShadowTabHost keeps the tab indicators out of the TabWidget. */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** A stand-in for the WebView engine's title: the loaded page's title, as a device shows it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected String getTitle() {
            LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
            return page == null ? null : Util.extract("<title>[^<]*", page.data).replace("<title>", "");
        }
    }
}
