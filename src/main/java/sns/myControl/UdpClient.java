package sns.myControl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public final class UdpClient extends Thread {
	
	/**If set to true a kill signal is received*/
	public volatile boolean stopRequested = false;
	
	/**Contains a queue of data packets to send to the server*/
	private Vector<String> queue = null;
	
	/**Activities handler*/
	private Handler handler = null;

	/**Contains true if a connect command has been sent*/
	private boolean connectSent = false;
	
	/**Contains true if the connection to the server is lost (usually a timeout).
	 * If this is true the thread will stop and not submit any more requests*/
	private boolean connectionLost = false;
	
	/**
	 * Returns a string containing responses from the myControl server
	 * @param listener The socket listening for responses
	 * @return The response from the myControl server
	 */
	private static String readResponse(final DatagramSocket listener) {
		
		// An empty string signals a timeout or read error to callers.
		String response = "";

		try {    	
			
			byte[] message = new byte[1024];
			
			DatagramPacket packet = new DatagramPacket(message, message.length);
			listener.receive(packet);
			
			// Only the received length, so short replies carry no trailing zero chars.
			response = new String(packet.getData(), 0, packet.getLength());
			
		    
		} catch (Exception e) {
			logMessage("e", "readResponse error: " + e.toString());
		}
	
	    
		return response;
	}
	
	/**Changes the state of the UdpClient. This will stop any future
	 * requests and cause the thread to stop*/
	private void connectionLost() {
		try {
			logMessage("e", "<< connection lost >>");
			this.stopRequested = true;
			this.connectionLost = true;
			
			if (this.handler != null) {
				Message message = new Message();
				Bundle messageData = new Bundle();
				messageData.putString("response", "[CONNECTION_LOST]");
				message.setData(messageData);
				this.handler.sendMessage(message);
			}
			
		} catch (Exception e) {
			logMessage("e", "connectionLost error: " + e.toString());
		}
	}

	private static void logMessage(String type, String message) {
		
		try {
			if (myControl.debugEnabled) {
				if (type.equals("e")) {Log.e("myControl", "[UDPClient]: " + message);}
				else if (type.equals("i")) {Log.i("myControl", "[UDPClient]: " + message);}
			}
		} catch (Exception e) {
			Log.e("myControl", "[UDPClient]: " + e.toString());
		}
		
	}

	private void scriptLoadFailed(String cmd) {
		try {
			//retry up to 3 times 
			if (ControlView.scriptLoadAttempts < 3) {
				// The counter is static on ControlView and shared with the REQ_SCRIPTS retry
				// below, so both retry paths draw on one budget.
				ControlView.scriptLoadAttempts++;

				logMessage("i", "<< script load failed - retrying (attempts = " + ControlView.scriptLoadAttempts + ") cmd: " + cmd + " >>");
				//queue the script refresh and and keep going
				this.queueCommand(cmd);
			} else {
				logMessage("e", "<< script load failed (max attempts retried) >>");
			}
		} catch (Exception e) {
			logMessage("e", "scriptLoadFailed error: " + e.toString());
		}
	}

	/**
	 * Returns the raw bytes of a response from the myControl server
	 * @param listener The socket listening for responses
	 * @return The response bytes from the myControl server
	 */
	private static byte[] readBytes(DatagramSocket listener) {
		
		byte[] responseBytes = new byte[0];

		try {    	
			
			byte[] message = new byte[1024];
			
			DatagramPacket packet = new DatagramPacket(message, message.length);
			listener.receive(packet);
			// Always the full 1024-byte buffer, so the assembled image may carry padding after the
			// last chunk.
			responseBytes = packet.getData();

		} catch (Exception e) {
			logMessage("e", "readBytes error: " + e.toString());
		}
		
		return responseBytes;
	}
	
	private static Bitmap downloadBitmap(String imageUrl) {
		Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 8192);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            logMessage("e", "Error getting bitmap" + e.toString());
        }
        return bitmap;
	}
	
	/**
	 * Sends a packet of data to the myControl server
	 * @param message Contains the command to send to the myControl server
	 */
	private void sendCommand(String message) {

		String response = "";
		boolean expectResponse;
		DatagramSocket listener = null;
		
		try {
			if (message != null) {
				
				// Recorded before sending so run() skips the DISCONNECT for a client that only
				// sent a connect.
				if (message.equals("CONNECT") || message.indexOf("CONNECT[") >= 0) {this.connectSent = true;}	
				
				//establish the socket
				listener = new DatagramSocket();
				// Every blocking receive gives up after 3 seconds, which callers treat as a lost
				// connection or failed load.
				listener.setSoTimeout(3000);

				//establish the buffer data (must be initialized before adding to listener)
				InetAddress destination = InetAddress.getByName(myControl.serverIp);
				byte[] data = message.getBytes();
				DatagramPacket packet = new DatagramPacket(data, data.length, destination, myControl.serverPort);
				
				//send the message
				listener.send(packet);
				
				//start listening for responses
				expectResponse = !(message.indexOf("CONNECT") < 0 && message.indexOf("SCRIPT") < 0 && message.indexOf("SCREEN") < 0 ||
						message.indexOf("DISCONNECT") >= 0);
				
				if (expectResponse) {
					response = UdpClient.readResponse(listener);
					if (response.length() == 0) {
						//timeout occurred
						//if it was a script request it is retried instead of dropping the connection
						if (message.indexOf("SCRIPT")>= 0) {
							scriptLoadFailed(message);
						} else {
							connectionLost();
						}
					} else {
						while (response.indexOf("ACK!") == -1 && response.indexOf("DENIED!") == -1) {	
							if (response.indexOf("SCREEN[") >= 0) {
								// Skips the 7 characters of "SCREEN[" to read the HTTP port up to
								// the closing bracket.
								String temp = response.substring(response.indexOf("SCREEN[") + 7);
								String port = temp.substring(0, temp.indexOf("]"));
								// The timestamp makes each image URL unique.
								String imageUrl = "http://" + myControl.serverIp + ":" + port + "/image" + System.currentTimeMillis() + ".png";
								Bitmap receivedBitmap = downloadBitmap(imageUrl);
								//add this new image to the script cache
								if (!ControlView.scriptCache.contains(receivedBitmap)) {
									ControlView.scriptCache.add(receivedBitmap);
								}
								if (this.handler != null) {
									int receivedIndex = ControlView.scriptCache.indexOf(receivedBitmap);
									Message outMessage = new Message();
									Bundle messageData = new Bundle();
									messageData.putString("response", "");
									messageData.putString("action", "screen_shot");
									messageData.putInt("index", receivedIndex);
									outMessage.setData(messageData);
									this.handler.sendMessage(outMessage);
								}
							} else if (response.indexOf("SCRIPTS") >= 0) {
								//script listing followed by a final ACK
								while (response.indexOf("ACK!") == -1) {
									//awaiting a script filepath
									response = UdpClient.readResponse(listener);
									if (response.length() == 0) {
										//timeout occurred - stop the refresh
										this.scriptLoadFailed(message);
										return;
									} else if (response.indexOf("ACK!") == -1) {
										//got file listing - download the script content
										String script = "";
										long scriptSize = 0;
										if (response.indexOf(" <") >= 0) {
											//image size included - used to capture all the bytes
											String sizeString = response.substring(response.lastIndexOf(" <") + 2);
											// Reads the byte count between " <" and ">", e.g.
											// "name <2500>" gives 2500 bytes, script "name".
											scriptSize = Long.parseLong(sizeString.substring(0, sizeString.indexOf(">")));
											//remove the size from the script name
											script = response.substring(0, response.lastIndexOf(" <"));
										} else {
											//no image size - a single packet is read
											script = response;
										}
										
										//byte array to hold the image content
										byte[] responseBytes = new byte[0];
										
										while (true) {
											//download the image from the server
											byte[] newBytes = UdpClient.readBytes(listener);
											
											if (newBytes.length == 0) {
												//timeout occurred - stop the refresh
												this.scriptLoadFailed(message);
												return;
											} else {
												//append the new bytes to the end of the responseBytes
												if (responseBytes.length > 0) {
													byte[] newBytesAll = new byte[responseBytes.length + newBytes.length];
													System.arraycopy(responseBytes, 0, newBytesAll, 0, responseBytes.length);
													System.arraycopy(newBytes, 0, newBytesAll, responseBytes.length, newBytes.length);
													responseBytes = newBytesAll;
												} else {
													responseBytes = newBytes;
												}
												
												// Each packet is counted as 1024 bytes; 2500 needs
												// three reads (2500, 1476, 452, then -572). With no
												// size given, one packet ends it at once.
												scriptSize -= 1024;
												
												if (scriptSize <= 0) {
													//all bytes downloaded
													Bitmap receivedBitmap = BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length);
													//add this new image to the script cache
													if (!ControlView.scriptCache.contains(receivedBitmap)) {
														ControlView.scriptCache.add(receivedBitmap);
													}
													ControlView.scriptsReceived++;													
													
													if (this.handler != null) {
														int receivedIndex = ControlView.scriptCache.indexOf(receivedBitmap);
														//notify parent of a new script
														Message outMessage2 = new Message();
														Bundle messageData2 = new Bundle();
														messageData2.putString("response", "");
														messageData2.putString("action", "script_info");
														messageData2.putString("script", script);
														messageData2.putInt("index", receivedIndex);
														outMessage2.setData(messageData2);
														this.handler.sendMessage(outMessage2);
													}
													break;
												}
											}
										}
									}
								}
							}
							
							//read the next response from the server
							if (response.indexOf("ACK!") == -1 && response.indexOf("DENIED!") == -1) {
								response = UdpClient.readResponse(listener);
								if (response.length() == 0) {
									//timeout occurred
									this.connectionLost();
									return;
								}
							}
							
							if (response == null) {
								break;
							}
						}
						
						//check if the response included script bytes
						if (message.indexOf("REQ_SCRIPTS") >= 0 || message.indexOf("ADD_SCRIPT") >= 0 ||
							message.indexOf("REMOVE_SCRIPT") >= 0) {
							
							//handle the the scripts updated event to broadcast change
							if (this.handler != null) {
								Message outMessage2 = new Message();
								Bundle messageData2 = new Bundle();
								messageData2.putString("response", "");
								
								boolean stopLogic = false;

								//check if refresh should be retried or aborted
								if (message.indexOf("REQ_SCRIPTS") >= 0) {
									// Retries an empty listing up to 3 attempts, or 5 while a
									// refresh is running; the counter is incremented below.
									if (ControlView.scriptsReceived == 0 && (ControlView.scriptLoadAttempts < 3 || (ControlView.scriptLoadAttempts < 5 && ControlView.scriptsRefreshing))) {
										stopLogic = true;
									}
									//do not trigger end of script logic if we are retrying
									if (stopLogic) {
										ControlView.scriptLoadAttempts++;
										logMessage("i", "<< no scripts loaded - retrying (attempts = " + ControlView.scriptLoadAttempts + " REFRESH = " + ControlView.scriptsRefreshing + ") >>");
										
										//queue the script refresh and and keep going
										queueCommand("REQ_SCRIPTS");
									} else {
										//all scripts have been sent - end the process
										messageData2.putString("action", "script_end");
									}
								} else {
									messageData2.putString("action", "scripts_updated");
								}
								
								if (!stopLogic) {
									messageData2.putString("script", "");
									outMessage2.setData(messageData2);
									this.handler.sendMessage(outMessage2);
								}
							}
						}
						
						//if it was a screenshot request send back instruction
						//to load the file
						if (response.indexOf("ACK") >= 0 && message.indexOf("SCREEN_SHOT_TAKE") >= 0) {
							logMessage("i", "ACK (auto-responding)");
							//allow small delay for file to be ready on server
							Thread.sleep(500);
							// Recursive send on the same thread; the listener of this call is
							// still open until the finally block.
							sendCommand("SCREEN_SHOT_LOAD");
						} else if (response.indexOf("DENIED!") >= 0) {
							logMessage("i", "DENIED");
						} else {				
							logMessage("i", "ACK");
						}
					}
				} else {
					response = "";
				}
			} else {logMessage("i", "ignoring null cmd");}
		    
		} catch (Exception e) {
			logMessage("e", "sendMessage error: " + e.toString());
			response = e.toString();
		} finally {
			//the response to a connect command is passed back to the parent
			if (listener != null) {listener.close();}
			// Connect replies, including an exception text or empty timeout, are always forwarded
			// so the UI leaves its connecting state.
			if (message != null && (message.equals("CONNECT") || message.indexOf("CONNECT[") >= 0)) {
				if (handler != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString("response", response);
					m.setData(b);
					this.handler.sendMessage(m);
				}
			}
		}
		
		
	}
	
	public final void setHandler(Handler messageHandler) {
		// Replaces any existing queue, so commands queued before this call are dropped;
		// queueCommand before it logs an error from the null queue.
		queue = new Vector<String>();
		this.handler = messageHandler;
	}
	
	public final void queueCommand(String message) {
		try {	
			queue.add(message);
		} catch (Exception e) {
			logMessage("e", "queueMessage error: " + e.toString());		
		}
	}
	
	@Override
	public final void run() {

		try {
			
			//run forever until a stop is set
			while (stopRequested == false) {
				
				//send any queued up messages in the thread
				if (queue.size() > 0) {
					// The head is removed only after sending, so a command queued while sending
					// waits behind it.
					sendCommand(queue.get(0));
					queue.remove(0);
				} else {
					Thread.sleep(10);
				}
			}
			
			//stop requested - send a disconnect to the server unless the connection
			//has been lost or a connect has been sent
			if (stopRequested == true && this.connectionLost == false) {
				// DISCONNECT is skipped when a connect was sent or the connection was lost.
				if (connectSent == false) {
					sendCommand("DISCONNECT");
				}
			}
			
			logMessage("i", "UDPClient terminated");
		} catch (Exception e) {
			logMessage("e", "UDPClient error: " + e.toString());
		}				
	}

}
