package sns.myControl;

import android.view.View;

/**
 * Defines the OnClick listener for the swipe_right View which is used to swipe UP and DOWN
 */
final class SwipeRightClickListener implements View.OnClickListener {

	private ControlView controlView = null;
	
	 SwipeRightClickListener(ControlView view){
		controlView=view;
	}
	public final void onClick(View v) {
		try{
			// Uses the scrollOffset stored by SwipeRightTouchListener; upper half sends SWIPE-U,
			// lower half SWIPE-D.
			if (controlView.scrollOffset < controlView.touchScrollLayoutRight.getMeasuredHeight()/2.00){
				controlView.sendMsg("SWIPE-U");
			}else{
				controlView.sendMsg("SWIPE-D");
			}
		}catch (Exception ex){
			ControlView.log("e", "swipe_right.onClick error: "+ex.toString());
		}
	}
	 
}
