/*
 * Sends a click on the text icon to the parent ControlView's showHideInputText, always with false
 * for both arguments.
 */
package sns.myControl;

import android.view.View;

// text icon click listener
final class TextIconClickListener implements View.OnClickListener {
    // parent
    private ControlView view = null;

    /*-------------------------------------------------------------*/

    // constructor
    TextIconClickListener(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void onClick(View v) {
        view.showHideInputText(false, false);
    }

}
