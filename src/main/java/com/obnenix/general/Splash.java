/*
 * Launcher activity: it first makes sure the messaging install is set up, then asks UrlLoader for
 * the configuration document and hands its text to Main as the "document" extra. UrlLoader answers
 * through callbacks: loaded content starts Main, newer content is ignored, and a failed load with
 * no cached copy shows a dialog to retry or quit. The started flag keeps Main from being launched
 * more than once.
 */
package com.obnenix.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obnenix.general.fcm.MyFirebaseMessagingService;

import java.io.IOException;
import java.io.InputStream;

/** The launcher: loads the app configuration and starts Main with it. */
public class Splash extends Activity {
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyFirebaseMessagingService.ensureInstall(this);
        loadConfiguration();
    }

    private void loadConfiguration() {
        UrlLoader.loadUrl(this, Main.getConfigurationUrl(this), new UrlLoader.UrlLoaderCallback() {
            public void onContentLoaded(String url, InputStream input) {
                try {
                    // The whole stream is read as UTF-8 text; a read error is rethrown unchecked.
                    startMain(Util.read(input));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public void onNewContent(String url, InputStream input) {
                // Main already runs on the cached copy; the new one is cached for the next start
            }

            public void onNoConnection(String url, InputStream oldPage, final UrlLoader.TryAgain tryAgain) {
                // Only when no cached copy exists does the user choose: the positive button
                // retries the load, any other button closes the splash.
                if (oldPage == null) {
                    UrlLoader.showNoConnectionDialog(Splash.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                tryAgain.tryAgain();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }

            public void onMalformedUrl(String url) {
            }
        });
    }

    private void startMain(final String document) {
        // Posting to the UI thread makes the started check and startActivity run on one thread, so
        // a second delivery cannot start Main again.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!started) {
                    started = true;
                    startActivity(new Intent(Splash.this, Main.class).putExtra("document", document));
                    finish();
                }
            }
        });
    }
}
