/*
 * Thread that opens an RFCOMM socket to one device using the service's UUID, then hands the socket
 * to BluetoothService.connected(). On any failure it closes the socket and reports
 * connectionFailed(). cancel() closes the socket from another thread.
 */
package sns.myControl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

final class ConnectThread extends Thread {
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private BluetoothService service;

	public ConnectThread(BluetoothService service, BluetoothDevice device) {
		super();
		this.service = service;
		try {
			BluetoothService.log("i", "<ConnectThread> connecting socket");
			this.device = device;
			// If creating the socket throws, socket stays null; run() then fails at connect() and
			// takes the failure path.
			socket = this.device
					.createRfcommSocketToServiceRecord(BluetoothService.sppUuid);
		} catch (Exception e) {
			BluetoothService.log("e", "ConnectThread error: " + e.toString());
		}
	}

	public final void cancel() {
		try {
			BluetoothService.log("i", "<ConnectThread> cancel closing socket");
			// Closing the socket makes a blocked connect() in run() throw, which ends the thread.
			socket.close();
		} catch (Exception ex) {
			BluetoothService.log("e", "<ConnectThread> cancel error: "
					+ ex.toString());
		}
	}

	public final void run() {
		try {
			// Device discovery is stopped first because an ongoing scan slows a connection
			// attempt.
			service.adapter.cancelDiscovery();

			socket.connect();

			service.connected(socket);
		} catch (Exception ex) {
			BluetoothService.log("e", "<ConnectThread> run error: "
					+ ex.toString());
			if (socket != null) {
				BluetoothService.log("i",
						"<ConnectThread> run (error) closing socket");
				try {
					socket.close();
				} catch (Exception ignored) {
				}
			}
			// Clears the service's reference to this finished thread before reporting the failure.
			service.connectThread = null;
			service.connectionFailed();
		}
	}
}
