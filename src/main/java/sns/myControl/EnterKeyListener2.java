package sns.myControl;

import android.view.KeyEvent;
import android.view.View;

// enter key press listener handler
final class EnterKeyListener2 implements View.OnKeyListener {
    // parent
    private myControl control = null;

    /*-------------------------------------------------------------*/

    // constructor
    EnterKeyListener2(myControl controlIn) {
        control = controlIn;
    }

    /*-------------------------------------------------------------*/

    // click the connect button when enter key pressed
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only key-down is consumed, so the matching key-up still reaches the view.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Same behaviour as EnterKeyListener: Enter triggers the connect button click and
                // the key is consumed.
                control.connectButton.performClick();
                handled = true;
            }
        }
        return handled;
    }

}
