/*
 * Handles a long press on the text icon: when the input area is showing, it clears the typed text;
 * otherwise it calls the parent ControlView's showHideInputText.
 */
package sns.myControl;

import android.view.View;

// text icon long click listener
final class TextIconLongClickListener implements View.OnLongClickListener {
    // parent
    private ControlView view = null;

    /*-------------------------------------------------------------*/

    // constructor
    TextIconLongClickListener(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final boolean onLongClick(View v) {
        try {
            if (view.inputTextLayout != null) {
                if (view.inputTextLayout.getVisibility() == View.VISIBLE) {
                    if (view.inputText != null) view.inputText.setText("");
                } else {
                    view.showHideInputText(false, false);
                }
                // The long press counts as handled only when the input layout exists; otherwise,
                // or after an error, false reports it as unhandled.
                return true;
            }
        } catch (Exception error) {
            ControlView.log("e", "text_icon.onLongClick error: " + error.toString());
        }
        return false;
    }

}
