package sns.myControl;

import android.content.DialogInterface;

// custom dismiss handler closes the view once a connection lost message box has been closed
final class DismissFinishListener implements DialogInterface.OnDismissListener {
    // parent
    private ControlView view = null;
    private final String title;

    // constructor
    DismissFinishListener(ControlView viewIn, String titleIn) {
        view = viewIn;
        title = titleIn;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // final notifications
        if (title.indexOf("Connection Lost") >= 0) {
            view.finish();
        }

    }

}
