package sns.myControl;

import android.os.Handler;
import android.os.Message;

// handler for the one-second delay that follows each connect response
final class MessageHandler extends Handler {

	private myControl activity;

	MessageHandler(final myControl control) {
		this.activity = control;
	}

	@Override
	public final void handleMessage(Message message) {
		try {
			// Any message restores the connect buttons; its content is never read.
			activity.resetConnectButtons();
		} catch (Exception e) {
			myControl.log("e", "handler_message error: " + e.toString());
		}
	}

}
