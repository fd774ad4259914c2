/*
 * Hides the BTDevices device list and shows the app label again.
 */
package sns.myControl;

import android.view.View;

final class HideDeviceListClickListener implements View.OnClickListener {
	private BTDevices devices;
	
	HideDeviceListClickListener(BTDevices d) {
		devices = d;
	}
	
	public final void onClick(View v) {
		devices.deviceLayout.setVisibility(View.GONE);
		devices.showAppLabel();
	}
}
