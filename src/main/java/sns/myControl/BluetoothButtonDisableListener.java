/*
 * Handles a click that turns off the Bluetooth connection controls: it hides the Bluetooth button
 * and check box on the parent myControl activity, saves the choice in the default shared
 * preferences, and tells the user how to turn them back on. Any failure along the way is caught
 * and logged, not thrown.
 */
package sns.myControl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

// bluetooth button disable listener
final class BluetoothButtonDisableListener implements View.OnClickListener {
    // parent
    private myControl control = null;

    /*-------------------------------------------------------------*/

    // constructor
    BluetoothButtonDisableListener(myControl controlIn) {
        control = controlIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void onClick(View v) {
        try {
            // hide buttons
            if (control.bluetoothButton != null) control.bluetoothButton.setVisibility(View.GONE);
            // Either view may be absent, so each is checked for null on its own; GONE also frees
            // the space the view took in the layout.
            if (control.bluetoothCheckBox != null) control.bluetoothCheckBox.setVisibility(View.GONE);
            // disable in preferences
            SharedPreferences.Editor editPreferences = PreferenceManager.getDefaultSharedPreferences(control).edit();
            editPreferences.putBoolean("show_bluetooth", false);
            editPreferences.commit();

            // show message
            Toast.makeText(control.getApplicationContext(), "The Bluetooth connection button can be re-enabled via the Options menu", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            myControl.log("e", "check_bluetooth.onClick error: " + error.toString());
        }
    }

}
