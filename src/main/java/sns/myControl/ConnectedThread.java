/*
 * Owns one connected BluetoothSocket: it takes the socket's input and output streams once, at
 * construction. On its own thread it passes every read to the parent BluetoothService's handler as
 * message code 2. Writes run on the caller's thread. cancel closes the socket, which ends a
 * blocked read with an error. That error is reported as a lost connection only when stopRequested
 * is false and the text is not "Operation Canceled".
 */
package sns.myControl;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

// connected thread handler
final class ConnectedThread extends Thread {
    // parent
    private BluetoothService service = null;

    // device
    private BluetoothSocket socket = null;

    // i/o streams
    private InputStream input = null;
    private OutputStream output = null;

    // control
    public volatile boolean stopRequested = false;

    /*-------------------------------------------------------------*/

    // constructor
    public ConnectedThread(BluetoothService serviceIn, BluetoothSocket socketIn) {
        service = serviceIn;

        try {
            socket = socketIn;
    
            // get i/o streams
            input = socket.getInputStream();
            // If either stream cannot be obtained, the error is logged and the stream stays null;
            // later reads and writes then fail and are handled in their own catch blocks.
            output = socket.getOutputStream();
        } catch (Exception error) {
            BluetoothService.log("e", "<CONNECTEDThread> error: " + error.toString());
        }
    }

    /*-------------------------------------------------------------*/

    public final void cancel() {
        try {
            BluetoothService.log("i", "<CONNECTEDThread> cancel closing socket");
            socket.close();
        } catch (Exception error) {
            BluetoothService.log("e", "<CONNECTEDThread> cancel error: " + error.toString());
        }
    }

    // write stream
    public final void write(byte[] buffer) {
        try {
            // A failed write is only logged; the caller is not told, and no lost connection is
            // reported from here.
            output.write(buffer);
        } catch (Exception error) {
            BluetoothService.log("e", "<CONNECTEDThread> write error: " + error.toString());
        }
    }

    // thread loop
    @Override
    public final void run() {
        try {
            // buffer and bytes
            byte[] readBuffer = new byte[1024];
            int readBytes;

            // buffer the stream
            while (!stopRequested) {
                // read stream
                readBytes = input.read(readBuffer);

                // backfeed to UI via handler, as a copy: the next read reuses the buffer
                service.handler.obtainMessage(2, readBytes, -1, readBuffer.clone()).sendToTarget();
            }
        } catch (Exception error) {
            // connection terminated by remote end
            if (!stopRequested && error.toString().indexOf("Operation Canceled") == -1) {
                BluetoothService.log("e", "<CONNECTEDThread> run error: " + error.toString());
                // Tells the parent service that the link dropped, so it can carry out its own loss
                // handling.
                service.connectionLost();
            }
        }
    }
}
