/*
 * Closes ControlView's dialog if there is one and saves suppress_script_limit as true.
 * AddScriptClickListener sets the same preference back to false when a script is added.
 */
package sns.myControl;

import android.content.SharedPreferences;
import android.view.View;

final class SuppressLimitClickListener implements View.OnClickListener {
	private ControlView controlView;

	SuppressLimitClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void onClick(View v) {
		if (controlView.dialog != null) {
			controlView.dialog.dismiss();
		}
		SharedPreferences.Editor e = controlView.prefs.edit();
		e.putBoolean("suppress_script_limit", true);
		e.commit();
	}
}
