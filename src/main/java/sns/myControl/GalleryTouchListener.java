/*
 * Interprets touches on the script gallery. The gesture detector sees each event first, and unless
 * it sets keysLocked the touch is handled here. A short press released inside the centre icon runs
 * the selected script. A press held 700 ms or longer opens the Manage Script menu for the icon
 * under the finger. hasPendingAction stays true from ACTION_DOWN until release, and
 * GallerySelectListener reads it to skip its delayed selection.
 */
package sns.myControl;

import android.view.MotionEvent;
import android.view.View;

final class GalleryTouchListener implements View.OnTouchListener {
	private ControlView controlView;
	
	GalleryTouchListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final boolean onTouch(View v, MotionEvent event) {

		boolean handled = false;
		try {
			int action = event.getAction();
			// Reset before each event so that only the gesture detector's handling of this event
			// can lock out the code below.
			controlView.keysLocked = false;
			handled = controlView.galleryGestures.onTouchEvent(event);
			if (!controlView.keysLocked) {
				if (action == MotionEvent.ACTION_DOWN) {
					controlView.hasPendingAction = true;
					controlView.lastEventTime = event.getEventTime();
				}
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					// Press duration is measured from the ACTION_DOWN time saved above.
					long pressTime = event.getEventTime() - controlView.lastEventTime;
					int totalWidth = controlView.scriptGallery
							.getMeasuredWidth();
					// Centre icon bounds are the gallery's midpoint shifted 15 px left, plus or
					// minus half an icon width. For example, width 480 and a 30 px half-icon give
					// 195 to 255.
					int iconLeft = totalWidth / 2 - 15
							- controlView.dpToPx(controlView.iconWidthDp / 2);
					int iconRight = totalWidth / 2 - 15
							+ controlView.dpToPx(controlView.iconWidthDp / 2);
					if (pressTime >= 700L) {
						// Scans icon slots from 6 left to 6 right of centre and stops at the first
						// slot whose range contains the touch x. With 60 px icons and the bounds
						// above, x=275 falls in 255..315, so k=1.
						int k = -6;
						while (k <= 6) {
							if (event.getX() > iconLeft + controlView.dpToPx(controlView.iconWidthDp) * k
									&& event.getX() < iconRight
											+ controlView.dpToPx(controlView.iconWidthDp) * k) {
								break;
							}
							k++;
						}
						// k only reaches 7 when no slot matched, and then the offset falls back to
						// 0, meaning the selected icon.
						k = k != 7 ? k : 0;
						ControlView.log("i", "offset = " + k);
						// Turns the relative offset into an absolute script index, which is
						// bounds-checked against scriptNames before use.
						k += controlView.scriptGallery.getSelectedItemPosition();
						if (k >= 0 && k < ControlView.scriptNames.size()) {
							String enableText = "Enable";
							// The per-script key strips spaces from the name, and the menu offers
							// the opposite of the stored setting.
							boolean enable = controlView.prefs.getBoolean(
									"textfocus_" + ControlView.scriptNames.get(k).replace(" ",""), false);
							if (enable) {
								enableText = "Disable";
							}
							if (controlView.scriptsLoaded) {
								controlView.showTabletMenu("Manage Script",
										"Remove: "
												+ ControlView.scriptNames
														.get(k) + "_"
												+ enableText
												+ " text input on execution");
							} else {
								controlView.showTabletMenu("Manage Script",
										enableText + " text input on execution");
							}
						}
					} else if (event.getX() > iconLeft
							&& event.getX() < iconRight) {
						int selectedPosition = controlView.scriptGallery.getSelectedItemPosition();
						if (selectedPosition >= 0) {
							ControlView.log("i", "listener selected: "
									+ selectedPosition);
							controlView.runScript(selectedPosition, "");
						}
					}
					controlView.hasPendingAction = false;

					// Returning false on release lets the gallery's own touch handling see the
					// event as well.
					handled = false;
				}
			}
		} catch (Exception e) {
			ControlView.log("e", "galleryListener.onTouch error: " + e.toString());
		}
		return handled;
	}

}
