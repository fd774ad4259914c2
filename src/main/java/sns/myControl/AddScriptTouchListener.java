/*
 * Touch listener that, once the control view's scripts are loaded, logs the touch and opens the
 * Add Script message dialog; it returns false, so the touch still reaches the view.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class AddScriptTouchListener implements View.OnTouchListener
{
	private ControlView controlView;
  
  AddScriptTouchListener(ControlView to_act) {controlView = to_act;}     
  
  public final boolean onTouch(View v, MotionEvent event) 
  {
    try
    {
      if(controlView.scriptsLoaded)
      {
      	ControlView.log("i", "ADD SCRIPT");
        controlView.showMsgDialog("Add Script", "");
      }
    }
    catch(Exception e)
    {
    	ControlView.log("e", "add_scripts.onTouch error: " + e.toString());
    }
    
    return false;
  }	    
}
