package sns.myControl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/* the Bluetooth device picker: lists paired and found devices, returns the chosen address in "bluetooth_address" */
public class BTDevices extends Activity {

	BluetoothAdapter bluetoothAdapter = null;
	// rows are "name\naddress": DeviceClickListener reads the address from the last 17 characters
	ArrayAdapter<String> discoveredDevices = null;
	// the retry row, shown by BluetoothDiscoveryReceiver when a scan ends
	TextView discoverView = null;
	View deviceLayout = null;
	private BluetoothDiscoveryReceiver receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, which fixes the window features; the title's
			// progress spinner depends on it.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.devices);
			deviceLayout = findViewById(R.id.layout_devices);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
			// Paired rows use the same "name\naddress" form as found rows, so one click listener
			// serves both lists.
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
			}
			ListView pairedList = (ListView) findViewById(R.id.list_paired);
			pairedList.setAdapter(pairedDevices);
			pairedList.setOnItemClickListener(new DeviceClickListener(this));

			// the retry row is the footer of the found list, so its tap reaches DeviceClickListener
			ListView discoveredList = (ListView) findViewById(R.id.list_discovered);
			// Inflated with the list as parent for its layout parameters but not attached;
			// addFooterView adds it.
			discoverView = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, discoveredList, false);
			discoverView.setText(R.string.discover_again);
			discoverView.setVisibility(View.GONE);
			// The footer is added before setAdapter, which older Android versions require.
			discoveredList.addFooterView(discoverView);
			discoveredDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
			discoveredList.setAdapter(discoveredDevices);
			discoveredList.setOnItemClickListener(new DeviceClickListener(this));

			findViewById(R.id.button_cancel).setOnClickListener(new CancelClickListener(this));
			findViewById(R.id.button_hide).setOnClickListener(new HideDeviceListClickListener(this));

			// Registered before launchScan so that no result of the first scan is missed.
			receiver = new BluetoothDiscoveryReceiver(this);
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(receiver, filter);
			launchScan();
		} catch (Exception ex) {
			log("e", "onCreate error: " + ex.toString());
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Discovery runs adapter-wide, so it is stopped here rather than left running after
			// the picker closes.
			bluetoothAdapter.cancelDiscovery();
			unregisterReceiver(receiver);
		} catch (Exception ex) {
			log("e", "onDestroy error: " + ex.toString());
		}
	}

	/* starts a scan; BluetoothDiscoveryReceiver fills discoveredDevices and ends the progress indicator */
	void launchScan() {
		try {
			// drop the rows (and the "none found" entry) of an earlier scan
			discoveredDevices.clear();
			setProgressBarIndeterminateVisibility(true);
			setTitle("Scanning...");
			// Returns at once; results arrive only through the receiver.
			bluetoothAdapter.startDiscovery();
		} catch (Exception ex) {
			log("e", "launchScan error: " + ex.toString());
		}
	}

	/* shows the app label where the hidden device list was */
	void showAppLabel() {
		findViewById(R.id.text_app_label).setVisibility(View.VISIBLE);
	}

	static void log(String level, String text) {
		myControl.log(level, text);
	}
}
