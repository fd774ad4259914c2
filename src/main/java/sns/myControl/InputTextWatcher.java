package sns.myControl;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;

// text input character listener
final class InputTextWatcher implements TextWatcher {
    // parent
    private ControlView view = null;

    /*-------------------------------------------------------------*/

    // constructor
    InputTextWatcher(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    // cache start position
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // The edit start and the pre-edit length are stored in view fields for
        // afterTextChanged.
        view.editStart = start;
        view.lengthBeforeEdit = view.inputText.getText().length();
    }

    // not used
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    // send text to server
    @Override
    public final void afterTextChanged(Editable s) {
        // ignore changes coming from server
        if (view.speechInProgress) return;

        try {
            // get entered character
            int strLen = s.toString().length();
            // Growth means a typed character; the one at the edit start is sent, so typing "b"
            // after "a" sends "b".
            if (strLen > view.editStart && strLen > view.lengthBeforeEdit) {
                String ch = s.toString().substring(view.editStart, view.editStart + 1);
                view.sendMsg(ch);
            } else if (strLen < view.lengthBeforeEdit && (strLen > 0 || view.lengthBeforeEdit == 1)) {
                // Backspace is sent only on SDK 10 and below, when the text got shorter.
                if (Build.VERSION.SDK_INT <= 10) {
                    // detected a backspace
                    view.sendMsg("BKSP");
                }
            }
        } catch (Exception error) {
            ControlView.log("e", "text.afterTextChanged error: " + error.toString());
        }
    }

}
