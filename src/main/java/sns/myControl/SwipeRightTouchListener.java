package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

/**
 * Defines the OnTouch listener for the swipe_right View which is used to swipe UP and DOWN
 */
final class SwipeRightTouchListener implements View.OnTouchListener {
	
	private ControlView controlView = null;

	SwipeRightTouchListener(ControlView view){
		controlView=view;
	}
	
	public final boolean onTouch(View v, MotionEvent event) {
		try{
			// The last touch Y is stored before gesture handling so the click listener can decide
			// up or down from it.
			controlView.scrollOffset = event.getY();
		    if (controlView.mainGestures.onTouchEvent(event)) {
		      // Returning false when the gesture detector does not consume the event lets the
		      // click listener still fire.
		      return true;
		    }
		}catch (Exception ex){
			ControlView.log("e", "swipe_right.onTouch error: "+ex.toString());
		}
	    return false;
	}
}
