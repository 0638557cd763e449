package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Favourites, team subscriptions and My team. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    /**
     * Link tail for team 103, Hawks FC, in the form the teams page builds its links; %s takes put
     * or delete.
     */
    static final String HAWKS = "team/103/?method=%s&name=Hawks+FC";

    @Test
    public void favouritesAreKeptPerEditionAndHandedToThePage() throws Exception {
        final Main main = App.start();
        final WebView page = openTeamsList(main);

        App.tap(main, "cup17://favorite/" + String.format(HAWKS, "put"));
        awaitAppState(page, "favorite", "103");

        // Edition 2025 keeps its own favourites, so after the tap below the page must see Eagles
        // (101) alone, without 2026's Hawks.
        main.updateEdition(2025);
        App.awaitPage(main, "All teams");
        App.tap(main, "cup17://favorite/team/101/?method=put&name=Eagles");
        awaitAppState(page, "favorite", "101");

        // Back in 2026 Hawks is removed, and the page must then get an empty favourite set.
        main.updateEdition(2026);
        App.tap(main, "cup17://favorite/" + String.format(HAWKS, "delete"));
        awaitAppState(page, "favorite");
        // The 2025 set is read from preferences and must still hold Eagles after the 2026 change.
        main.updateEdition(2025);
        assertTrue(new AppState(main, main.prefs).getFavoritesString().contains("Eagles"));
    }

    @Test
    public void subscriptionsAreKeptAndSentToThePushService() throws Exception {
        final Main main = App.start();
        final WebView page = openTeamsList(main);
        // The test instance id gives one token per process; it is URL-encoded because the log
        // shows the raw request URI.
        String token = URLEncoder.encode(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), "UTF-8");

        App.tap(main, "cup17://subscription/" + String.format(HAWKS, "put"));
        awaitAppState(page, "subscriptions", "103");
        // The path service,17,2026,en carries cup, edition and language; the expected text stops
        // at code=, which leaves its value open.
        App.awaitLog("GET results.obnenix.net/service,17,2026,en/SubscribeService?method=FCM&address=" + token + "&code=");

        App.tap(main, "cup17://subscription/" + String.format(HAWKS, "delete"));
        awaitAppState(page, "subscriptions");
        App.awaitLog("GET results.obnenix.net/service,17,2026,en/UnsubscribeService?address=" + token + "&code=");
    }

    @Test
    public void myTeamLogsInChoosesATeamShowsTheLoginAgainAndBackReturnsThenLeaves() throws Exception {
        final Main main = App.start();
        App.tapBottomTab(main, 2);
        App.awaitPage(main, "Login");
        assertTrue(App.selectedPage(main) instanceof LoginURLFragment);
        // The login page shows no action bar tabs.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, main.getSupportActionBar().getNavigationMode());

        // A state in the page's loose object form with unquoted keys, naming team codes EAG and
        // HAW.
        String state = "{teamcodes: [\"EAG\",\"HAW\"], sessionId: 7}";
        App.tap(main, "cup17://setMyTeamState/" + URLEncoder.encode(state, "UTF-8") + "?redirect=true");
        App.awaitPage(main, "Table Eagles");
        assertEquals("Matches | Table", App.actionBarTabs(main));
        // The state is kept verbatim under a key prefixed with the edition.
        assertEquals(state, main.prefs.getString("2026.myteamstate", null));
        Spinner teams = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        // The spinner must hold one entry per team code in the state.
        assertEquals(2, teams.getCount());

        teams.setSelection(1);
        App.awaitPage(main, "Table Hawks FC");
        // Switching to the Matches tab keeps the team picked in the spinner.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
        App.awaitPage(main, "Matches Hawks FC");

        main.onOptionsItemSelected(App.menuItem(main, 7, null));
        App.awaitPage(main, "Login");
        assertEquals("Log in", main.getSupportActionBar().getTitle().toString());

        // Back from the login page returns to the Hawks matches with both tabs restored.
        pressBack(main);
        App.awaitPage(main, "Matches Hawks FC");
        assertEquals("Matches | Table", App.actionBarTabs(main));
        assertFalse(main.isFinishing());

        // With nothing left to go back to, Back finishes Main.
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    /** The Back key as a device sends it: down, then up. */
    private static void pressBack(Main main) {
        // Android starts tracking Back on the down event and goes back on the up event, so sending
        // only one of them would not go back.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static WebView openTeamsList(Main main) throws Exception {
        App.tapBottomTab(main, 1);
        App.awaitPage(main, "All teams");
        return App.selectedPage(main).webView;
    }

    /** Waits until the page was last handed an app state whose favourite or subscribed teams are those. */
    private static void awaitAppState(final WebView page, final String kind, final String... teamIds) throws Exception {
        App.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String last = null;
                for (String script : ((EngineShadows.Page) Shadow.extract(page)).scripts) {
                    // Keeps the last setAppState call among all scripts the page was given and
                    // skips every other script.
                    last = script.startsWith("javascript:setAppState(") ? script : last;
                }
                // Takes the text between the first '(' and the last ')': for
                // javascript:setAppState({...}) that is the JSON object, whose kind entry holds a
                // teams object keyed by team id.
                JSONObject teams = new JSONObject(last.substring(last.indexOf('(') + 1, last.lastIndexOf(')')))
                        .getJSONObject(kind).getJSONObject("teams");
                for (String id : teamIds) {
                    // Each expected id must be a key, and its entry's teamId must equal it.
                    if (!teams.has(id) || !teams.getJSONObject(id).getString("teamId").equals(id)) {
                        return false;
                    }
                }
                // Equal counts rule out extra teams; with no ids given, as after a delete, only an
                // empty teams object passes.
                return teams.length() == teamIds.length;
            }
        });
    }
}
