/*
 * A long click on the attached view opens the tablet menu with empty arguments and consumes the
 * click.
 */
package sns.myControl;

import android.view.View;

final class LongClickListener implements View.OnLongClickListener {
	private ControlView controlView;
	
	LongClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final boolean onLongClick(View v) {
		controlView.showTabletMenu("", "");
		return true;
	}
	
}
