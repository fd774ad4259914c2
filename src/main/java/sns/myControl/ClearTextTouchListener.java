/*
 * Touch listener that empties the input text on the first touch after speech left text pending,
 * then clears the flag so later touches keep typed text.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class ClearTextTouchListener implements View.OnTouchListener
{
	private ControlView controlView;
  
  ClearTextTouchListener(ControlView to_act) {controlView = to_act;}    
  
  public final boolean onTouch(View v, MotionEvent event)
  {
    try
    {
      if(controlView.speechPending)
      {
        controlView.inputText.setText("");
        controlView.speechPending = false;
      }
    }
    catch(Exception e)
    {
      ControlView.log("e", "text.onTouch error: " + e.toString());
    }
    
    return false;
  }    
}
