/*
 * Handles taps on the special-key views according to each view's tag. Lock keys flip a ControlView
 * flag, send the matching _ON or _OFF message and swap the key background. CANCEL, OPTIONS and the
 * 1/3, 2/3 and 3/3 tags close the dialog or page between the three Special Keys dialogs. Every
 * other tag is sent as a keystroke. Views without a tag are ignored, and exceptions are only
 * logged.
 */
package sns.myControl;

import android.content.SharedPreferences;
import android.view.View;

final class SpecialKeyClickListener implements View.OnClickListener {
	private ControlView controlView;

	SpecialKeyClickListener(ControlView ctlView) {
		controlView = ctlView;
	}

	public final void onClick(View v) {
		try {
			if (v.getTag() != null) {
				String s = v.getTag().toString();
				if (s.equals("CAPS")) {
					// The flag is flipped first, so the message, background and caps label all
					// reflect the new state.
					controlView.capsLockOn = !controlView.capsLockOn;
					if (controlView.capsLockOn) {
						controlView.sendMsg("CAPS_ON");
						v.setBackgroundResource(R.drawable.blank_key_on);
					} else {
						controlView.sendMsg("CAPS_OFF");
						v.setBackgroundResource(R.drawable.blank_key_off);
					}
					if (controlView.labelCapLock != null) {
						if (controlView.capsLockOn) {
							controlView.labelCapLock.setText(" Server Caps lock is ON");
						} else {
							controlView.labelCapLock.setText(" ");
						}
					}
				} else if (s.equals("NUM")) {
					controlView.numLockOn = !controlView.numLockOn;
					if (controlView.numLockOn) {
						controlView.sendMsg("NUM_ON");
						v.setBackgroundResource(R.drawable.blank_key_on);
					} else {
						controlView.sendMsg("NUM_OFF");
						v.setBackgroundResource(R.drawable.blank_key_off);
					}
				} else if (s.equals("SCROLL")) {
					controlView.scrollLockOn = !controlView.scrollLockOn;
					if (controlView.scrollLockOn) {
						controlView.sendMsg("SCROLL_ON");
						v.setBackgroundResource(R.drawable.blank_key_on);
					} else {
						controlView.sendMsg("SCROLL_OFF");
						v.setBackgroundResource(R.drawable.blank_key_off);
					}
				}

				else if (s.equals("CANCEL")) {
					if (controlView.dialog != null
							&& controlView.dialog.isShowing()) {
						// Maps the open dialog to a page number: "Special Keys 2" gives 2,
						// "Special Keys 3" gives 3, and any other id gives 1.
						int n = controlView.dialogBoxId.equals("Special Keys 2") ? 2
								: (controlView.dialogBoxId.equals("Special Keys 3") ? 3
										: 1);

						SharedPreferences.Editor e = controlView.prefs.edit();
						// Saves the page that was open under keyindex before the dialog closes.
						e.putInt("keyindex", n);
						e.commit();

						controlView.dialog.dismiss();
					}
				} else if (s.equals("OPTIONS")) {
					if (controlView.dialog != null
							&& controlView.dialog.isShowing()) {
						controlView.dialog.dismiss();
					}
					controlView.showTabletMenu("keymenu", "");
				} else if (s.equals("1/3")) {
					if (controlView.dialog != null
							&& controlView.dialog.isShowing()) {
						controlView.dialog.dismiss();
					}
					// The pages form a cycle: the 1/3 key opens page 2, the 2/3 key opens page 3,
					// and the 3/3 key wraps back to page 1.
					controlView.showMsgDialog("Special Keys 2", "");
				} else if (s.equals("2/3")) {
					if (controlView.dialog != null
							&& controlView.dialog.isShowing()) {
						controlView.dialog.dismiss();
					}
					controlView.showMsgDialog("Special Keys 3", "");
				} else if (s.equals("3/3")) {
					if (controlView.dialog != null
							&& controlView.dialog.isShowing()) {
						controlView.dialog.dismiss();
					}
					controlView.showMsgDialog("Special Keys 1", "");
				}

				else {

					if (s.equals("CTRL") || s.equals("ALT")
							|| s.equals("SHIFT")) {
						// modifier keys are sent from the touch listener
					}

					else if (s.equals("SPACE")) {
						// The SPACE tag sends a literal space instead of the word.
						controlView.sendMsg(" ");
					} else if (s.length() == 1) {
						// A single-character tag is sent as-is, while longer names are wrapped in
						// braces; for example, a tag of F5 sends {F5}.
						controlView.sendMsg(s);
					} else {
						controlView.sendMsg("{" + s + "}");
					}
				}
			}
		} catch (Exception e) {
			ControlView.log("e", "specialKey error: " + e.toString());
		}
	}
}
