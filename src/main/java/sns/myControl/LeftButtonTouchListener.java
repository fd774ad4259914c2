/*
 * Sends left mouse button press and release messages for touches on the left button view, and
 * sends right-button messages instead when reverseButtons is set. Down and up events are consumed;
 * other actions such as moves return false.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class LeftButtonTouchListener implements View.OnTouchListener {
	private ControlView controlView;

	LeftButtonTouchListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final boolean onTouch(View v, MotionEvent e) {
		try {
			int action = e.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (!controlView.reverseButtons) {
					controlView.sendMsg("LMOUSE-D");
				} else { // alternative left button
					controlView.sendMsg("RMOUSE-D");
				}
				return true;
			} else if (action == MotionEvent.ACTION_UP) {
				if (!controlView.reverseButtons) {
					controlView.sendMsg("LMOUSE-U");
				} else { // alternative left button
					controlView.sendMsg("RMOUSE-U");
				}
				return true;
			}
		} catch (Exception ex) {
			ControlView.log("e", "leftButton.onTouch error: " + ex.toString());
		}
		return false;
	}
}
