package sns.myControl;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class BluetoothClickListener implements View.OnClickListener {
	
	/**Contains the parent myControl activity*/
	private myControl activity;
	
	/**
	 * Sets the activity to the value provided. This will usually be the myControl activity instance
	 * @param control Contains the parent myControl activity
	 */
	BluetoothClickListener(final myControl control) {
		activity = control;
	}

	@Override
	public final void onClick(View v) {
		try {
			
			activity.bluetoothButton.setText("Connecting ...");

			//disable the button to prevent any accidental events
			activity.connectButton.setEnabled(false);
			activity.bluetoothButton.setEnabled(false);
			
			
			// verify bluetooth adapter
			boolean bluetoothInitialized = false;
			
			// A null adapter means the device has no Bluetooth.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(activity.getApplicationContext(), "Bluetooth is not available on this device", Toast.LENGTH_SHORT).show();
				activity.bluetoothButton.setText("Connect via Bluetooth");
				activity.connectButton.setEnabled(true);
				activity.bluetoothButton.setEnabled(true);
			} else {
			
				// check that Bluetooth is enabled
				bluetoothInitialized = mBluetoothAdapter.isEnabled();
				
				// If BT is not on, request that it be enabled.
		        if (bluetoothInitialized == false) {
		            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            // The device picker is not opened here, so the result handler
		            // must continue once Bluetooth is on.
		            activity.startActivityForResult(enableIntent, activity.requestEnableBluetooth);
		        }
			}
			
			// bluetooth is already enabled		
			if (bluetoothInitialized == true) 
			{
				// Launch the BTDevices activity to choose a device
				Intent serverIntent = new Intent(activity, BTDevices.class);
				// BTDevices returns the chosen device.
				activity.startActivityForResult(serverIntent, activity.requestDeviceList);
			}
		} catch (Exception e) {
			activity.log("e", "onClick error: " + e.toString());
		}
		
	}

}
