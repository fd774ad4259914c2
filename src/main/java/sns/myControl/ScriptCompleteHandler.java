/*
 * Handler that, for any message it gets, hands its parent ControlView to the static
 * ControlView.scriptComplete. The message content is ignored, and errors are only logged.
 */
package sns.myControl;

import android.os.Handler;
import android.os.Message;

// handler for script completion
final class ScriptCompleteHandler extends Handler {
    // parent
    private ControlView view = null;

    // constructor
    ScriptCompleteHandler(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void handleMessage(Message msg) {
        try {
            ControlView.log("i", "script complete");

            // scriptComplete is static, so the view must be passed in explicitly.
            ControlView.scriptComplete(view);
        } catch (Exception error) {
            ControlView.log("e", "handler_script error: " + error.toString());
        }
    }

}
