/*
 * Makes Enter on the attached view act as a click on the parent myControl's connect button.
 */
package sns.myControl;

import android.view.KeyEvent;
import android.view.View;

// enter key press listener handler
final class EnterKeyListener implements View.OnKeyListener {
    // parent
    private myControl control = null;

    /*-------------------------------------------------------------*/

    // constructor
    EnterKeyListener(myControl controlIn) {
        control = controlIn;
    }

    /*-------------------------------------------------------------*/

    // click the connect button when enter key pressed
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only key-down is consumed. The matching key-up returns false and passes on, so
                // one press gives exactly one click.
                control.connectButton.performClick();
                handled = true;
            }
        }
        return handled;
    }

}
