/*
 * Loads the options screen from its XML resource and wires one shared PreferenceChangeListener to
 * the port, scroll bar, voice and interface entries. It fills the voice list from
 * ControlView.scriptNames and sets each entry's starting summary. validatePort is the port range
 * check. Any error in onCreate is logged, and the screen stays set up only as far as it got.
 */
package sns.myControl;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.ArrayList;

// options screen (res/xml/preferences.xml)
public final class Preferences extends PreferenceActivity {
    EditTextPreference serverPortPreference = null;
    ListPreference scrollBarPreference = null;
    ListPreference voicePreference = null;
    ListPreference interfacePreference = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            PreferenceChangeListener listener = new PreferenceChangeListener(this);
            // The casts assume these keys exist in the XML with these types; a missing key yields
            // null, so the next call throws into the catch below.
            serverPortPreference = (EditTextPreference) findPreference("port");
            scrollBarPreference = (ListPreference) findPreference("scroll_bar");
            voicePreference = (ListPreference) findPreference("voice_pref");
            interfacePreference = (ListPreference) findPreference("control_interface");
            serverPortPreference.setOnPreferenceChangeListener(listener);
            scrollBarPreference.setOnPreferenceChangeListener(listener);
            voicePreference.setOnPreferenceChangeListener(listener);
            interfacePreference.setOnPreferenceChangeListener(listener);

            // voice scripts: "[auto]" plus the scripts the server listed, valued as ControlView matches them
            ArrayList<String> entries = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            entries.add("[auto]");
            values.add("[auto]");
            // With scriptNames null, only the [auto] choice is offered.
            if (ControlView.scriptNames != null) {
                for (String name : ControlView.scriptNames) {
                    entries.add(name);
                    // Values are normalised to lower case with spaces and commas removed, e.g.
                    // "Media Player, Classic" becomes "mediaplayerclassic".
                    values.add(name.toLowerCase().replace(" ", "").replace(",", ""));
                }
            }
            // Entries and values stay index-aligned, because both lists receive one element per
            // name in the same order.
            voicePreference.setEntries(entries.toArray(new String[0]));
            voicePreference.setEntryValues(values.toArray(new String[0]));

            // current summaries, worded as PreferenceChangeListener words them (the list entries are those texts)
            serverPortPreference.setSummary("Default server port: " + serverPortPreference.getText());
            // getEntry gives the label of the stored value, or null when that value is not among
            // the entries.
            scrollBarPreference.setSummary(scrollBarPreference.getEntry());
            interfacePreference.setSummary(interfacePreference.getEntry());
            if ("[auto]".equals(voicePreference.getValue())) {
                voicePreference.setSummary("Determine script via vocal cue");
            } else {
                // a script not listed now (no connection yet) shows its stored value
                voicePreference.setSummary("Automatically load: " + (voicePreference.getEntry() != null ? voicePreference.getEntry() : voicePreference.getValue()));
            }
        } catch (Exception error) {
            log("e", "Preferences onCreate error: " + error.toString());
        }
    }

    final boolean validatePort(String port) {
        boolean valid = false;
        try {
            // At most five digits keeps parseInt from overflowing and rules out signs and blanks;
            // the range then fails "0" and "70000" and passes "9444".
            valid = port.matches("[0-9]{1,5}") && Integer.parseInt(port) > 0 && Integer.parseInt(port) < 65536;
            if (valid == false) {
                Toast.makeText(getApplicationContext(),
                        "Please enter a positive integer between 1 and 65535 (inclusive) for the UDP port", Toast.LENGTH_LONG).show();
            }
        } catch (Exception error) {
            // A null port throws in matches and ends here, so false is returned.
            log("e", "validatePort error: " + error.toString());
        }
        return valid;
    }

    static void log(String level, String text) {
        myControl.log(level, text);
    }
}
