package sns.myControl;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener {
	
	/**Contains the parent myControl activity*/
	private myControl activity;
	
	/**
	 * Sets the activity to the value provided. This will usually be the myControl activity instance
	 * @param control Contains the parent myControl activity
	 */
	ConnectClickListener(final myControl control) {
		activity = control;
	}

	/**
	 * Attempts to connect to the myControl server. If the host or port is not valid this method exits.
	 * Once both are valid it connects to the server
	 * @param v Not used 
	 */
	@Override
	public final void onClick(View v) {		
				
				
		try {

			// Both buttons stay disabled on a failed validation return; re-enabling is left to the
			// validate methods or later UI code.
			activity.connectButton.setText("Connecting ...");
			
			//disable the button to prevent any accidental events
			activity.connectButton.setEnabled(false);
			activity.bluetoothButton.setEnabled(false);
			
			String host = activity.ipText.getText().toString().trim();
			String port = activity.portText.getText().toString().trim();
			
			//abort if the hostname is not valid
			
			if (activity.validateIp(host) == false) {return;}
			
			// A port typed as "host:port" in the host box overrides the port box.
			if (host.indexOf(":") >= 0) {
				port = host.substring(host.indexOf(":") + 1);
				host = host.substring(0, host.indexOf(":"));
			}
	    	
			//abort if the port is not valid
			if (activity.validatePort(port) == false) {return;};
			
			activity.ipText.setText(host);
			activity.portText.setText(port);
			
			myControl.serverIp = host;
			// Static fields read by UdpClient when it sends; set only after both values pass
			// validation.
			myControl.serverPort = Integer.parseInt(port);	    			
			
			activity.serverConnect(true, "", "");

		} catch (Exception e) {
			activity.log("e", "onClick error: " + e.toString());
		}
		
	}

}
