/*
 * On dismissal, logs the heading given at construction at info level, then passes the stored
 * myControl instance to the static myControl.clearDialog.
 */
package sns.myControl;

import android.content.DialogInterface;

// forgets myControl's info dialog once it is dismissed
final class DismissListener implements DialogInterface.OnDismissListener {

	private myControl control;
	private final String heading;

	DismissListener(myControl controlIn, String headingIn) {
		control = controlIn;
		heading = headingIn;
	}

	public final void onDismiss(DialogInterface dialog) {
		myControl.log("i", "dismissed: " + heading);
		myControl.clearDialog(control);
	}
}
