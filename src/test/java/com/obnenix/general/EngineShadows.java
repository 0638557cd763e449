package com.obnenix.general;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TabHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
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

    /** The system's search service: the searchable activity's configuration, from its manifest meta-data. */
    @Implements(SearchManager.class)
    public static class Search {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA);
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
            return (SearchableInfo) parse.invoke(null, context, info, 0);
        }
    }

    /** A stand-in for the WebView engine's title (the loaded page's title, as a device shows it), keeping the scripts run. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> scripts = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            }
            super.loadUrl(url);
        }

        @Implementation
        protected String getTitle() {
            LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
            return page == null ? null : Util.extract("<title>[^<]*", page.data).replace("<title>", "");
        }
    }
}
