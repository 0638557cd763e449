/*
 * Checks how Main reads the configuration's mapped values and how UrlAction decodes link
 * parameters. The first test calls Main's static parsers directly. The others build a Main from
 * the configuration document under stubs/server/data without starting it.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the configuration's mapped values ("key::languageId=>text|…") and link parameters. */
@RunWith(RobolectricTestRunner.class)
public class MappedValuesTest {
    @Test
    public void mappedValuesGiveTheKeyTheFirstValueOrAllValues() {
        // The first language's text is returned whether or not a key comes before ::, and a string
        // with no => pairs comes back unchanged.
        assertEquals("Favourites", Main.getRandomMappedValue("Tab.Favourites::1=>Favourites|2=>Favoriter"));
        assertEquals("/teams", Main.getRandomMappedValue("1=>/teams|2=>/lag"));
        assertEquals("/plain", Main.getRandomMappedValue("/plain"));

        // The key is the part before ::; without one, the first value serves as the key, and a
        // plain string is its own key.
        assertEquals("Tab.Favourites", Main.getKeyMappedValue("Tab.Favourites::1=>Favourites|2=>Favoriter"));
        assertEquals("/teams", Main.getKeyMappedValue("1=>/teams|2=>/lag"));
        assertEquals("Tab.Plain", Main.getKeyMappedValue("Tab.Plain"));

        Bundle byLanguage = Main.getMappedValues("1=>/teams|2=>/lag");
        assertEquals("/teams", byLanguage.getString("1"));
        assertEquals("/lag", byLanguage.getString("2"));
        // A string without => pairs gives null, not an empty Bundle.
        assertNull(Main.getMappedValues("/teams"));
    }

    @Test
    public void translationsBecomeLabelsOfTheCurrentLanguageWithFallbacks() throws Exception {
        // Language 2 is committed before Main is created, so the labels below resolve to that
        // language's texts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("language_id", "2").commit();
        Main main = mainWithStandInConfiguration();

        main.parseTranslations("Tab.New::1=>New|2=>Ny");
        main.parseTranslations("Tab.Untranslated");
        assertEquals("Ny", main.getLabel("Tab.New"));
        // This key is not parsed in the test: its Swedish text comes from the configuration
        // document Main was created with.
        assertEquals("Resultat", main.getLabel("Mobile.App.Tab.Results"));
        assertEquals("Tab.Untranslated", main.getLabel("Tab.Untranslated"));
    }

    @Test
    public void linkParametersAreDecoded() throws Exception {
        Main main = mainWithStandInConfiguration();
        // + decodes to a space and %C3%B6 to ö as UTF-8; the pair with an empty value is left out,
        // so four pairs give three entries.
        Map<String, String> params = new UrlAction(main, main.prefs).parse("method=put&name=Hawks+FC&city=G%C3%B6teborg&empty=");
        assertEquals("put", params.get("method"));
        assertEquals("Hawks FC", params.get("name"));
        assertEquals("Göteborg", params.get("city"));
        assertEquals(3, params.size());
    }

    /** Main on the stand-in's configuration, as the launcher hands it over (created only: nothing is loaded). */
    private static Main mainWithStandInConfiguration() throws Exception {
        // Whitespace between tags is removed, so a newline and indent between two elements leave
        // just "><".
        String document = new String(Files.readAllBytes(Paths.get("stubs/server/data/config.xml")), StandardCharsets.UTF_8)
                .replaceAll(">\\s+<", "><");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("document", document);
        return Robolectric.buildActivity(Main.class, intent).create().get();
    }
}
