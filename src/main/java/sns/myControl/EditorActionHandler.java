/*
 * Editor action listener for the control's text field. A null action on key release sends the
 * {ENTER} command and empties the field, and the Done action hides the soft keyboard.
 */
package sns.myControl;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionHandler implements TextView.OnEditorActionListener
{
	private ControlView controlView;
  
  EditorActionHandler(ControlView to_act) {controlView = to_act;} 
  
   // The following listener will execute the {ENTER} command when
  // clicked and release buttons are pressed
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    try
    {
      if(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)
      {
        controlView.sendMsg("{ENTER}");
        if(controlView.inputText != null) controlView.inputText.setText("");
      }     
      if(actionId == EditorInfo.IME_ACTION_DONE) controlView.hideSoftKeyboard();
    }
    catch (Exception e)
    {
      ControlView.log("e", "text.onEditorAction error: " + e.toString());
    }
    // Returning true marks every editor action as handled, including ones neither branch used.
    return true;
  }    
}
