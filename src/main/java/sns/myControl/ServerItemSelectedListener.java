package sns.myControl;

import android.text.Selection;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class ServerItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
	/**Contains the parent myControl activity*/
	private myControl	activity;
	
	/**Contains the list of server strings (each string contains the host and optionally the port separated by a colon)*/
	private final ArrayList<String> servers;

	/**
	 * Sets the activity to the value provided. This will usually be the myControl activity instance
	 * @param control Contains the parent myControl activity
	 * @param serverItems Contains the list of server strings
	 */
	ServerItemSelectedListener(final myControl control, final ArrayList<String> serverItems) {
		this.activity = control;
		this.servers = serverItems;
	}

	/**
	 * Updates the host and port edittext boxes based on the item selected from the list of recent servers
	 * 
	 * @param parent Not used
	 * @param view Not used
	 * @param position Position of the selected item in the list of recent servers
	 * @param id Not used
	 */
	@Override
	public final void onItemSelected(final AdapterView<?> parent, 
			final View view, final int position, final long id) {
		
		try {	
			String host = "";
			String port = "";
			
			// An out-of-range position leaves both boxes untouched rather than clearing them.
			if (position >= 0 && position < servers.size()) {
				
				host = servers.get(position);
				

				// Splits at the first colon, so "host:8080" gives host "host" and port "8080";
				// with no colon the port box is cleared.
				if (host.indexOf(":") >= 0) {
					port = host.substring(host.indexOf(":") + 1);
					host = host.substring(0, host.indexOf(":"));					
				}
				
				activity.ipText.setText(host);
				activity.portText.setText(port);
				
				// Moves the cursor to the end of the host text so typing continues after it.
				Selection.setSelection(activity.ipText.getText(), activity.ipText.getText().length());
			}
		} catch (Exception e) {
			activity.log("e", "onItemSelected error: " + e.toString());
		}
	}

	/**
	 * Not used
	 */	
	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {}
	
}
