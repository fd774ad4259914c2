/*
 * Handler that, for any message, asks the server for its script list by sending REQ_SCRIPTS
 * through the parent ControlView; the message content is ignored.
 */
package sns.myControl;

import android.os.Handler;
import android.os.Message;

// handler to request the script list from the server
final class RequestScriptsHandler extends Handler {
    // parent
    private ControlView view = null;

    // constructor
    RequestScriptsHandler(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void handleMessage(Message msg) {
        try {
            ControlView.log("i", "sending: REQ_SCRIPTS");
            // An error while sending is logged and not rethrown.
            view.sendMsg("REQ_SCRIPTS");
        } catch (Exception error) {
            ControlView.log("e", "handler_requestScripts error: " + error.toString());
        }
    }

}
