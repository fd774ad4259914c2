/*
 * Saves the checkbox's checked state under "save_passwords" in the given SharedPreferences on
 * every click, committing at once. Errors are logged through myControl.log.
 */
package sns.myControl;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

/**
 * The on-click listener for the "Save Password" checkbox
 *
 */
final class SavePasswordClickListener implements View.OnClickListener {

	private CheckBox checkBox = null;
	private myControl control = null;
	private final SharedPreferences preferences;
	
	SavePasswordClickListener(myControl myc, SharedPreferences sp, CheckBox cb){
		control = myc;
		preferences = sp;
		checkBox = cb;
	}
	
	public final void onClick(View v){
		try{
			SharedPreferences.Editor e=preferences.edit();
			// The state is read from the checkBox given at construction, not from the clicked
			// view.
			e.putBoolean("save_passwords", checkBox.isChecked());
			e.commit();
		}catch (Exception ex){
			myControl.log("e", "mycheck.onClick error: "+ex.toString());
		}
	}
}
