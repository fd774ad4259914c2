/*
 * Checks and describes edits on the Preferences screen, telling preferences apart by their title
 * text. For each preference it recognises, it rewrites that preference's summary to show the new
 * value. It then returns true, which lets the change be stored. A port that fails validatePort, an
 * unrecognised title, or any exception returns false, which rejects the change.
 */
package sns.myControl;

import android.preference.Preference;
import android.widget.Toast;

// preference change listener
final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    // parent
    private Preferences preferences = null;

    // constructor
    PreferenceChangeListener(Preferences preferencesIn) {
        preferences = preferencesIn;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // listen for server port changes
            if (preference.getTitle().toString().indexOf("Server Port") >= 0) {
                String port = newValue.toString();
                // Only a port accepted by validatePort updates the summary and is saved; a
                // rejected one falls through to return false.
                if (preferences.validatePort(port)) {
                    preferences.serverPortPreference.setSummary("Default server port: " + port);
                    return true;
                }
            } else if (preference.getTitle().toString().indexOf("Scroll Bar Preference") >= 0) {
                // scroll bar position change?
                if (newValue.toString().equals("left")) {
                    preferences.scrollBarPreference.setSummary("Show scroll bar on the left");
                } else if (newValue.toString().equals("right")) {
                    preferences.scrollBarPreference.setSummary("Show scroll bar on the right");
                } else if (newValue.toString().equals("none")) {
                    preferences.scrollBarPreference.setSummary("Do not show a scroll bar");
                }

                return true;
            } else if (preference.getTitle().toString().indexOf("Single Script Voice Activation") >= 0) {
                // voice activation script change?
                if (newValue.toString().equals("[auto]")) {
                    preferences.voicePreference.setSummary("Determine script via vocal cue");
                } else {
                    // The summary shows the entry label paired with the chosen value.
                    // findIndexOfValue returns -1 for an unknown value; the resulting index
                    // exception is caught, and the change is rejected.
                    preferences.voicePreference.setSummary("Automatically load: " + preferences.voicePreference.getEntries()[preferences.voicePreference.findIndexOfValue(newValue.toString())].toString());
                }

                return true;
            } else if (preference.getTitle().toString().indexOf("Control Interface") >= 0) {
                // orientation change?
                if (newValue.toString().equals("free")) {
                    preferences.interfacePreference.setSummary("Rotate with device");
                } else if (newValue.toString().equals("landscape")) {
                    preferences.interfacePreference.setSummary("Landscape (fixed)");
                } else if (newValue.toString().equals("portrait")) {
                    preferences.interfacePreference.setSummary("Portrait (fixed)");
                }

                // notify
                Toast.makeText(preferences.getApplicationContext(), "Please re-connect to the server to apply this orientation preference", Toast.LENGTH_LONG).show();

                return true;
            }
        } catch (Exception error) {
            Preferences.log("e", "preferenceChange error: " + error.toString());
        }
        return false;
    }
}
