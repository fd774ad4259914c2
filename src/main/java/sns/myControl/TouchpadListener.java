/*
 * Turns touches on the touchpad view into pointer messages sent through ControlView.sendMsg.
 * Movement is measured from the point where the finger went down, scaled, and sent as the change
 * since the previous move. touchpadMode chooses between pointer moves (2, set when the first
 * finger goes down) and scrolling (1, set when a second finger lands). On release it sends CRST;
 * if clicks are enabled and the finger stayed within 4 px, a tap of 200 ms or less sends LCLK and
 * a hold of 700 ms or more sends RCLK. The fields shared with ControlView carry state across the
 * events of one gesture.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class TouchpadListener implements View.OnTouchListener {
	/**
	 * Multiplies the finger's offset in view pixels before the offset is turned into deltas.
	 */
	private final float scale;
	private final int scrollLimit;
	private ControlView controlView;

	TouchpadListener(ControlView ctlView, float scaleIn, int scrollLimitIn) {
		controlView = ctlView;
		scale = scaleIn;
		scrollLimit = scrollLimitIn; // scroll events skipped between sent scrolls
	}

	public final boolean onTouch(View v, MotionEvent event) {
		try {
			controlView.speechPending = true;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				controlView.lastPointStart.set(event.getX(), event.getY());
				controlView.lastTouchTime = event.getEventTime();
				// the first move of a gesture builds no text, so nothing is left to resend
				controlView.lastSentText = "";
				controlView.touchpadMode = 2;
				break;
			case MotionEvent.ACTION_UP:
				// A hold between 200 and 700 ms, or any release after the finger moved more than 4
				// px, sends only CRST.
				controlView.sendMsg("CRST");
				controlView.touchHeld = false;

				long tapTime = event.getEventTime() - controlView.lastTouchTime;
				if (controlView.mouseClickEnabled) {
					// treat as a click only if the finger barely moved
					float diff = Math.abs(event.getX()
							- controlView.lastPointStart.x);
					float diff2 = Math.abs(event.getY()
							- controlView.lastPointStart.y);
					if (diff <= 4f && diff2 <= 4f) {
						if (tapTime <= 200) {
							controlView.sendMsg("LCLK");
						} else if (tapTime >= 700) {
							controlView.sendMsg("RCLK");
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float rawX = event.getX();
				float rawY = event.getY();
				// Example: start x 100, current x 110 and scale 1.5 give lastMouseX 15; with
				// prevMouseX 9 the delta is 6.
				controlView.lastMouseX = (int) ((rawX - controlView.lastPointStart.x) * scale);
				controlView.lastMouseY = (int) ((rawY - controlView.lastPointStart.y) * scale);
				controlView.moveDeltaX = controlView.lastMouseX - controlView.prevMouseX;
				controlView.moveDeltaY = controlView.lastMouseY - controlView.prevMouseY;

				int absX = Math.abs(controlView.moveDeltaX);
				int absY = Math.abs(controlView.moveDeltaY);
				if (controlView.mouseAccelerationEnabled) {
					// A delta with either axis strictly between 30 and 60 is doubled, and one
					// above 60 is quadrupled. An axis of exactly 30 or 60 with the other axis
					// small is left unchanged; for example, a dx of 40 becomes 80.
					if (absX > 30 && absX < 60 || absY > 30 && absY < 60) {
						controlView.moveDeltaX = controlView.moveDeltaX * 2;
						controlView.moveDeltaY = controlView.moveDeltaY * 2;
					} else if (absX > 60 || absY > 60) {
						controlView.moveDeltaX = controlView.moveDeltaX * 4;
						controlView.moveDeltaY = controlView.moveDeltaY * 4;
					}
				}

				if (controlView.touchpadMode == 1) { // scroll

					// A scroll direction is chosen only while the horizontal offset stays under 5;
					// otherwise lastSentText keeps its previous value.
					if (controlView.lastMouseY > 0
							&& Math.abs(controlView.lastMouseX) < 5) {
						controlView.lastSentText = "scrldwn";
					} else if (controlView.lastMouseY < 0
							&& Math.abs(controlView.lastMouseX) < 5) {
						controlView.lastSentText = "scrlup";
					}

				} else if (controlView.touchpadMode == 2 && controlView.touchHeld) { // mouse
																		// move
					controlView.lastSentText = controlView.moveDeltaX + "x" + controlView.moveDeltaY + "yCRMV";

				}
				// This is set after the text is built, so the first move after a release, with
				// touchHeld still false, builds no move text and only seeds prevMouseX and
				// prevMouseY.
				controlView.touchHeld = true;
				if (controlView.touchpadMode == 1) {
					// Sends one scroll message every scrollLimit+1 moves. With a scrollLimit of 3,
					// moves one to three count up to 3, and the fourth sends the message and
					// resets the count.
					if (controlView.scrollSkipCount == scrollLimit) {
						controlView.sendMsg(controlView.lastSentText);
						controlView.scrollSkipCount = 0;
					} else {
						controlView.scrollSkipCount++;
						ControlView.log("i", "scrollCount = " + controlView.scrollSkipCount);
					}
				} else if (controlView.touchpadMode == 2 && controlView.lastSentText.length() > 0) {
					controlView.sendMsg(controlView.lastSentText);
				} else {
					ControlView.log("i", "status = " + controlView.touchpadMode);
				}
				// The previous position is updated on every move, even when nothing was sent, so
				// the next delta is taken from this event.
				controlView.prevMouseX = controlView.lastMouseX;
				controlView.prevMouseY = controlView.lastMouseY;

				// With autoUnfocus on, any finger movement hides a visible text-input panel.
				if (controlView.autoUnfocus && controlView.inputTextLayout != null
						&& controlView.inputTextLayout.getVisibility() == View.VISIBLE) {
					controlView.showHideInputText(false, true);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers sets mode 0, so the remaining finger's moves send
				// nothing until the next ACTION_DOWN.
				controlView.touchpadMode = 0;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				controlView.touchpadMode = 1;
				break;
			}
		} catch (Exception e) {
			ControlView.log("e", "touchpad.onTouch error: " + e.toString());
		}
		// Every event is consumed, so the view keeps receiving the whole gesture, including moves
		// and pointer events.
		return true;
	}

}
