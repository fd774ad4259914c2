/*
 * On a click, sends "SWIPE-U" when the last touch y in scrollOffset lies in the upper half of
 * touchScrollLayout, else "SWIPE-D".
 */
package sns.myControl;

import android.view.View;

/**
 * Defines the OnClick listener for the swipe_left View
 */
final class SwipeLeftClickListener implements View.OnClickListener {

	private ControlView controlView = null;
	
	 SwipeLeftClickListener(ControlView view){
		controlView=view;
	}
	 
	public final void onClick(View v) {
		try{
			// Height 400 gives 200.0: offset 150 sends SWIPE-U, 200 sends SWIPE-D.
			if (controlView.scrollOffset < controlView.touchScrollLayout.getMeasuredHeight()/2.00){
				controlView.sendMsg("SWIPE-U");
			}else{
				controlView.sendMsg("SWIPE-D");
			}
		}catch (Exception ex){
			ControlView.log("e", "swipe_left.onClick error: "+ex.toString());
		}
	}
	 
}
