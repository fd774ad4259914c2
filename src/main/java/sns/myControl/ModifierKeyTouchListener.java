/*
 * Sends press and release messages for the CTRL, ALT and SHIFT key views, chosen by the view's
 * tag. Views with any other tag or no tag return false.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class ModifierKeyTouchListener implements View.OnTouchListener {
	private ControlView controlView;

	ModifierKeyTouchListener(ControlView ctlView) {
		controlView = ctlView;
	}
	
	public final boolean onTouch(View v, MotionEvent e) {
		try {
			if (v.getTag() != null) {
				String s = v.getTag().toString();
				int action = e.getAction();
				if (s.equals("CTRL")) {
					if (action == MotionEvent.ACTION_DOWN) {
						controlView.sendMsg("CTRL-D");
					} else if (action == MotionEvent.ACTION_UP) {
						controlView.sendMsg("CTRL-U");
					}
					// Returning true for every event on a modifier key consumes the touch, so the
					// view's click listener is not fired by it. The SHIFT and ALT branches below
					// do the same.
					return true;
				} else if (s.equals("ALT")) {
					if (action == MotionEvent.ACTION_DOWN) {
						controlView.sendMsg("ALT-D");
					} else if (action == MotionEvent.ACTION_UP) {
						controlView.sendMsg("ALT-U");
					}
					return true;
				} else if (s.equals("SHIFT")) {
					if (action == MotionEvent.ACTION_DOWN) {
						controlView.sendMsg("SHIFT-D");
					} else if (action == MotionEvent.ACTION_UP) {
						controlView.sendMsg("SHIFT-U");
					}
					return true;
				}
			}
		} catch (Exception ex) {
			ControlView.log("e", "touchKey error: " + ex.toString());
		}
		return false;
	}
}
