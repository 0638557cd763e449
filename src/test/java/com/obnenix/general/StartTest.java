/*
 * Starts the app under Robolectric and checks how it opens. Main must come up with three bottom
 * tabs and the Results page loaded against the results server's base URL, and the install must be
 * registered with the app service. A first start with the servers stopped must halt at a try-again
 * dialog. Once the servers are back, the dialog's positive button must lead Splash to start Main
 * with the configuration document.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainWithItsTabsAndFirstPageAndRegistersTheInstall() throws Exception {
        Main main = App.start();

        assertEquals(3, main.tabHost.getTabWidget().getTabCount());
        assertTrue(main.getSelectedFragment() instanceof BottomFragment);
        assertTrue(App.page(main).contains("<title>Results</title>"));
        // The page is loaded as data with this base URL, so its relative links resolve against the
        // results server.
        assertEquals("https://results.obnenix.net/17,en,inapp,2026",
                shadowOf(App.selectedPage(main).webView).getLastLoadDataWithBaseURL().baseUrl);

        App.awaitLog("POST results.sports-app.example/rest/app/auth/install {\"uuid\":\"" + Util.getUUID(main) + "\"");
    }

    @Test
    public void firstStartWithoutConnectionAsksToTryAgain() throws Exception {
        App.stopServers();
        final Splash splash;
        try {
            splash = Robolectric.buildActivity(Splash.class).setup().get();
            AlertDialog dialog = App.await(new Callable<AlertDialog>() {
                public AlertDialog call() {
                    return ShadowAlertDialog.getLatestAlertDialog();
                }
            });
            assertEquals("You need a internet connection to initiate the App for the first time!",
                    shadowOf(dialog).getMessage().toString());
            // While the dialog is up, Splash must start no activity.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Restarted in finally, so a failed check does not leave the servers down for later
            // tests.
            App.startServers();
        }

        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = App.await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // The document extra carries the configuration XML the server sends, recognised here by
        // its Languages element.
        assertTrue(intent.getStringExtra("document").contains("<Languages id=\"languages\""));
    }
}
