/*
 * Drives the options menu and the settings screen on a started app. Each test checks what changes
 * on screen, in the loaded page URLs and in what a later App.start() shows. Menu items are looked
 * up by title, with -1 passed as the group. Changes made on the settings screen reach Main when
 * its controller resumes it.
 */
package com.obnenix.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Language, edition, settings and search. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void languageRelabelsAndReloadsEveryPageAndIsKeptForTheNextStart() throws Exception {
        Main main = App.start();
        // Tab 1's pages are loaded before the language changes, so the later check of their
        // Swedish titles shows that pages already shown are reloaded too.
        App.tapBottomTab(main, 1);
        App.awaitPage(main, "All teams");
        App.tapBottomTab(main, 0);
        MenuBuilder menu = App.menu(main);
        // Fetched before the change: its new title below shows that the existing menu item is
        // relabelled in place.
        MenuItem settings = App.find(menu, -1, "Settings");

        main.onOptionsItemSelected(App.find(menu, -1, "Svenska"));
        assertEquals("Resultat", bottomTabTitle(main, 0));
        assertEquals("Inställningar", settings.getTitle().toString());
        assertEquals("Språk", App.find(menu, -1, "Språk").getTitle().toString());
        App.awaitPage(main, "Resultat");
        // The language part of the URL moves from en to sv.
        assertTrue(App.selectedPage(main).currentUrl.startsWith("https://results.obnenix.net/17,sv,inapp,2026/"));
        App.tapBottomTab(main, 1);
        App.awaitPage(main, "Alla lag");
        assertEquals("Alla lag | Favoriter | Nyheter", App.actionBarTabs(main));

        // A second start reads the kept preference, so it opens in Swedish.
        Main next = App.start();
        assertEquals("Resultat", bottomTabTitle(next, 0));
        App.awaitPage(next, "Resultat");
    }

    @Test
    public void anOlderEditionReloadsThePagesWithAWarningThatLeadsBackToTheLatest() throws Exception {
        final Main main = App.start();
        final TextView warning = (TextView) main.findViewById(R.id.warning);
        assertEquals(View.GONE, warning.getVisibility());

        // Choosing the 2025 edition shows the warning and reloads the page with 2025 in place of
        // 2026 in the URL.
        main.onOptionsItemSelected(App.menuItem(main, -1, "2025"));
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("You are viewing an old edition. Tap to go to the latest.", warning.getText().toString());
        awaitUrl(main, "https://results.obnenix.net/17,en,inapp,2025/results");

        // Tapping the warning hides it and returns to the 2026 edition.
        warning.performClick();
        assertEquals(View.GONE, warning.getVisibility());
        awaitUrl(main, "https://results.obnenix.net/17,en,inapp,2026/results");
    }

    @Test
    public void settingsOpenPreferencesTitledInTheLanguageWhoseChoiceShowsOnReturnAndIsKept() throws Exception {
        final Main main = App.start();
        MenuBuilder menu = App.menu(main);
        menu.performItemAction(App.find(menu, -1, "Settings"), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

        // Main is paused, as when the settings activity comes in front; resuming it below is what
        // lets it apply the new choices.
        App.mainController.pause();
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListPreference language = (ListPreference) preferences.findPreference("language_id");
        assertEquals("Language", language.getTitle().toString());
        assertEquals("Edition", preferences.findPreference("edition_id").getTitle().toString());
        assertArrayEquals(new CharSequence[] {"English", "Svenska"}, language.getEntries());
        // Entry value 1 belongs to Svenska, and the assertion below shows it is stored as
        // language_id 2.
        language.setValue(language.getEntryValues()[1].toString());
        ((ListPreference) preferences.findPreference("edition_id")).setValue("2025");
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("language_id", null));

        App.mainController.resume();
        assertEquals("Resultat", bottomTabTitle(main, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.warning).getVisibility());
        awaitUrl(main, "https://results.obnenix.net/17,sv,inapp,2025/results");
        // A fresh start also opens on both kept choices.
        awaitUrl(App.start(), "https://results.obnenix.net/17,sv,inapp,2025/results");
    }

    /**
     * Polls through App.await, letting the looper run, until the selected page's current URL
     * equals the given one; it fails after 20 seconds.
     */
    private static void awaitUrl(final Main main, final String url) throws Exception {
        App.await(new Callable<Boolean>() {
            public Boolean call() {
                return App.selectedPage(main).currentUrl.equals(url);
            }
        });
    }

    @Test
    public void searchOnTheTeamsListLoadsTheMatchingTeams() throws Exception {
        Main main = App.start();
        // Search shows only on the teams list, not on the Results tab the app starts on.
        assertFalse(App.menuItem(main, -1, "Search").isVisible());
        App.tapBottomTab(main, 1);
        App.awaitPage(main, "All teams");

        MenuItem search = App.menuItem(main, -1, "Search");
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("haw", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("haw", intent.getStringExtra(SearchManager.QUERY));

        // The started intent is not delivered on its own, so it is handed to the running Main as a
        // new intent.
        App.mainController.newIntent(intent);
        App.awaitPage(main, "Search: haw");
        assertTrue(App.page(main).contains("Hawks FC"));
        assertFalse(App.page(main).contains("Eagles"));
    }

    /**
     * The tab's title is the second child of its indicator layout.
     */
    private static String bottomTabTitle(Main main, int index) {
        return ((TextView) ((LinearLayout) main.tabHost.getTabWidget().getChildTabViewAt(index)).getChildAt(1)).getText().toString();
    }
}
