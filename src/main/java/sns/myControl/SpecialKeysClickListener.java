package sns.myControl;

import android.view.View;

/**
 * Opens the "Special Keys" dialog when the attached view is clicked.
 */
final class SpecialKeysClickListener implements View.OnClickListener {
	private ControlView controlView;
	
	SpecialKeysClickListener(ControlView ctlView) {
		controlView = ctlView;
	}
	
	public final void onClick(View v) {
		controlView.showMsgDialog("Special Keys", "");
	}
}
