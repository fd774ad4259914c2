/*
 * Sets speechInProgress on the ControlView before starting recognition with false;
 * MiddleBottomClickListener passes true there for script calls.
 */
package sns.myControl;

import android.view.View;

final class MiddleTopClickListener implements View.OnClickListener {
	private ControlView controlView;

	MiddleTopClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	/**
	 * Starts speech recognition for spoken text.
	 */
	public final void onClick(View v) {
		controlView.speechInProgress = true;
		ControlView.startVoiceRecognition(controlView, false);
	}
}
