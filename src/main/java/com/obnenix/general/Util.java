/*
 * Static helpers: reading a whole stream into text, taking a regex's first match, null-aware
 * equality, and a per-install id kept in the default shared preferences.
 */
package com.obnenix.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    private static final String UUID_KEY = "uuid";

    /** @return the whole stream as UTF-8 text */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Each pass copies the n bytes just read, up to 4096; for example a 10000-byte stream may
        // come in as 4096, 4096 and 1808 bytes, and then -1 ends the loop.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** @return the first match of regex in text, or "" */
    public static String extract(String regex, String text) {
        // The pattern is compiled again on every call; with no match, the empty string is
        // returned.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls count as equal, and null against a non-null value is false.
        return a == null ? b == null : a.equals(b);
    }

    /** @return this install's id, made on first use */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString(UUID_KEY, null);
        // The synchronized method and the synchronous commit keep two first-time callers in this
        // process from storing different ids.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }
}
