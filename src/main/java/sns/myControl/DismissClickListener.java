/*
 * Closes the given dialog when the attached view is clicked. Any exception from dismiss is logged
 * through ControlView.log rather than thrown.
 */
package sns.myControl;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private Activity controlView;
	private final Dialog dialog;

	DismissClickListener(Activity ctlView, Dialog d) {
		controlView = ctlView;
		dialog = d;
	}

	public final void onClick(View v) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			ControlView.log("e", "onClick error: " + e.toString());
		}
	}
}
