/*
 * Shows ControlView's keyboard view when the attached view is clicked.
 */
package sns.myControl;

import android.view.View;

final class ShowPanelClickListener implements View.OnClickListener {
	private ControlView controlView;

	ShowPanelClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void onClick(View v) {
		controlView.showKeyboardView(true);
	}
}
