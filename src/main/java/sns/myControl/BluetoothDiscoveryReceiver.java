/*
 * Handles Bluetooth broadcasts for a BTDevices screen. Each found device that is not already
 * bonded is appended to its discoveredDevices list as name, newline, address. When discovery
 * finishes, the progress spinner is stopped and the title is set. All state lives in the BTDevices
 * instance given to the constructor. Exceptions are logged, not rethrown.
 */
package sns.myControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The BroadcastReceiver that listens for discovered devices and
 * changes the title when discovery is finished
 */
final class BluetoothDiscoveryReceiver extends BroadcastReceiver{

	private BTDevices devices=null;
	
	BluetoothDiscoveryReceiver(BTDevices bt){
    	super();
    	devices=bt;
	}
    @Override
    public final void onReceive(Context context, Intent intent) {
        try{
        	String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            	// When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are left out of the discovered list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED){
                	devices.discoveredDevices.add(device.getName()+"\n"+device.getAddress());
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            	devices.setProgressBarIndeterminateVisibility(false);
            	devices.setTitle("Devices Found");
                // On zero finds, a placeholder entry is added and the title stays "Devices Found";
                // otherwise the title is overwritten, e.g. 3 entries gives "3 device(s) - tap to
                // connect".
                if (devices.discoveredDevices.getCount() == 0) {
                	BTDevices.log("i","no devices found");
                    devices.discoveredDevices.add(devices.getResources().getText(R.string.discovered_none).toString());
                }else{
                	devices.setTitle(devices.discoveredDevices.getCount() + " device(s) - tap to connect");
                }
                // discoverView may be null, so it is only made visible when present.
                if (devices.discoverView!=null){
                	devices.discoverView.setVisibility(View.VISIBLE);
                }
            }
        }catch(Exception ex){
        	BTDevices.log("e","onReceive error: "+ex.toString());
        }
    }
}
