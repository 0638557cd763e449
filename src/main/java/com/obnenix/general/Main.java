/*
 * Hosts the app's whole screen: it gets an XML configuration document, either from the launch
 * intent's "document" extra or through reloadConfiguration, and builds everything else from it.
 * useBottomTabs reads languages, labels, editions, tabs, menus and settings out of that document,
 * and createBottomTabBar turns the tab entries into a bottom tab bar whose tabs host
 * BottomFragment or BottomMyTeamFragment. Language and edition choices are stored in
 * SharedPreferences, re-checked in onResume, and applied by re-labelling registered views and
 * making every URLFragment reload its start URL. Push intents carrying a tabCode are held until
 * onResume, which routes them through select. The action bar menu holds search, login, share,
 * language and edition entries.
 */
package com.obnenix.general;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnenix.Language;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Main extends AppCompatActivity {
    /**
     * Maps each TextView to its label key, so updateLanguage can set its text again through
     * getLabel. createBottomUrlTabs registers each bottom tab's title view here.
     */
    Map<TextView, String> texts = new HashMap<TextView, String>();
    Map<WebView, String> webViews = new HashMap<WebView, String>();
    /**
     * Maps plain menu entries to their label keys. It is cleared and refilled on every
     * onCreateOptionsMenu, so updateLanguage only re-titles items of the current menu.
     */
    private Map<MenuItem, String> menuItems = new HashMap<MenuItem, String>();
    /**
     * Maps the language and edition submenus to their label keys, so their headers can be
     * re-titled when the language changes.
     */
    private Map<SubMenu, String> subMenus = new HashMap<SubMenu, String>();
    /**
     * updateLanguage re-titles each action bar tab held here; the LinkedHashMap keeps them in
     * insertion order.
     */
    Map<ActionBar.Tab, String> tabs = new LinkedHashMap<ActionBar.Tab, String>();

    /**
     * Reset to 0 when a menu item of group 4 is chosen.
     */
    public long lastAlert = 0;

    /**
     * Preference key for the chosen language; the value is the language id stored as a string and
     * parsed back with Integer.parseInt.
     */
    private static final String LANGUAGE = "language_id";

    /**
     * Preference key for the chosen edition id. When it is absent, the editions element's "latest"
     * attribute is used instead.
     */
    private static final String EDITION = "edition_id";

    /**
     * Assigned in useBottomTabs before loadLanguages runs, because loadLanguages and getEdition
     * both read from it.
     */
    public SharedPreferences prefs;

    AtomicFragmentTabHost tabHost;

    /**
     * Key into languages. loadLanguages resets it to defaultLanguageId when the stored id has no
     * matching Language.
     */
    private int currentLanguageId;
    /**
     * Null until the first onResume records it, so that first resume never triggers updateEdition.
     * updateEdition also sets it, which stops onResume from repeating the switch.
     */
    private String currentEditionId;
    /**
     * Starts from the languages element's "default" attribute. Any Language whose code is found in
     * the device locale's language overrides it, and the last match wins.
     */
    int defaultLanguageId;

    private MenuItem loginItem;
    private MenuItem cameraItem;
    private MenuItem shareItem;

    private MenuItem searchItem;

    /**
     * Intent with a "tabCode" extra; onResume consumes it once and then sets it to null.
     */
    private Intent pushIntent;

    /**
     * Parsed configuration; tabs, menus, editions and individual editions are looked up in it by
     * element id.
     */
    private Document document;
    Element editionsElement;
    private Element tabsElement;
    private Element menusElement;
    private Element settingsElement;

    /**
     * Intent action handled by onNewIntent: the int extra "editionId" becomes the latest edition
     * and the active one.
     */
    public static String NEW_EDITION = "NEW EDITION";

    private Dialog progressDialog;
    private Dialog uploadDialog;

    private AnimationDrawable animatedSpinner;

    /**
     * Label texts per language, keyed by label id. loadLabels builds it, and getLabel falls back
     * through it.
     */
    private Map<Language, Map<String, String>> labels = new HashMap<Language, Map<String, String>>();
    /**
     * Every Language from the document, keyed by its numeric id.
     */
    private Map<Integer, Language> languages = new HashMap<Integer, Language>();

    private boolean showLogin;
    private boolean showShare;
    private boolean cameraEnabled;// whether camera is enabled in the settings or not (disabled by default)
    private boolean showCamera; // whether camera should be shown in the action bar, dependent on context
    private boolean showSearch;

    public static int photoMatchId;
    public static boolean tabSelected;

    public ViewPager viewPager;
    ActionBar topBar;

    /**
     * Set through setShareLink and sent by shareLiveLink. Both stay null until setShareLink is
     * called.
     */
    private String shareLink;
    private String shareTitle;

    /**
     * Handles intents that reach the running activity. NEW_EDITION switches the edition, a search
     * forwards its query to the shown page, and any other intent with a tabCode is kept for
     * onResume to route.
     */
    @Override
    protected void onNewIntent(Intent i) {
        if (NEW_EDITION.equals(i.getAction())) {
            int newEdition = i.getExtras().getInt("editionId");
            // Marking the new edition as latest before updateEdition makes isLatestEdition true
            // inside it: the preference and the "latest" attribute then hold the same id, so the
            // warning view is hidden.
            editionsElement.setAttribute("latest", "" + newEdition);
            updateEdition(newEdition);
        } else if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            String query = i.getStringExtra(SearchManager.QUERY);
            // ModernUtil.search is only called from Honeycomb on; older devices just run the
            // query.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                ModernUtil.search(searchItem);
            }
            search(query);
        } else {
            // Only intents carrying a tabCode are kept; other intents are ignored here.
            if (i != null && i.hasExtra("tabCode")) {
                setPushIntent(i);
            }
        }
    }

    private void setPushIntent(Intent i) {
        this.pushIntent = i;
        Log.d("GCM", "Setting gcm intent " + this.pushIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the configuration from the launch intent when it carries a "document" string, and
     * otherwise loads it through reloadConfiguration. useBottomTabs then builds the UI from the
     * document.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        // The push intent is stored first, so onResume can route it once the tabs exist.
        if (i != null && i.hasExtra("tabCode")) {
            setPushIntent(i);
        }
        if (i != null && i.hasExtra("document")) {
            try {
                // getBytes uses the platform default charset. A parse failure only prints the
                // stack trace and leaves document null, and useBottomTabs then throws a
                // RuntimeException while loading languages.
                document = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder()
                        .parse(new ByteArrayInputStream(i.getStringExtra("document").getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        } else {
            if (document == null) {
                reloadConfiguration();
            }
        }
        useBottomTabs();
    }

    /**
     * Rebuilds all UI state from the document. It resets the view maps, sets the layout, loads
     * languages and then labels, finds the editions, tabs, menu and Settings elements, reads the
     * camera setting, and finally builds the tab bar while a progress dialog is shown. Any failure
     * while reading the document is logged and rethrown as a RuntimeException.
     */
    private void useBottomTabs() {
        initFacebook();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ModernUtil.createNotificationChannel(this);
        }

        // Fresh maps drop any views registered for an earlier layout, so updateLanguage never
        // touches detached views.
        texts = new HashMap<TextView, String>();
        webViews = new HashMap<WebView, String>();
        menuItems = new HashMap<MenuItem, String>();
        subMenus = new HashMap<SubMenu, String>();
        tabs = new LinkedHashMap<ActionBar.Tab, String>();

        setContentView(R.layout.main_tab_bottom);
        // Must be set before loadLanguages, which reads the stored language id from it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);


        showProgress();

        try {
            // Order matters: loadLabels keys its maps by the Language objects that loadLanguages
            // puts into languages.
            loadLanguages();
            loadLabels();
            editionsElement = document.getElementById("editions");
            tabsElement = document.getElementById("tabs");
            menusElement = document.getElementById("menu");
            // Only the first Settings element counts. item(0) gives null when there is none, and
            // checkCameraEnabled accepts null.
            settingsElement = (Element) document.getElementsByTagName("Settings").item(0);

            checkCameraEnabled();
        } catch (Exception e) {
            Log.d("ObneNix", "Failed loading dataurl", e);
            throw new RuntimeException(e);
        }

        createBottomTabBar();


        hideProgress();
    }

    /**
     * Attaches the tab host to the tabcontent container, resets the action bar to tab navigation
     * with no tabs and only a title showing, and then adds one bottom tab per group.
     */
    private void createBottomTabBar() {
        tabHost = (AtomicFragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        topBar = getSupportActionBar();
        topBar.setElevation(0f);
        topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        topBar.removeAllTabs();
        topBar.setTitle(getResources().getText(R.string.app_name));
        topBar.setDisplayUseLogoEnabled(false);
        // setDisplayOptions replaces every flag, so the up arrow and logo are off until showHome
        // or a login turns the up arrow on.
        topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        createBottomUrlTabs(getBottomTabGroups());
    }

    /**
     * Changes the action bar only while no custom view is shown. show adds the up arrow to the
     * title; otherwise only the title remains.
     */
    public void showHome(boolean show) {
        Log.d("SHOW HOME", "" + show);
        if ((topBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0) {
            if (show) {
                this.topBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            } else {
                this.topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

    /**
     * Groups the tab entries of the tabs element into bottom tabs. Entries with code "rss" are
     * skipped, and an entry joins the group named by its "group" attribute, or by its own code
     * when it has none. The LinkedHashMap keeps groups in order of first appearance. For example,
     * entries A (group x), B (code b, no group) and C (group x) give [x: A, C] and [b: B]. Every
     * child node must be an element, since each is cast to Element.
     */
    private List<BottomTabGroupTemplate> getBottomTabGroups() {
        Map<String, BottomTabGroupTemplate> bottomTabGroups = new LinkedHashMap<String, BottomTabGroupTemplate>();

        NodeList binfoList = tabsElement.getChildNodes();
        for (int i = 0; i < binfoList.getLength(); i++) {
            Element binfo = (Element)binfoList.item(i);

            String code = binfo.getAttribute("code");
            if (code.equals("rss")) {
                continue;
            }

            String group;
            if (binfo.hasAttribute("group")) {
                group = binfo.getAttribute("group");
            } else {
                group = binfo.getAttribute("code");
            }

            // The group title comes from the first entry of that group only: its groupTitle if
            // present, otherwise its title.
            if (!bottomTabGroups.containsKey(group)) {
                String bottomTabTitle;
                if (binfo.hasAttribute("groupTitle")) {
                    bottomTabTitle = binfo.getAttribute("groupTitle");
                }  else {
                    bottomTabTitle = binfo.getAttribute("title");
                }
                bottomTabGroups.put(group, new BottomTabGroupTemplate(bottomTabTitle, group));
            }

            String url = binfo.getAttribute("url");
            String title = binfo.getAttribute("title");

            Bundle translations = new Bundle();
            // Each child of an entry is a translation: its "language" attribute becomes the Bundle
            // key and its text the value.
            NodeList translationlist = binfo.getChildNodes();
            for (int j = 0; j < translationlist.getLength(); j++) {
                Element translation = (Element)translationlist.item(j);
                translations.putString(translation.getAttribute("language"), translation.getTextContent());
            }

            // The group was put into the map above, so this lookup cannot miss.
            bottomTabGroups.get(group).topTabs.add(new TopTabTemplate(code, title, url, translations));
        }

        return new ArrayList<BottomTabGroupTemplate>(bottomTabGroups.values());
    }

    /**
     * Adds one bottom tab per group. Each tab's fragment receives its template as the serializable
     * "template" argument, and the "myteam" group uses BottomMyTeamFragment. The icon is looked up
     * by resource name; getIdentifier returns 0 when no resource matches. The title is translated
     * through getLabel, while the raw key is kept in texts for later language changes.
     */
    private void createBottomUrlTabs(List<BottomTabGroupTemplate> bottomTabGroups) {
        for (final BottomTabGroupTemplate template: bottomTabGroups) {
            Bundle args = new Bundle();
            args.putSerializable("template", template);

            String tabId = template.group;
            String tabName = template.title;
            String imageName = template.icon;

            // Read before addTab, so it is the position the new tab takes.
            int index = tabHost.getTabWidget().getTabCount();
            int drawableId = getResources().getIdentifier(imageName, null, getPackageName());

            Class<?> fragmentClazz = template.group.equals("myteam") ? BottomMyTeamFragment.class : BottomFragment.class;

            tabHost.addTab(
                    tabHost.newTabSpec(tabId).setIndicator(getTabIndicator(tabHost.getContext(), getLabel(tabName), drawableId)),
                    fragmentClazz, args);

            // Takes the indicator view inflated by getTabIndicator; its second child must be the
            // title TextView.
            LinearLayout tabLayout = (LinearLayout) tabHost.getTabWidget().getChildAt(index);
            TextView titleTextView = (TextView) tabLayout.getChildAt(1);
            texts.put(titleTextView, tabName);

            tabHost.getTabWidget().setBackgroundColor(Color.TRANSPARENT);
        }

        // wrap the tab host's own click listeners so reselecting a tab resets it
        for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
            final View.OnClickListener ol = OnClickListenerUtil.getOnClickListener(tabHost.getTabWidget().getChildAt(i));
            if (ol != null) {
                // The selected fragment is taken before the original listener runs, which tells a
                // reselect apart from a switch. If the same BottomFragment is still selected
                // afterwards, its shown URLFragment goes back to its start URL. A reselected
                // BottomMyTeamFragment is reset instead.
                tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment current = tabHost.getSelectedFragment();

                        if (current instanceof BottomFragment) {
                            final BottomFragment bf = (BottomFragment)current;
                            ol.onClick(v);

                            if (bf != null && bf.equals(tabHost.getSelectedFragment())) {
                                URLFragment urlFragment = (URLFragment)bf.getSelectedFragment();
                                if (urlFragment != null) {
                                    urlFragment.loadStartUrl();
                                }
                            }
                        } else if (current instanceof BottomMyTeamFragment) {
                            final BottomMyTeamFragment bf = (BottomMyTeamFragment)current;
                            ol.onClick(v);

                            if (bf != null && bf.equals(tabHost.getSelectedFragment())) {
                                bf.reset();
                            }
                        } else {
                            ol.onClick(v);
                        }

                        // After the click, the action bar is set up for whichever tab is now
                        // shown. Other tabs get title only and no login, and their URLFragment
                        // refreshes its home, title, search and share state. The MyTeam tab hides
                        // search and share.
                        current = tabHost.getSelectedFragment();

                        if (!(current instanceof BottomMyTeamFragment) ) {
                            topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                            showLogin(false);

                            if (current instanceof BottomFragment) {
                                final BottomFragment bf = (BottomFragment)current;
                                URLFragment urlFragment = (URLFragment)bf.getSelectedFragment();
                                if (urlFragment != null) {
                                    urlFragment.refreshHome();
                                    urlFragment.refreshTitle();
                                    urlFragment.refreshSearch();
                                    urlFragment.refreshShare();
                                }
                            }
                        } else {
                            showSearch(false);
                            showShare(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Inflates bottom_tab_layout and fills its icon and label; the caller passes an already
     * translated title.
     */
    private View getTabIndicator(Context context, String title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_tab_layout, null);

        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(icon);

        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);

        return view;
    }

    /**
     * Looks for a Settings child whose name attribute is "camera". cameraEnabled becomes true only
     * when its first child's value is exactly "true". An element without children leaves the flag
     * unchanged, and when several match, the last one wins.
     */
    private void checkCameraEnabled() {
        if (settingsElement != null) {
            NodeList childNodes = settingsElement.getChildNodes();

            for (int i=0; i<childNodes.getLength(); i++) {
                Element childElement = (Element) childNodes.item(i);
                if (("camera").equals(childElement.getAttribute("name"))) {

                    if (childElement.getFirstChild() != null) {
                        cameraEnabled = "true".equals(childElement.getFirstChild().getNodeValue());
                    }
                }
            }
        }
    }

    /**
     * Reads a mapped value of the form "key::1=>x|2=>y". Any part up to "::" is dropped, the rest
     * is split on '|', and the right side of the first pair is returned. So "k::1=>x|2=>y" gives
     * "x", and a value without "=>" is returned unchanged.
     */
    protected static String getRandomMappedValue(String value) {
        if (value.contains("=>")) {
            if (value.contains("::")) {
                value = value.substring(value.indexOf("::") + 2);
            }

            String[] pairs = value.split("[|]");
            if (pairs.length > 0) {
                String[] elements = pairs[0].split("=>");
                return elements[1];
            }
            return null;
        }
        return value;
    }

    /**
     * Returns the part before "::" when the value is a mapping with a key. For example, "k::1=>x"
     * gives "k", while "1=>x|2=>y" falls through to getRandomMappedValue and gives "x". Plain
     * values come back unchanged.
     */
    protected static String getKeyMappedValue(String value) {
        if (value.contains("=>")) {
            if (value.contains("::")) {
                return value.substring(0, value.indexOf("::"));
            }
            return Main.getRandomMappedValue(value);
        }
        return value;
    }

    /**
     * Turns "1=>x|2=>y" into a Bundle {1: x, 2: y}, and gives null when the value contains no
     * "=>". A "::" prefix is not stripped, so "k::1=>x" yields the key "k::1".
     */
    protected static Bundle getMappedValues(String value) {
        if (value.contains("=>")) {
            Bundle map = new Bundle();
            for (String pair : value.split("[|]")) {
                String[] elements = pair.split("=>");
                map.putString(elements[0], elements[1]);
            }
            return map;
        }
        return null;
    }

    /**
     * Merges "key::langId=>text|..." into labels under key for each language id. Ids must parse as
     * integers. A language that has no labels map yet is skipped, and a value without "::" changes
     * nothing.
     */
    protected void parseTranslations(String value) {
        if (value.contains("=>")) {
            if (value.contains("::")) {
                String key = value.substring(0, value.indexOf("::"));
                Bundle map = new Bundle();

                value = value.substring(value.indexOf("::") + 2);
                for (String pair : value.split("[|]")) {
                    String[] elements = pair.split("=>");

                    Language language = languages.get(Integer.parseInt(elements[0]));
                    if (labels.containsKey(language)) {
                        labels.get(language).put(key, elements[1]);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Joins the cup_id resource, the current language code, "inapp" and the current edition's id
     * with commas after the host. Gives "" when no current language is known.
     */
    public String getResBaseUrl() {
        if (getLanguage() == null) {
            return "";
        }
        return "https://results.obnenix.net/" + getResources().getString(R.string.cup_id) + "," + getLanguage().getCode() + ",inapp," + getEdition().getAttribute("id");
    }

    /**
     * reg picks getRegBaseUrl. Both builders produce the same comma-joined form.
     */
    public String getBaseUrl(boolean reg) {
        return reg? getRegBaseUrl() : getResBaseUrl();
    }

    public String getRegBaseUrl() {
        if (getLanguage() == null) {
            return "";
        }
        return "https://results.obnenix.net/" + getResources().getString(R.string.cup_id) + "," + getLanguage().getCode() + ",inapp," + getEdition().getAttribute("id");
    }

    /**
     * Gives null when currentLanguageId has no Language.
     */
    public Language getLanguage() {
        return languages.get(currentLanguageId);
    }

    /**
     * Builds languages from the Language elements under the "languages" element; each one's text
     * becomes its name. The current language is the stored preference if it is known, otherwise
     * the default. Example: with device locale "de" and languages coded "en" (id 1) and "de" (id
     * 2), the default becomes 2, and a stored id of 7 that is not in the map falls back to 2. A
     * stored value that is not numeric makes parseInt throw.
     */
    public void loadLanguages() {
        Element langList = document.getElementById("languages");

        this.defaultLanguageId = Integer.parseInt(langList.getAttribute("default"));

        String lang = Locale.getDefault().getLanguage();
        NodeList langListNode = langList.getElementsByTagName("Language");
        for (int i=0; i<langListNode.getLength(); i++) {
            Element lang_node = (Element) langListNode.item(i);

            Language language = new Language();
            language.setId(Integer.parseInt(lang_node.getAttribute("id")));
            language.setCode(lang_node.getAttribute("code"));
            language.setName(lang_node.getFirstChild().getNodeValue());

            // A substring test, so a locale language containing the code, in any case, counts as a
            // match.
            if (lang.toLowerCase().contains(language.getCode().toLowerCase())) {
                this.defaultLanguageId = language.getId();
            }

            languages.put(language.getId(), language);
        }


        String langId = ""+defaultLanguageId;
        currentLanguageId = Integer.parseInt(prefs.getString(LANGUAGE, langId));
        if (!languages.containsKey(currentLanguageId)) {
            currentLanguageId = defaultLanguageId;
        }
    }

    /**
     * Returns the edition element whose id is stored in preferences, or the latest edition when
     * none is stored.
     */
    public Element getEdition() {
        final String editionId = prefs.getString(EDITION, editionsElement.getAttribute("latest"));
        return document.getElementById(editionId);
    }

    /**
     * True when the stored edition id equals the editions element's "latest" attribute, including
     * when nothing is stored.
     */
    public boolean isLatestEdition() {
        final String editionId = prefs.getString(EDITION, editionsElement.getAttribute("latest"));
        return editionId.equals(editionsElement.getAttribute("latest"));
    }

    /**
     * Rebuilds the menu each time it is created and clears the label maps, so they only hold live
     * items. Group ids tie items to onOptionsItemSelected: 5 is search, 7 login, 8 share, 1
     * languages and 2 editions. Visibility comes from the show flags, so show calls made before
     * the menu exists take effect here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItems.clear();
        subMenus.clear();

        if (labels == null) return false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            searchItem = ModernUtil.createSearchItem(menu, this, showSearch);
        } else {
            searchItem = menu.add(5, 0, 0, "Search");
            searchItem.setIcon(android.R.drawable.ic_menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            searchItem.setVisible(showSearch);
        }

        loginItem = menu.add(7, 0, 0, "Login");
        loginItem.setIcon(R.drawable.myteam_profile);
        loginItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        loginItem.setVisible(showLogin);

        shareItem = menu.add(8, 0, 0, "Share");
        shareItem.setIcon(R.drawable.ic_action_share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setVisible(showShare);

        NodeList menuList = menusElement.getChildNodes();
        for (int i=0; i<menuList.getLength(); i++) {
            Element menu_item = (Element) menuList.item(i);

            // Code 3 builds the language submenu and code 2 the edition submenu; any other code
            // becomes a plain item that opens Preferences.
            int code = Integer.parseInt(menu_item.getAttribute("code"));

            if (code == 3) {
                // languages
                SubMenu language_menu = menu.addSubMenu(0, code, 0, getLabel(menu_item.getAttribute("title")));
                subMenus.put(language_menu, menu_item.getAttribute("title"));
                // Makes group 1 checkable with exclusive, radio-style items; the item id is the
                // language id that updateLanguage receives.
                language_menu.setGroupCheckable(1, true, true);
                for (Language language : languages.values()) {
                    language_menu.add(1, language.getId(), 0, language.getName());
                }
            } else if (code == 2) {
                // editions
                SubMenu edition_menu = menu.addSubMenu(0, code, 0, getLabel(menu_item.getAttribute("title")));
                subMenus.put(edition_menu, menu_item.getAttribute("title"));
                edition_menu.setGroupCheckable(2, true, true);
                NodeList edition_list = editionsElement.getChildNodes();
                for (int j=0; j<edition_list.getLength(); j++) {
                    Element edition_item = (Element) edition_list.item(j);
                    // The item id is the edition's numeric id attribute, which becomes the
                    // argument to updateEdition. Its title is the element's text.
                    edition_menu.add(2, Integer.parseInt(edition_item.getAttribute("id")), 0, edition_item.getFirstChild().getNodeValue());
                }
            } else {
                MenuItem item = menu.add(0, code, 0, getLabel(menu_item.getAttribute("title")));
                item.setOnMenuItemClickListener (new MenuItem.OnMenuItemClickListener () {
                    public boolean onMenuItemClick (MenuItem item) {
                        // Each label of the current language is passed to Preferences as a string
                        // extra keyed by its label id.
                        Intent intent = new Intent(Main.this, Preferences.class);
                        Map<String, String> labels = Main.this.getLabels();
                        for (Map.Entry<String, String> label : labels.entrySet()) {
                            intent.putExtra(label.getKey(), label.getValue());
                        }
                        Main.this.startActivity(intent);
                        // Returning false leaves the click unconsumed, so onOptionsItemSelected
                        // also runs; group 0 matches none of its group branches.
                        return false;
                    }
                });
                menuItems.put(item, menu_item.getAttribute("title"));
            }
        }

        return true;
    }

    /**
     * Stores the flag so a later onCreateOptionsMenu applies it. When search is hidden on
     * Honeycomb or later, an expanded search view is also closed.
     */
    public void showSearch(boolean show) {
        Log.d("SHOW SEARCH", "" + show);
        this.showSearch = show;
        if (this.searchItem != null) {
            this.searchItem.setVisible(this.showSearch);
        }
        if (!this.showSearch && this.searchItem != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ModernUtil.closeSearch(this.searchItem);
        }
    }

    /**
     * Stores the flag for menu rebuilds and updates the login item if it already exists.
     */
    public void showLogin(boolean show) {
        Log.d("SHOW LOGIN", "" + show);
        this.showLogin = show;
        if (loginItem != null) {
            loginItem.setVisible(showLogin);
        }
    }

    public void showShare(boolean show) {
        Log.d("SHOW SHARE", "" + show);
        this.showShare = show;
        if (shareItem != null) {
            shareItem.setVisible(showShare);
        }
    }

    /**
     * The flag is always stored, but the item only changes while the camera setting is enabled.
     */
    public void showCamera(boolean show) {
        try {
            this.showCamera = show;
            if (cameraItem != null && this.cameraEnabled) {
                cameraItem.setVisible(show);
            }
        } catch (Exception e) {}
    }

    /**
     * Dispatches on group id. For example, choosing language id 4 arrives as group 1, item 4, and
     * calls updateLanguage(4). Group 7 casts the selected tab to BottomMyTeamFragment, so it
     * relies on the login item being shown only on that tab. Every selection is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ObneNix",
                "Menu item " + item.getItemId() + " : " + item.getGroupId() + " was pressed");
        // language or edition: refresh all fragments
        if (item.getGroupId() == 1) {
            Log.d("ObneNix", "Setting language to " + item.getItemId());
            updateLanguage(item.getItemId());
        }
        if (item.getGroupId() == 2) {
            Log.d("ObneNix", "Setting edition to " + item.getItemId());
            updateEdition(item.getItemId());
        }
        if (item.getGroupId() == 4) {
            lastAlert = 0;
        }
        if (item.getGroupId() == 5) {
            this.onSearchRequested();
        }
        if (item.getGroupId() == 7) {
            // My Team Tab
            ((BottomMyTeamFragment)tabHost.getSelectedFragment()).showLogin();

            topBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            topBar.setTitle(getLabel("Mobile.App.Account.LoginTitle"));
        }
        if (item.getGroupId() == 8) {
            shareLiveLink();
        }
        // The up arrow uses the same back handling as the hardware key.
        if (item.getItemId() == android.R.id.home) {
            back();
        }
        return true;
    }

    /**
     * Stores the language id, with commit writing it synchronously. It then re-labels registered
     * text views, menu items, submenu headers and action bar tabs, and reloads every URLFragment.
     * Pages pick up the new language because getResBaseUrl includes its code.
     */
    private void updateLanguage(int languageId) {
        this.currentLanguageId = languageId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LANGUAGE, languageId+"");
        editor.commit();

        for (TextView textView : texts.keySet()) {
            if (textView != null) {
                textView.setText(getLabel(texts.get(textView)));
            }
        }
        for (MenuItem item : menuItems.keySet()) {
            item.setTitle(getLabel(menuItems.get(item)));
        }
        for (SubMenu item : subMenus.keySet()) {
            item.getItem().setTitle(getLabel(subMenus.get(item)));
        }
        for (ActionBar.Tab tab : tabs.keySet()) {
            try {
                // The resource color int is inserted into a font tag. A NullPointerException from
                // a single tab is ignored, so the remaining tabs are still updated.
                tab.setText(Html.fromHtml("<font color=\"" + getResources().getColor(R.color.actionBar_textColor) + "\">" + getLabel(tabs.get(tab)) + "</font>"));
                Log.d("Language", getLabel(tabs.get(tab)));
            } catch (NullPointerException e) {
            }
        }

        resetAllFragments();
    }

    /**
     * Stores the edition id, reloads all pages, lets each BottomFragment refresh its edition
     * warning, and shows the warning view only for an edition that is not the latest. Example:
     * with latest 12, choosing 11 makes the warning visible, and choosing 12 hides it again.
     */
    void updateEdition(int edition) {
        getEdition();
        // Recording the id here stops onResume from running updateEdition again for the same
        // edition.
        currentEditionId = edition+"";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EDITION, edition+"");
        editor.commit();

        resetAllFragments();
        List<Fragment> tabFragments = getSupportFragmentManager().getFragments();
        for (Fragment tabFragment: tabFragments) {
            if (tabFragment instanceof BottomFragment) ((BottomFragment)tabFragment).refreshEditionWarning();
        }

        if (isLatestEdition()) {
            findViewById(R.id.warning).setVisibility(View.GONE);
        } else {
            findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Walks every top-level fragment and its child fragments, making each URLFragment load its
     * start URL. Null lists and null entries are skipped.
     */
    private void resetAllFragments() {
        List<Fragment> tabFragments = getSupportFragmentManager().getFragments();

        if (tabFragments != null) {
            for (Fragment tabFragment: tabFragments) {
                if (tabFragment != null) {
                    List<Fragment> urlFragments = tabFragment.getChildFragmentManager().getFragments();
                    if (urlFragments != null) {
                        for (Fragment f : urlFragments) {
                            if (f == null) continue;
                            if (f instanceof URLFragment) ((URLFragment) f).loadStartUrl();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the key up in the current language, then in the default language, and finally returns
     * the key itself. Example: "Menu.Title" missing from both comes back as "Menu.Title". Each
     * language reached here needs at least one label, because a missing inner map is dereferenced
     * directly.
     */
    public String getLabel(String key) {
        String result = labels.get(getLanguage()).get(key);
        if (result == null) {
            result = labels.get(languages.get(defaultLanguageId)).get(key);
            if (result == null) {
                result = key;
            }
        }

        return result;
    }

    private Map<String, String> getLabels() {
        return labels.get(getLanguage());
    }

    /**
     * Reads every Text element: its id is the label key, and each child element supplies a
     * language id and its text. Labels are keyed by Language objects from languages, so
     * loadLanguages must run first. An id that is not in that map is stored under a null key.
     */
    private void loadLabels() {
        labels = new HashMap<Language, Map<String, String>>();
        NodeList labelNodeList = document.getElementsByTagName("Text");
        for (int i=0; i<labelNodeList.getLength(); i++) {
            Element labelNode = (Element) labelNodeList.item(i);

            String textId = labelNode.getAttribute("id");

            NodeList textNodeList = labelNode.getChildNodes();
            for (int j=0; j<textNodeList.getLength(); j++) {
                Element textNode = (Element) textNodeList.item(j);

                int textLangId = Integer.parseInt(textNode.getAttribute("language"));
                String labelText = textNode.getFirstChild().getNodeValue();

                Log.d("ObneNix", "Found element label "+textNode.getFirstChild().getNodeValue() +
                        " with language "+textLangId);

                Language language = languages.get(textLangId);

                if (!labels.containsKey(language)) {
                    labels.put(language, new HashMap<String, String>());
                }
                labels.get(language).put(textId, labelText);
            }
        }
    }

    /**
     * Creates the dialog once and reuses it. The layout depends on the SDK level, and the
     * background turns transparent when the spinner drawable is animated. The window is not
     * touch-modal, does not dim what is behind it and is centred vertically. The animation
     * restarts on every show.
     */
    void showProgress() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                progressDialog.setContentView(R.layout.dialog);
            } else {
                progressDialog.setContentView(R.layout.dialog_lowres);
            }
            ImageView spinner = (ImageView) progressDialog.findViewById(R.id.spinner);
            if (spinner.getDrawable() instanceof AnimationDrawable) {
                animatedSpinner = (AnimationDrawable) spinner.getDrawable();
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            Window window = progressDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (animatedSpinner != null) animatedSpinner.start();
        progressDialog.show();
    }

    /**
     * Cancels the dialog and stops the animation; any exception is swallowed.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (animatedSpinner != null) {
                animatedSpinner.stop();
            }
        } catch (Exception e) {}
    }

    /**
     * Same window setup as the progress dialog, but always the full layout and with no animation
     * started.
     */
    public void showUploadSpinner() {
        if (uploadDialog == null) {
            uploadDialog = new Dialog(this);
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uploadDialog.setContentView(R.layout.dialog);

            Window window = uploadDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER_VERTICAL);
        }

        uploadDialog.show();
    }

    public void hideUploadSpinner() {
        try {
            if (uploadDialog != null) {
                uploadDialog.cancel();
            }
        } catch (Exception e) {}
    }

    /**
     * The back key is consumed only when back() handled it; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.back()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes back to the shown URLFragment inside a BottomFragment, or to handleBack of a
     * BottomMyTeamFragment. Any other tab, or none, gives false.
     */
    private boolean back() {
        Fragment current = tabHost.getSelectedFragment();
        if (current == null) { return false; }

        if (current instanceof BottomFragment) {
            final BottomFragment bf = (BottomFragment)current;
            Fragment selected = bf.getSelectedFragment();

            if (selected instanceof URLFragment) {
                final URLFragment urlFragment = (URLFragment)selected;
                return urlFragment.back();
            }
        }

        if (current instanceof BottomMyTeamFragment) {
            final BottomMyTeamFragment bf = (BottomMyTeamFragment)current;
            return bf.handleBack();
        }

        return false;
    }

    /**
     * A null title, "about:blank" or anything containing "data:" is shown as "...". The title is
     * trimmed and coloured with actionBar_textColor through a font tag.
     */
    public void setTitle(String title) {
        if (title == null || title.equals("about:blank") || title.contains("data:")) {
            title = "...";
        }

        getSupportActionBar().setTitle("___________________________________________________________");

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + getResources().getColor(R.color.actionBar_textColor) + "\">" + title.trim() + "</font>"));
    }

    /**
     * Static, so it is shared by all instances. It is true between onResume and onPause.
     */
    private static boolean isInFront = false;

    public static boolean isInFront() {
        return isInFront;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;

        // a language or edition chosen in the settings
        int languageId = Integer.parseInt(prefs.getString(LANGUAGE, currentLanguageId+""));
        // Only a changed id that is known in languages is applied, for example one picked in
        // Preferences.
        if (languageId != currentLanguageId && languages.containsKey(languageId)) {
            updateLanguage(languageId);
        }
        // On the first resume currentEditionId is null, so the edition is only recorded; after
        // that a differing stored edition triggers updateEdition.
        String editionId = getEdition().getAttribute("id");
        if (currentEditionId != null && !editionId.equals(currentEditionId)) {
            updateEdition(Integer.parseInt(editionId));
        }
        currentEditionId = editionId;

        // The push intent is routed once, to the tab matching its tabCode with its url, and then
        // cleared.
        if (pushIntent != null) {
            Log.d("GCM", "Push intent found on resume");
            select(pushIntent.getExtras().getString("tabCode"), pushIntent.getExtras().getString("url"));
            pushIntent = null;
        } else {
            Log.d("GCM", "No Push Intent found on resume");
        }
    }

    /**
     * Loads the configuration through UrlLoader. New content is parsed into document, while a
     * missing connection or a malformed URL is ignored. If parsing throws SAXException, the
     * contentDate string is opened as a URL and parsed directly. IO failures and a second parse
     * failure are rethrown as RuntimeException.
     */
    protected boolean reloadConfiguration() {
        return UrlLoader.loadUrl(this, getConfigurationUrl(this),
                new UrlLoader.UrlLoaderCallback() {
                    public void onNewContent(String contentDate,
                                             InputStream content) {
                        onContentLoaded(contentDate, content);
                    }
                    public void onNoConnection(String contentDate,
                                               InputStream content, final UrlLoader.TryAgain runnable) {
                    }
                    public void onMalformedUrl(String url) {
                    }

                    public void onContentLoaded(String contentDate, InputStream content) {
                        try {
                            try {
                                Log.d("ReloadConfiguration", "Content loaded");
                                loadContent(content);
                            } catch (SAXException e) {
                                // cached content could not be parsed: load it directly instead
                                InputStream in = null;
                                try {
                                    URL url = new URL(contentDate);
                                    Log.d("ReloadConfiguration", "Failed - Loading: " + contentDate);
                                    in = url.openStream();
                                    loadContent(in);
                                    in.close();
                                } catch (IOException e2) {
                                    throw new RuntimeException(e2);
                                } catch (SAXException e2) {
                                    in.close();
                                    throw new RuntimeException(e2);
                                }
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Builds the app-data service address from the cup_id resource, with version=2 as its query.
     */
    static String getConfigurationUrl(Context context) {
        return "https://results.obnenix.net/" + context.getResources().getString(R.string.cup_id)
                + ",service/mobile.GetAppDataService?version=2";
    }

    /**
     * Replaces document. A SAXException reaches the caller so it can try the direct load;
     * configuration and IO errors become RuntimeException.
     */
    private void loadContent(InputStream content) throws SAXException {
        try {
            document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(content);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True only when fragment is the page currently shown inside the selected bottom tab, for
     * either tab type.
     */
    public boolean isSelected(URLFragment fragment) {
        Fragment current = tabHost.getSelectedFragment();
        if (current == null) { return false; }

        if (current instanceof BottomFragment) {
            final BottomFragment bf = (BottomFragment)current;
            current = bf.getSelectedFragment();

            return (current != null && fragment.equals(current));

        } else if (current instanceof BottomMyTeamFragment) {

            final BottomMyTeamFragment bf = (BottomMyTeamFragment)current;
            current = bf.getSelectedFragment();

            return (current != null && fragment.equals(current));
        }

        return false;
    }

    public boolean isSelected(BottomFragment fragment) {
        Fragment current = tabHost.getSelectedFragment();
        if (current == null) { return false; }

        return (fragment.equals(current));
    }

    public boolean isSelected(BottomMyTeamFragment fragment) {
        Fragment current = tabHost.getSelectedFragment();
        if (current == null) { return false; }

        return (fragment.equals(current));
    }

    /**
     * Expects a BottomFragment to be selected and casts its shown fragment to URLFragment. A null
     * page ignores the query.
     */
    public void search(final String query) {
        URLFragment bf = (URLFragment)((BottomFragment)this.tabHost.getSelectedFragment()).getSelectedFragment();
        if (bf != null) {
            bf.search(query);
        }
    }

    public Fragment getSelectedFragment() {
        return tabHost.getSelectedFragment();
    }

    /**
     * Routes a push to the top tab whose code matches. The first match at group i, position j
     * switches to bottom tab i, and after 500 ms selects action-bar tab j and loads the URL.
     * Example: code "news" at group 1, position 2 gives setCurrentTab(1), then
     * setSelectedNavigationItem(2). The URL is also saved under "last_page_" plus the code.
     * Without a match it falls back to the first tab.
     */
    public void select(final String code, final String url) {
        Log.d("GCM", "Select with:" + code + " -> " + url);

        // Rebuilt from the document with the same skipping and ordering as createBottomUrlTabs, so
        // group index i matches the bottom tab index.
        List<BottomTabGroupTemplate> bottomTabGroups = getBottomTabGroups();
        for (int i = 0; i < bottomTabGroups.size(); i++) {
            final BottomTabGroupTemplate template = bottomTabGroups.get(i);
            for (int j =0; j < template.topTabs.size(); j++) {
                final TopTabTemplate tabTemplate = template.topTabs.get(j);
                Log.d("GCM", "Testing " + template.group + ", " + tabTemplate.code);
                if (code.equals(tabTemplate.code)) {
                    final int tabIndex = j;

                    tabHost.setCurrentTab(i);

                    // give the tab time to create its fragments before selecting the page
                    tabHost.getRootView().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Selects the top tab only in tab navigation mode, for a group
                                    // with more than one top tab and enough action-bar tabs.
                                    // Otherwise the URL is stored for the group's first top tab.
                                    if ((topBar.getNavigationMode() & ActionBar.NAVIGATION_MODE_TABS) == ActionBar.NAVIGATION_MODE_TABS &&
                                            template.topTabs.size() > 1 &&
                                            topBar.getTabCount() > tabIndex) {
                                        // The value "whatever" is never stored; the page just
                                        // loads its start URL.
                                        if (!url.equals("whatever")) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("last_page_" + code, url);
                                            editor.commit();
                                        }

                                        topBar.setSelectedNavigationItem(tabIndex);
                                    } else {
                                        if (!url.equals("whatever")) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("last_page_" + template.topTabs.get(0).code, url);
                                            editor.commit();
                                        }
                                    }
                                    URLFragment fragment = getSelectedUrlFragment();
                                    if (fragment != null) {
                                        Log.d("GCM", "Found Url Fragment");
                                        if (url.equals("whatever")) {
                                            fragment.loadStartUrl();
                                        } else {
                                            fragment.loadUrl(url);
                                        }
                                    } else {
                                        Log.d("GCM", "NO Url Fragment!");
                                    }
                                }
                            }, 500);

                    // Only the first matching code is routed.
                    return;
                }
            }
        }

        Log.d("GCM", "No matching code found using default");
        SharedPreferences.Editor editor = prefs.edit();
        // Needs at least one group with at least one top tab. If no URLFragment is selected, the
        // URL is only stored under the first tab's last_page_ key.
        editor.putString("last_page_" + bottomTabGroups.get(0).topTabs.get(0).code, url);
        editor.commit();
        tabHost.setCurrentTab(0);
        URLFragment fragment = getSelectedUrlFragment();
        if (fragment != null) {
            Log.d("GCM", "Url Fragment found!");
            fragment.loadUrl(url);
        } else {
            Log.d("GCM", "NO Url Fragment!");
        }
    }

    /**
     * Gives the page shown in the selected BottomFragment, or null for any other tab.
     */
    private URLFragment getSelectedUrlFragment() {
        Fragment current = tabHost.getSelectedFragment();
        if (current == null) { return null; }

        if (current instanceof BottomFragment) {
            final BottomFragment bf = (BottomFragment)current;
            current = bf.getSelectedFragment();

            if (current instanceof URLFragment) {
                return (URLFragment)current;
            }
        }

        return null;
    }

    /**
     * Opens a chooser for a plain-text send with shareTitle as subject and shareLink as text; both
     * are null until setShareLink is called.
     */
    private void shareLiveLink() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public interface TitleListener {
        void onTitleChange(String newTitle);
    }

    /**
     * Stores the values that the share menu item sends later.
     */
    public void setShareLink(String shareLink, String shareTitle) {
        this.shareLink = shareLink;
        this.shareTitle = shareTitle;
    }

    private void initFacebook() {
    }
}
