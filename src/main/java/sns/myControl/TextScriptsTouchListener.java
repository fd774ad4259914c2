/*
 * While scripts are loaded, opens the "Add Script" dialog on touch. It returns false so the view's
 * own touch handling still runs.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class TextScriptsTouchListener implements View.OnTouchListener {
	private ControlView controlView;
	
	TextScriptsTouchListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		try {
			if (controlView.scriptsLoaded) {
				ControlView.log("i", "ADD SCRIPT (text)");
				controlView.showMsgDialog("Add Script", "");
			}
		} catch (Exception e) {
			ControlView.log("e", "text_scripts.onTouch error: " + e.toString());
		}
		return false;
	}
}
