/*
 * Finishes the BTDevices activity when the attached view is clicked.
 */
package sns.myControl;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	private BTDevices devices;
	
	CancelClickListener(BTDevices d) {
		devices = d;
	}
	
	public final void onClick(View v) {
		devices.finish();
	}
}
