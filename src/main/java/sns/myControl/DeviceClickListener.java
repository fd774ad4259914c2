package sns.myControl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * The on-click listener for all devices in the ListViews
 */
final class DeviceClickListener implements AdapterView.OnItemClickListener {

	private BTDevices devices=null;
	
	DeviceClickListener(BTDevices bt){
		devices=bt;
	}
    @Override
    public final void onItemClick(AdapterView<?> av, View v, int position, long id) {
        try{
            String info = ((TextView) v).getText().toString();
            // The retry entry is matched by text, so any list row containing this phrase restarts
            // the scan instead of connecting.
            if (info.indexOf("tap here to discover")>=0){
        		// user wishes to retry
        		if (devices.discoverView!=null){
        			devices.discoverView.setVisibility(View.GONE);
        		}
        		devices.launchScan();
        	}else{
        		// Cancel discovery just in case it's still running as we create the connect intent
        		devices.bluetoothAdapter.cancelDiscovery();
	            // A Bluetooth address "AA:BB:CC:DD:EE:FF" is 17 characters and ends each row; a
	            // row shorter than 17 throws and is only logged.
	            String address = info.substring(info.length() - 17);
	            BTDevices.log("i","address: ["+address+"]");
	            Intent intent = new Intent();
	            // The caller reads the chosen address from the "bluetooth_address" extra.
	            intent.putExtra("bluetooth_address",address);
	            devices.setResult(Activity.RESULT_OK, intent);
	            devices.finish();
            }
        }catch (Exception ex){
        	BTDevices.log("e","onClick error: "+ex.toString());
        }
    }
}
