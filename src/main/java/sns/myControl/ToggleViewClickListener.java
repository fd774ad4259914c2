package sns.myControl;

import android.view.View;

/**
 * On click, shows the special-key view, calls showHideInputText(true, false) and hides the
 * keyboard view, in that order.
 */
final class ToggleViewClickListener implements View.OnClickListener {
	private ControlView controlView;

	ToggleViewClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void onClick(View v) {
		controlView.showSpecialView();
		controlView.showHideInputText(true, false);
		controlView.showKeyboardView(false);
	}
}
