package sns.myControl;

import android.view.View;

final class MiddleBottomClickListener implements View.OnClickListener {
	private ControlView controlView;

	MiddleBottomClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	/**
	 * Starts speech recognition for a spoken script call.
	 */
	public final void onClick(View v) {
		// The flag is set before recognition starts; true asks for a script call, where
		// MiddleTopClickListener passes false.
		controlView.speechInProgress = true;
		ControlView.startVoiceRecognition(controlView, true);
	}
}
