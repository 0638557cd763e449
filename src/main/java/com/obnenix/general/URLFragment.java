/*
 * A fragment that shows one web section of the app in a WebView wrapped in a pull-to-refresh
 * layout. It fetches page HTML itself through UrlLoader, marks links that open in a new window,
 * and hands the HTML to the WebView together with a base URL. Its own stack of visited URLs, not
 * the WebView history, drives back, refresh and the home button. The last page shown is kept in
 * SharedPreferences under a per-section key, so the first call to load() can reopen it. onCreate
 * reads the arguments and the hosting activity that onCreateView and every loader path rely on.
 */
package com.obnenix.general;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obnenix.Language;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLFragment extends Fragment {

    /**
     * Title pushed to the activity by refreshTitle; it is set by the WebView title listener or
     * from a page's <title> tag, and empty titles are ignored so the previous one stays.
     */
    private String title = "";

    protected Main main;
    SharedPreferences prefs;
    AppState state;
    /**
     * URL of the last page a loader callback delivered, including external_ ones; pull-to-refresh
     * falls back to it when history is empty.
     */
    public String currentUrl = "";
    WebView webView;

    private SwipeRefreshLayout layout;

    /**
     * Set by the first load() call so later onStart or select calls do not fetch again; nothing in
     * this class resets it.
     */
    private boolean loaded;
    /**
     * Start path from the arguments; a value without "http" is appended to main.getBaseUrl(reg),
     * and its prefix also picks the base URL in load(String, String).
     */
    String url;
    /**
     * Part of the preference key for the saved page, e.g. code "news" gives "last_page_news".
     */
    String code;
    private boolean reg;
    /**
     * Optional map from language id, as a string, to a start URL for that language.
     */
    private Bundle langUrls;

    /**
     * Back stack of visited URLs whose top is the page on screen; only
     * UrlLoaderCallbackImpl.onContentLoaded pushes and only back() pops.
     */
    private Stack<String> history = new Stack<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("URLFragment", "onCreateView " + this.url);
        // url comes from the arguments in onCreate or from setStartUrl; without it there is
        // nothing to show.
        if (url == null || url.length() <= 0) {
            throw new RuntimeException("No view created!");
        }
        layout = new SwipeRefreshLayout(main);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the top of history, or currentUrl on the start page;
                // UrlLoaderCallbackImpl or the no-connection dialog clears the indicator again.
                layout.setRefreshing(true);
                if (history.isEmpty()) {
                    UrlLoader.loadUrlSync(main, currentUrl, new UrlLoaderCallbackImpl());
                } else {
                    UrlLoader.loadUrlSync(main, history.peek(), new UrlLoaderCallbackImpl());
                }
            }
        });
        WebView webView = createWebView(new Main.TitleListener() {
            @Override
            public void onTitleChange(String title) {
                if (title != null && title.length() > 0) {
                    URLFragment.this.title = title;
                }
            }
        });
        webView.setTag("webview");
        layout.addView(webView);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registers the view with the activity, keyed by the view with this section's start path
        // as value.
        main.webViews.put(webView, this.url);
        this.webView = webView;
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a Main, otherwise this cast throws ClassCastException.
        main = (Main) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        state = new AppState(main, prefs);
        url = getArguments().getString("url");
        code = getArguments().getString("code");
        // reg is false when the argument is absent.
        reg = getArguments().containsKey("reg") && getArguments().getBoolean("reg");
        langUrls = getArguments().getBundle("langUrls");
        Log.d("URLFragment", "Created UrlFragment " + url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the selected section fetches on start; the others wait until select() is called.
        if (main.isSelected(this)) {
            load();
        }
    }

    private String getSettingsPath() {
        return "last_page_" + code;
    }

    /**
     * Returns to the start page: clears both histories and the saved page before fetching, so a
     * later load() starts here too.
     */
    public void loadStartUrl() {
        history.clear();
        if (webView != null) webView.clearHistory();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getSettingsPath());
        editor.commit();
        final String path = getStartUrl();
        Log.d("Starturl",path);

        // JPEG start URLs go straight to the WebView with zoom enabled, bypassing UrlLoader and
        // history; webView must already exist from onCreateView.
        if(path.endsWith(".jpg")) {
            Log.d("FOUNDIMAGE", path);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.loadUrl(path);
        }
        else {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.showProgress();
                }
            });
            UrlLoader.loadUrl(main, path, new UrlLoader.UrlLoaderCallback() {
                @Override
                public void onNoConnection(final String url, final InputStream content, final UrlLoader.TryAgain tryAgain) {
                    boolean haveContent = content != null;

                    // With cached content, no dialog is shown within five minutes (5 * 60 * 1000 =
                    // 300000 ms) of the user pressing the positive button; otherwise the dialog
                    // appears only while still on the start page.
                    if (haveContent && System.currentTimeMillis() <= main.lastAlert + 5 * 60 * 1000) {
                        return;
                    }
                    if (history.isEmpty()) {
                        UrlLoader.showNoConnectionDialog(main, haveContent, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Records the time that starts the five-minute quiet
                                        // period for cached-content alerts.
                                        main.lastAlert = System.currentTimeMillis();
                                        dialog.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        tryAgain.tryAgain();
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onNewContent(final String url, final InputStream content) {
                    currentUrl = url;
                    // Pages carrying the external_ marker are never saved as the page to reopen.
                    if (!url.contains("external_")) {
                        saveUrlState(url);
                    }
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Start-page content is dropped if the user has navigated on in the
                            // meantime, i.e. history is no longer empty.
                            if (history.isEmpty()) {
                                main.hideProgress();
                                try {
                                    if (main.isSelected(URLFragment.this)) {
                                        Log.d("Camera", "Show camera for url: " + url);
                                        main.showHome(!isHome());
                                    }
                                    load(Util.read(content), url);
                                    // Clearing the WebView history keeps the WebView's own back
                                    // list empty; navigation uses the history stack instead.
                                    webView.clearHistory();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onContentLoaded(final String url, final InputStream content) {
                    currentUrl = url;
                    if (!url.contains("external_")) {
                        saveUrlState(url);
                    }
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            main.hideProgress();
                            if (main.isSelected(URLFragment.this)) {
                                updateUI();
                                state.setState(webView);
                            }
                            try {
                                load(Util.read(content), url);
                                webView.clearHistory();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onMalformedUrl(String url) {
                }
            });
        }
    }

    /**
     * Picks the start URL in this order: the entry for the current language id, the entry for
     * main.defaultLanguageId, then url. Example: language id 2 with a "2" entry returns that
     * entry; otherwise url "/teams" gives main.getBaseUrl(reg) + "/teams", while a url containing
     * "http" anywhere is returned unchanged.
     */
    private String getStartUrl() {
        if (langUrls != null) {
            Language language = main.getLanguage();
            if(language != null && langUrls.containsKey(""+language.getId())) {
                return langUrls.getString(""+language.getId());
            } else if (langUrls.containsKey("" + main.defaultLanguageId)) {
                return langUrls.getString("" + main.defaultLanguageId);
            } else {
                if (url.contains("http")) return url;
                return main.getBaseUrl(reg) + url;
            }
        } else {
            if (url.contains("http")) {
                return url;
            }
            return main.getBaseUrl(reg) + url;
        }
    }


    private void load(String content, String url) {
        // Links opening in a new window get an "external_" marker in their host part
        Pattern pattern = Pattern.compile("(<a[^>]*)target=\"_new\"([^>]*href=\"https?://)([^\"]*)");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            content = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "external_" + matcher.group(3)));
            matcher = pattern.matcher(content);
        }

        // Second pass for links whose target="_new" comes after href; group 4 keeps the closing
        // quote and the attributes between href and target.
        pattern = Pattern.compile("(<a[^>]*)([^>]*href=\"https?://)([^\"]*)(\"[^>]*)target=\"_new\"");
        matcher = pattern.matcher(content);
        while (matcher.find()) {
            content = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "external_" + matcher.group(3) + matcher.group(4)));
            matcher = pattern.matcher(content);
        }

        if (this.url.startsWith("http")) {
            String baseurl = "";
            try {
                URL urlObject = new URL(url);
                baseurl = "https://" + urlObject.getHost() + urlObject.getPath();
            } catch (MalformedURLException e) {
            }
            Log.d("UrlFragment", "Load with absolute path " + baseurl);
            webView.loadDataWithBaseURL(baseurl, content, "text/html", "UTF-8", null);
        } else {
            Log.d("UrlFragment", "Load with cup path" + this.url);
            webView.loadDataWithBaseURL(main.getBaseUrl(reg), content, "text/html", "UTF-8", null);
        }
    }

    /**
     * General navigation. JPEGs load directly into the WebView; other URLs are fetched, and
     * UrlLoaderCallbackImpl pushes them onto history once they load.
     */
    public void loadUrl(final String url) {
        Log.d("LOADURL",url);
        if(url.endsWith(".jpg")) {
            Log.d("FOUNDIMAGE", url);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(url);
        }
        else {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.showProgress();
                }
            });
            UrlLoader.loadUrl(main, url, new UrlLoaderCallbackImpl());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment becomes visible again, the activity's title, buttons and state are
        // brought in line with this page.
        if (!hidden) {
            updateUI();
            state.setState(webView);
        }
    }

    public void search(String search) {
        // The one-argument URLEncoder.encode uses the platform default charset; "a b" becomes
        // "a+b".
        loadUrl(main.getBaseUrl(reg) + "/teams/search?q=" + URLEncoder.encode(search));
    }

    /**
     * Returns false when there is nothing to go back to. With one entry, popping leaves the stack
     * empty, so the start page is reloaded. Otherwise the new top is reloaded, and since it is
     * already the top, onContentLoaded does not push it twice.
     */
    public boolean back() {
        Log.d("UrlFragment", "History: " + history);
        if (history.isEmpty()) {
            return false;
        }
        if (history.size() == 1) {
            history.pop();
            loadStartUrl();
            return true;
        }
        history.pop();
        loadUrl(history.peek());
        return true;
    }

    public void refresh() {
        if (history.isEmpty()) {
            loadStartUrl();
        } else {
            loadUrl(history.peek());
        }
    }

    /**
     * load() only acts the first time; the result is true only when the view exists, is not hidden
     * and is the activity's selected fragment.
     */
    public boolean select() {
        load();
        if (webView != null && !this.isHidden() && main != null && main.isSelected(this)) {
            updateUI();
            state.setState(webView);
            return true;
        }
        return false;
    }

    protected void updateUI() {
        refreshTitle();
        refreshSearch();
        refreshHome();
        refreshShare();
    }

    public void refreshTitle() {
        main.setTitle(title);
    }

    public void refreshHome() {
        Log.d("UrlFragment", "History: " + history);
        // The home button is shown only when this section is away from its start page.
        main.showHome(!isHome());
    }

    public void refreshSearch() {
        main.showSearch(isSearchable());
    }

    /**
     * Share is hidden first, then the page's appShareLink value is read. evaluateJavascript
     * returns it as JSON, so the quotes are stripped; null or the text "null" means there is no
     * link.
     */
    public void refreshShare() {
        if (isSharable()) {
            main.showShare(false);
            webView.evaluateJavascript("appShareLink", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(final String url) {
                    Log.d("SHARE", url);
                    if (url != null && !url.equals("null")) {
                        main.setShareLink(url.replaceAll("\"", ""), title);
                        main.showShare(true);
                    } else {
                        main.showShare(false);
                    }
                }
            });
        } else {
            main.showShare(false);
        }
    }

    public boolean isHome() {
        // Home means an empty stack, or a single entry equal to the start URL; e.g. a stack
        // holding only getStartUrl() still counts as home.
        return history.isEmpty() || (history.size() == 1 && history.contains(getStartUrl()));
    }

    public boolean isSearchable() {
        // Decided from the start path only, not the page currently shown.
        return url.contains("teams") || url.contains("favorites");
    }

    /**
     * commit writes synchronously; the key depends on code, so each section keeps its own last
     * page.
     */
    protected void saveUrlState(String urlState) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getSettingsPath(), urlState);
        editor.commit();
    }

    protected boolean hasUrlState() {
        return prefs.contains(getSettingsPath());
    }

    protected String getUrlState() {
        return prefs.getString(getSettingsPath(), "");
    }

    /**
     * Reopens the saved page through loadUrl, so it enters history once it loads; without a saved
     * page the start page is fetched.
     */
    public void load() {
        if (main != null && !loaded) {
            loaded = true;
            if (hasUrlState()) {
                loadUrl(getUrlState());
            } else {
                loadStartUrl();
            }
        }
    }

    /**
     * onCreate reads url from the arguments, so a value set before onCreate is overwritten; later
     * values affect the next getStartUrl and isSearchable calls.
     */
    public void setStartUrl(String url) {
        this.url = url;
    }

    WebView createWebView(Main.TitleListener titleListener) {
        final WebView webView = new WebView(main) {
            @Override
            protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
                Log.d("Scroll", "Clamped:" + clampedX + "," + clampedY);
                if (clampedX || clampedY) {
                    ViewParent parent = getParent();
                    if (parent instanceof SwipeRefreshLayout) {
                        ((SwipeRefreshLayout) parent).setEnabled(true);
                    }
                    if (clampedX) {
                        ViewParent grandparent = parent.getParent();
                        if (grandparent instanceof LoginViewPager) {
                            ((LoginViewPager)grandparent).setDisableSwiping(false);
                        }
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                // On each touch down, refresh and pager swiping are disabled so the page scrolls
                // first; onOverScrolled re-enables them at an edge.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewParent parent = getParent();
                    if (parent instanceof SwipeRefreshLayout) {
                        ((SwipeRefreshLayout) parent).setEnabled(false);
                    }
                    ViewParent grandparent = parent.getParent();
                    if (grandparent instanceof LoginViewPager) {
                        ((LoginViewPager)grandparent).setDisableSwiping(true);
                    }
                }
                // Every touch is reported as consumed.
                return true;
            }
        };

        // HONEYCOMB is API 11; older devices get the V4 client, and both receive the title
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setWebViewClient(new WebViewClientV11(this, main, titleListener));
        } else {
            webView.setWebViewClient(new WebViewClientV4(this, main, titleListener));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ModernUtil.setPluginsEnabled(webView);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ModernUtil.setCookiesEnabled(webView);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript is needed, among other things, for refreshShare's appShareLink lookup.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            ModernUtil.setCache(main, webView);
        }
        return webView;
    }

    /**
     * Callback for navigation and refresh. Unlike the start-page callback, it stops the refresh
     * indicator and maintains the history stack.
     */
    private class UrlLoaderCallbackImpl implements UrlLoader.UrlLoaderCallback {
        @Override
        public void onNoConnection(final String failedUrl, final InputStream content, final UrlLoader.TryAgain tryAgain) {
            boolean haveContent = content != null;
            // The dialog appears when there is no cached content at all, or when the failed URL is
            // the page on top of history; cached content for any other URL is ignored silently.
            if ((haveContent && !history.isEmpty() && history.peek().equals(failedUrl)) || !haveContent) {
                UrlLoader.showNoConnectionDialog(main, haveContent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Both the positive and negative buttons only stop the indicators;
                                // only neutral retries the request.
                                main.hideProgress();
                                layout.setRefreshing(false);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                main.hideProgress();
                                layout.setRefreshing(false);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                tryAgain.tryAgain();
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void onNewContent(final String url, final InputStream content) {
            currentUrl = url;
            if (!url.contains("external_")) {
                saveUrlState(url);
            }

            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.hideProgress();
                    layout.setRefreshing(false);
                    if (main.isSelected(URLFragment.this)) {
                        Log.d("Camera", "Show camera for url: " + url);
                        updateUI();
                        state.setState(webView);
                    }
                    try {
                        // Content is applied only if it is still the expected page: the top of
                        // history, or the start URL when history is empty. Late responses for
                        // pages the user has already left are dropped.
                        if (history.isEmpty() ? url.equals(getStartUrl()) : history.peek().equals(url)) {
                            String loadedData = Util.read(content);

                            // Title from the page, e.g. "<title>Teams" becomes "Teams" once the
                            // tag is stripped; it is kept only while this fragment is selected.
                            String newTitle = Util.extract("<title>[^<]+", loadedData);
                            if (newTitle.length() > 0 && main.isSelected(URLFragment.this)) {
                                newTitle = newTitle.replaceAll("<title>", "");
                                title = newTitle;
                                updateUI();
                            }
                            load(loadedData, url);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onContentLoaded(final String url, final InputStream content) {
            currentUrl = url;
            if (!url.contains("external_")) {
                saveUrlState(url);
            }
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.hideProgress();
                    layout.setRefreshing(false);
                    if (main.isSelected(URLFragment.this)) {
                        updateUI();
                        state.setState(webView);
                    }
                    try {
                        String loadedData = Util.read(content);
                        String newTitle = Util.extract("<title>[^<]+", loadedData);
                        if (newTitle.length() > 0) {
                            newTitle = newTitle.replaceAll("<title>", "");
                            title = newTitle;
                            if (main.isSelected(URLFragment.this)) {
                                updateUI();
                            }
                        }
                        load(loadedData, url);
                        // Pushes only non-external URLs that differ from the current top, so
                        // refreshing or going back to the same page adds no duplicates.
                        if (!url.contains("external_") && (history.isEmpty() || !history.peek().equals(url))) {
                            history.add(url);
                            if (main.isSelected(URLFragment.this)) {
                                updateUI();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onMalformedUrl(String url) {
        }
    }

    /**
     * Always true here; since the method is public, a subclass can override it to hide sharing.
     */
    public boolean isSharable() {
        return true;
    }
}
