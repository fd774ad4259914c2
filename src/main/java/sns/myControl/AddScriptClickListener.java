/*
 * Handles a tap on an add-script view. When the view has a tag and ControlView reports scripts
 * loaded, it sends ADD_SCRIPT[tag] through sendMsg, saves the script as the most recent one,
 * clears the script-limit suppression flag and closes any open ControlView dialog.
 */
package sns.myControl;

import android.content.SharedPreferences;
import android.view.View;

final class AddScriptClickListener implements View.OnClickListener {
	private ControlView controlView;
	
	AddScriptClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void onClick(View v) {
		try {
			if (v.getTag() != null) {
				if (controlView.scriptsLoaded) {
					String s = v.getTag().toString();
					controlView.sendMsg("ADD_SCRIPT[" + s + "]");
					SharedPreferences.Editor e = controlView.prefs.edit();
					// Drops the tag's first character before saving, so a tag of n characters
					// stores n-1.
					e.putString("mostrecent_script", s.substring(1));
					e.putBoolean("suppress_script_limit", false);
					e.commit();

					if (controlView.dialog != null) {
						controlView.dialog.dismiss();
					}
				}
			}
		} catch (Exception e) {
			ControlView.log("e", "addScript error: " + e.toString());
		}
	}
}
