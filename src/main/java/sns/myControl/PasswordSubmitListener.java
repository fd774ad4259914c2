/*
 * Copies the typed text into myControl.password and, when save_passwords is on, saves it under a
 * per-target key. It then dismisses the dialog and calls serverConnect again with the new
 * password.
 */
package sns.myControl;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

/**
 * The on-click listener for the "Submit" button of the password dialog
 *
 */
final class PasswordSubmitListener implements View.OnClickListener {

	private myControl control = null;
	private EditText passwordInput = null;
	private final SharedPreferences preferences;
	private Dialog dialog = null;

	PasswordSubmitListener(myControl myc, EditText et, SharedPreferences sp, Dialog d){
		control = myc;
		passwordInput = et;
		preferences = sp;
		dialog = d;
	}

	public final void onClick(View v){
		try{
			control.password = passwordInput.getText().toString();
			// A connectionType of "udp" means wifi; any other value takes the Bluetooth path for
			// the key and the connect.
			boolean wifi = control.connectionType.equals("udp");
			if (preferences.getBoolean("save_passwords", false)){
				String key = wifi ? "pwd_" + myControl.serverIp : "pwd_" + control.bluetoothAddress;
				preferences.edit().putString(key, control.password).commit();
			}
			dialog.dismiss();
			control.serverConnect(wifi, control.bluetoothAddress, control.password);
		}catch (Exception ex){
			myControl.log("e", "submit.onClick error: "+ex.toString());
		}
	}
}
