/*
 * Opens the parent myControl's history spinner when the attached view is clicked, by simulating a
 * click on the spinner; failures such as a null spinner are logged.
 */
package sns.myControl;

import android.view.View;

// text history click listener
final class TextHistoryClickListener implements View.OnClickListener {
    // parent
    private myControl control = null;

    /*-------------------------------------------------------------*/

    // constructor
    TextHistoryClickListener(myControl controlIn) {
        control = controlIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void onClick(View v) {
        try {
            control.historySpinner.performClick();
        } catch (Exception error) {
            myControl.log("e", "text_history.onClick error: " + error.toString());
        }
    }

}
