/*
 * Manages one RFCOMM client connection on the default Bluetooth adapter and reports its progress
 * to a Handler. connect() tears down earlier threads, sets state 2 and starts a ConnectThread. If
 * that thread's socket connects, it calls connected(), which starts a ConnectedThread and sets
 * state 3; if it fails, it calls connectionFailed(). Every state change is posted to the handler
 * as message 1 with the new state in arg1, and a failure or lost link also posts message 3 with a
 * "response" text. The methods that swap threads are synchronized, so calls from the UI and from
 * the connect thread do not interleave.
 */
package sns.myControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

public final class BluetoothService {
	
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final static UUID sppUuid = UUID
			.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;
	private volatile int state = 0; // not connected; volatile: BluetoothClient polls it from its own thread
	Handler handler = null;

	public BluetoothService(Handler h) {
		handler = h;
	}

	/**
	 * The field is set before the message is posted, so a handler that calls getState() sees the
	 * value it was told about.
	 */
	private void setState(int state) {
		try {
			this.state = state;
			handler.obtainMessage(1, state, -1)
					.sendToTarget();
		} catch (Exception e) {
			log("e", "setState error: " + e.toString());
		}
	}

	static void log(String mode, String msg) {
		try {
			if (myControl.debugEnabled) {
				if (mode.equals("e")) {
					Log.e("myControl", "[Bluetooth]: " + msg);
				} else if (mode.equals("i")) {
					Log.i("myControl", "[Bluetooth]: " + msg);
				}
			}
		} catch (Exception e) {
			Log.e("myControl", "[Bluetooth]: " + e.toString());
		}
	}

	/**
	 * Called from ConnectThread on its own thread. It drops back to state 1 and sends the failure
	 * text in the "response" bundle key as message 3.
	 */
	void connectionFailed() {
		try {
			log("i", "connectionFailed");
			setState(1);
			Message msg = handler.obtainMessage(3);
			Bundle bundle = new Bundle();
			bundle.putString("response", "bluetooth connection failed");
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			log("e", "connectionFailed error: " + e.toString());
		}
	}

	/**
	 * Same reporting as connectionFailed, with a different response text.
	 */
	void connectionLost() {
		try {
			log("i", "connectionLost");
			setState(1);
			Message msg = handler.obtainMessage(3);
			Bundle bundle = new Bundle();
			bundle.putString("response", "bluetooth connection lost");
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			log("e", "connectionLost error: " + e.toString());
		}
	}

	public final int getState() {
		return state;
	}

	/**
	 * A pending ConnectThread is cancelled only while state is 2, but any running ConnectedThread
	 * is always cancelled. Only then is the new attempt started, so at most one of each thread is
	 * referenced at a time.
	 */
	public final synchronized void connect(BluetoothDevice device) {
		try {
			log("i", "connect");

			if (state == 2) {
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				}
			}

			if (connectedThread != null) {
				connectedThread.cancel();
				connectedThread = null;
			}
			setState(2);
			connectThread = new ConnectThread(this, device);
			connectThread.start();
		} catch (Exception e) {
			log("e", "connect error: " + e.toString());
		}
	}

	/**
	 * Runs on the ConnectThread after its socket connects. State becomes 3 only after the
	 * ConnectedThread has started, so write() never sees state 3 without a thread.
	 */
	public final synchronized void connected(BluetoothSocket socket) {
		try {
			log("i", "connected");
			connectedThread = new ConnectedThread(this, socket);
			connectedThread.start();

			setState(3);
			log("i", "<< connected >>");
		} catch (Exception e) {
			log("e", "connected error: " + e.toString());
		}
	}

	/**
	 * Bytes passed in any state other than 3 are silently dropped.
	 */
	public final synchronized void write(byte[] out) {
		try {
			if (state == 3) {
				connectedThread.write(out);
			}
		} catch (Exception e) {
			log("e", "write error: " + e.toString());
		}
	}

	/**
	 * Cancels both threads and leaves the service in state 1, the same state reported after a
	 * failure.
	 */
	public final synchronized void start() {
		try {
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
			if (connectedThread != null) {
				connectedThread.cancel();
				connectedThread = null;
			}
			setState(1);
		} catch (Exception e) {
			log("e", "start error: " + e.toString());
		}
	}

	/**
	 * Unlike start(), sets stopRequested on the connected thread before cancelling it, and ends in
	 * state 0.
	 */
	public final synchronized void stop() {
		try {
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
			if (connectedThread != null) {
				connectedThread.stopRequested = true;
				connectedThread.cancel();
				connectedThread = null;
			}
			setState(0);
		} catch (Exception e) {
			log("e", "stop error: " + e.toString());
		}
	}

}
