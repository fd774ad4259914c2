package sns.myControl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class BluetoothResponseHandler extends Handler {
	
	private BluetoothClient	connection;
	
	BluetoothResponseHandler(final BluetoothClient connection) {
		this.connection = connection;
	}
	
    @Override
    public final void handleMessage(Message m) {
		try {
			
	    	
			switch (m.what) {
				// connection state changed
				case 1:
					BluetoothClient.log("i", "new state: " + m.arg1);
	                break;

				// bytes read from the connection
				case 2:
					// Only the first arg1 bytes of the buffer (the reader's copy) are valid; they
					// are copied out at that length.
					int bytes = m.arg1;
					byte[] readBuf = (byte[]) m.obj;
					byte[] actualBuf = new byte[bytes];
					System.arraycopy(readBuf, 0, actualBuf, 0, bytes);
					if (connection.scriptImages != null) {connection.scriptImages.add(actualBuf);}
					connection.lastResponse = new String(readBuf, 0, bytes);
					break;
				
				// response to forward to the status handler
				case 3:
					// A failed or lost connection ends any wait for a reply: the empty response is
					// the client's disconnect mark.
					connection.lastResponse = "";
					// Repackaged under the same "response" key so the status handler sees the same
					// shape as UDP connect responses.
					String bluetooth_response = m.getData().getString("response"); 
					if (connection.statusHandler != null) {
						Message message = new Message();
						Bundle messageData = new Bundle();
						messageData.putString("response", bluetooth_response);
						message.setData(messageData);
						connection.statusHandler.sendMessage(message);
					}
					break;
					
				default:
					break;
			}
		} catch (Exception e) {
			BluetoothClient.log("e", "handler_bluetooth error: " + e.toString());
		}
    }

}
