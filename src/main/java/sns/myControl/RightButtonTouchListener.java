/*
 * Mirror of LeftButtonTouchListener for the right button. It sends right-button messages, or
 * left-button ones when reverseButtons is set, and consumes only down and up events.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class RightButtonTouchListener implements View.OnTouchListener {
	private ControlView controlView;

	RightButtonTouchListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final boolean onTouch(View v, MotionEvent e) {
		try {
			int action = e.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (!controlView.reverseButtons) {
					controlView.sendMsg("RMOUSE-D");
				} else { // alternative right button
					controlView.sendMsg("LMOUSE-D");
				}
				return true;
			} else if (action == MotionEvent.ACTION_UP) {
				if (!controlView.reverseButtons) {
					controlView.sendMsg("RMOUSE-U");
				} else { // alternative right button
					controlView.sendMsg("LMOUSE-U");
				}
				return true;
			}
		} catch (Exception ex) {
			ControlView.log("e", "rightButton.onTouch error: " + ex.toString());
		}
		return false;
	}
}
