/*
 * Drives the app's Firebase messaging service under Robolectric and checks what a push does. A
 * message with a title and body posts a notification with its text, icon and optional picture, and
 * a tap on it reopens Main on the message's tab. A message's receipt is reported to the app
 * service by its pushNotificationId, and a token message registers the install and its push
 * channel. Each test builds MyFirebaseMessagingService with the delivered intent and calls
 * startCommand. The test FirebaseMessagingService then runs the handler on its own thread, so the
 * checks first wait through App.await or App.awaitLog.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnenix.general.fcm.MyFirebaseMessagingService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Page base of the results server in the form the local test server parses: cup 17, language
     * en, the inapp marker and edition 2026, so BASE + "/favorites" names its favourites page.
     */
    static final String BASE = "https://results.obnenix.net/17,en,inapp,2026";

    @Test
    public void aMessageShowsANotificationReportsItsReceiptAndItsTapOpensItsTabAndPage() throws Exception {
        Main main = App.start();
        // A fresh id per run, so the awaited pushReceived line can come only from this delivery
        // even with other deliveries already logged.
        final String id = "p-" + System.nanoTime();
        // The test RemoteMessage makes the notification part from the two gcm.notification extras
        // and puts all other extras (tab code, id, url, picture) in its data.
        Notification notification = deliver(new Intent()
                .putExtra("gcm.notification.title", "Goal!")
                .putExtra("gcm.notification.body", "Hawks FC 1 - 0 Ravens")
                .putExtra("tabCode", "favorites")
                .putExtra("pushNotificationId", id)
                .putExtra("url", BASE + "/favorites")
                .putExtra("picture_url", "https://results.obnenix.net/images/goal.png"));
        assertEquals("Goal!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hawks FC 1 - 0 Ravens", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        // The expected text follows the server's log format: method, then host and path, then the
        // JSON body carrying the message's id.
        App.awaitLog("POST results.sports-app.example/rest/app/pushReceived {\"pushNotificationId\":\"" + id + "\"}");

        // Unwraps the notification's PendingIntent to the Intent it would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Replays the tap on the running Main the way Android delivers a new intent to a resumed
        // activity: pause, then onNewIntent, then resume.
        App.mainController.pause().newIntent(tap).resume();
        App.awaitPage(main, "Favourites");
        // Tab code favorites is expected to select index 1 in both the tab host and the action bar
        // navigation.
        assertEquals(1, main.tabHost.getCurrentTab());
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aMessageWithoutPictureShowsItsText() throws Exception {
        Notification notification = deliver(new Intent()
                .putExtra("gcm.notification.title", "Final")
                .putExtra("gcm.notification.body", "The final starts at 15:00")
                .putExtra("tabCode", "results")
                .putExtra("url", BASE + "/results"));
        // No picture_url extra, so no big picture may be set.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Without a picture, the body is expected in the expanded big-text field.
        assertEquals("The final starts at 15:00", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void aDataMessageShowsNoNotificationAndReportsItsReceipt() throws Exception {
        final String id = "d-" + System.nanoTime();
        // With no gcm.notification extras, the test RemoteMessage has a null getNotification(),
        // and both extras become its data.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent()
                .putExtra("tabCode", "results")
                .putExtra("pushNotificationId", id)).create().startCommand(0, 1);
        App.awaitLog("POST results.sports-app.example/rest/app/pushReceived {\"pushNotificationId\":\"" + id + "\"}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked only after the receipt is logged, so the worker thread has already handled the
        // message; a check right after startCommand could pass before it had run.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aNewTokenRegistersTheInstallAndItsPushChannel() throws Exception {
        // The token extra makes the test service call onNewToken instead of onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("token", "token-42"))
                .create().startCommand(0, 1);
        String uuid = Util.getUUID(RuntimeEnvironment.getApplication());
        App.awaitLog("POST results.sports-app.example/rest/app/auth/install {\"uuid\":\"" + uuid + "\"");
        // The push channel is registered with the install's uuid as app token, which the server
        // logs from the X-ObneNix-AppToken header.
        App.awaitLog("PUT results.sports-app.example/rest/app/push {\"pushToken\":\"token-42\",\"pushMethod\":\"FCM\"} (app token " + uuid + ")");
    }

    /** Delivers a message as the push service does and waits for its notification. */
    private static Notification deliver(Intent message) throws Exception {
        // startCommand(0, 1) hands the built intent to onStartCommand with flags 0 and start id 1;
        // the handler then runs on a new thread and startCommand returns at once.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return App.await(new Callable<Notification>() {
            public Notification call() {
                // Looks up the notification posted with id 0 and no tag; the app is expected to
                // post under that id.
                return shadowOf(notifications).getNotification(0);
            }
        });
    }
}
