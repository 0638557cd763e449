/*
 * Builds the settings screen from the preferences XML resource, then relabels its top-level
 * preferences and fills the choices of the two list preferences. The choices come from the
 * configuration text that UrlLoader returns for Main's configuration URL, parsed as an XML
 * document. Any load or parse failure is rethrown unchecked, so the activity fails to be created.
 */
package com.obnenix.general;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The settings: language and edition, kept under the keys that Main reads. */
public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // The intent extra's key is the preference's current title; when no such extra exists
            // the title from the resource is kept.
            String label = getIntent().getStringExtra(preference.getTitle().toString());
            if (label != null) {
                preference.setTitle(label);
            }
        }

        try {
            // If getLoadedUrl gives back null, getBytes throws here and the failure is rethrown
            // below.
            String configuration = UrlLoader.getLoadedUrl(this, Main.getConfigurationUrl(this));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(configuration.getBytes("UTF-8")));
            setChoices((ListPreference) findPreference("language_id"), document.getElementsByTagName("Language"));
            setChoices((ListPreference) findPreference("edition_id"), document.getElementsByTagName("Edition"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entries and values stay aligned by index: element i gives both the shown text and the stored
     * id attribute; an empty NodeList leaves the list with no choices.
     */
    private void setChoices(ListPreference preference, NodeList elements) {
        String[] names = new String[elements.getLength()];
        String[] ids = new String[elements.getLength()];
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            names[i] = element.getTextContent();
            ids[i] = element.getAttribute("id");
        }
        preference.setEntries(names);
        preference.setEntryValues(ids);
    }
}
