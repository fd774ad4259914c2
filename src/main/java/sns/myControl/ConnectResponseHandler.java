/*
 * Reacts to the server's reply to a connection attempt, which arrives as a "response" string in
 * the message data. An "ACK!" reply records the host and port as the newest recent server, saves
 * the list to preferences and opens the control screen. A "DENIED!" reply asks for a password. Any
 * other reply shows an error text and resets the connect buttons. Every path then stops the UDP
 * client and starts a one-second delay that reports back to the activity's message handler.
 */
package sns.myControl;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

final class ConnectResponseHandler extends Handler {
	
	private myControl activity;
	
	ConnectResponseHandler(final myControl control) {
		this.activity = control;
	}
		
	@Override
	public final void handleMessage(Message message) {
		try {

			String server_response = message.getData().getString("response");
			
			activity.log("i", ">>> " + server_response);
	    	
			// The markers are found anywhere in the reply. A null reply throws here; the catch
			// logs it and the finally block still runs.
			if (server_response.indexOf("ACK!") >= 0) {
				if (activity.statusText != null) {activity.statusText.setVisibility(View.GONE);} 
				String hostname = activity.ipText.getText() + ":" + activity.portText.getText(); 
		    	activity.recentServers = ("," + activity.recentServers).replace("," + hostname + ",", ",").substring(1);					
				activity.recentServers += hostname + ",";
	    					
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("recent_servers", activity.recentServers).commit();
	    					
	            Intent i = new Intent(activity, ControlView.class);
	            i.putExtra("connectmode", activity.connectionType);
	    		activity.startActivity(i);
	    		
	    		activity.updateServers();
	    		
	    		if (activity.historyLayout != null && activity.recentServers.indexOf(",") >= 0) {activity.historyLayout.setVisibility(View.VISIBLE);}
	    		
	    	} else if (server_response.indexOf("DENIED!") >= 0) {
	    		
	    		myControl.displayInfoDialog(activity, "Password Required");
	    		
			} else {
				
				// Without a status view, a failed reply changes nothing here beyond the finally
				// block.
				if (activity.statusText != null) {
					if (activity.bluetoothCheckBox != null) {activity.bluetoothCheckBox.setVisibility(View.GONE);}
					if (activity.spacerText != null) {activity.spacerText.setVisibility(View.GONE);}
					if (activity.historyLayout != null) {activity.historyLayout.setVisibility(View.GONE);}
	    			
					String error_message = "";
	    				
	    			if (server_response.indexOf("bluetooth") >= 0) {
	    				error_message = "Unable to connect to the myControlServer\n\n" +
	    						"Please ensure the bluetooth service is enabled on both devices and that you are within range of the server\n\n";
	    			} else {
	    				error_message = "Unable to connect to the myControlServer\n\n" +
	    						"Please ensure the IP / port is correct and that the myControlServer app is running on the target server\n\n";
	    				// The network hint and the web site note are added only when the screen is
	    				// taller than it is wide.
	    				if (activity.screenHeight > activity.screenWidth) {error_message += "Please check your device has a network connection\n\n";}
	    				error_message += "The controller device should be on the same local area network as the myControlServer host";
	    			}

	    			if (activity.screenHeight > activity.screenWidth) {error_message += "\n\nFor more info please visit the myControl web site:\n\nhttp://www.vendor.example/myControl";}
				
				
	    			activity.statusText.setText(error_message);
	    			activity.statusText.setTag("http://www.vendor.example/myControl");
					activity.statusText.setOnClickListener(activity.clickListener);
					
					activity.statusText.setVisibility(View.VISIBLE);
					if (activity.headerLayout != null) {activity.headerLayout.setVisibility(View.GONE);}
					if (activity.footerLayout != null) {activity.footerLayout.setVisibility(View.GONE);}
				
					activity.resetConnectButtons();
				}
			}
		} catch (Exception e) {
			activity.log("e", "handler_client error: " + e.toString());
		} finally		{
			if (activity.udpClient != null) {activity.udpClient.stopRequested = true;}
			// With an empty address and no extra text, the delay thread sends an empty message
			// after about 1000 ms.
			activity.ipCheckThread = new DelayThread();
			activity.ipCheckThread.configure(1000, "");
			activity.ipCheckThread.handler = activity.messageHandler;
			activity.ipCheckThread.start();		
		}
	}

}
