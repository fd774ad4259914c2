/*
 * Background thread whose only job is to post an empty message with what = -1 to the handler given
 * by setHandler. With no handler set, it does nothing. Errors are logged under the ScriptThread
 * tag, and only when myControl.debugEnabled is set.
 */
package sns.myControl;

import android.os.Handler;
import android.util.Log;

public final class ScriptThread extends Thread {
	private Handler handler = null;

	private static void log(String mode, String msg) {
		try {
			if (myControl.debugEnabled) {
				if (mode.equals("e")) {
					Log.e("myControl", "[ScriptThread]: " + msg);
				} else if (mode.equals("i")) {
					Log.i("myControl", "[ScriptThread]: " + msg);
				}
			}
		} catch (Exception e) {
			Log.e("myControl", "[ScriptThread]: " + e.toString());
		}
	}
	
	/**
	 * Call this before start(), because run() reads the handler only once.
	 */
	public final void setHandler(Handler h) {
		handler = h;
	}
	
	public final void run() {
		try {
			if (handler != null) {
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			try {
				log("e", "requestScripts error: " + e.toString());
			} catch (Exception ex) {
				log("e", "error: " + ex.toString());
			}
		}
	}
}
