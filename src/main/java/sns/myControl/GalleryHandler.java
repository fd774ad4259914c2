/*
 * Runs the gallery script whose position arrives as the "extra" string in a message's data bundle,
 * calling ControlView.runScript with empty text. A missing or non-numeric extra throws and is only
 * logged.
 */
package sns.myControl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class GalleryHandler extends Handler {
	private ControlView controlView;
	
	GalleryHandler(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void handleMessage(Message msg) {
		try {
			Bundle b = msg.getData();
			String s = b.getString("extra");
			int n = Integer.parseInt(s);
			controlView.runScript(n, "");
		} catch (Exception e) {
			ControlView.log("e", "handler_gallery error: " + e.toString());
		}
	}
}
