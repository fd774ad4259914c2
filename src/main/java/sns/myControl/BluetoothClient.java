/*
 * Runs the Bluetooth side of a remote-control session on its own thread: run opens a
 * BluetoothService to the device at the configured address, then sends queued text commands one at
 * a time while the service reports it is connected. sendCommand writes each command and, for
 * commands that expect a reply, polls lastResponse until it changes from the {WAITING} marker. The
 * handler given to the service holds a reference to this client. A script-list reply is read as a
 * stream of script names, each followed by image bytes collected through scriptImages. Outcomes
 * reach the UI as Bundles sent to statusHandler (connection results) and contentHandler (script
 * entries). initialize must be called before the thread starts, because run reads the queue it
 * creates.
 */
package sns.myControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Vector;

// bluetooth client
public final class BluetoothClient extends Thread {
    // bluetooth
    public volatile boolean stopRequested = false;
    /**
     * Commands added by queueMessage and sent by run in first-in, first-out order; it stays null
     * until initialize, so queueing earlier throws inside queueMessage and is only logged.
     */
    private Vector<String> messageQueue = null;
    /**
     * Receives Bundles whose "response" key holds either a connect outcome or the
     * [CONNECTION_LOST] marker.
     */
    Handler statusHandler = null;
    /**
     * Receives Bundles whose "action" key is script_info, script_end or scripts_updated.
     */
    private Handler contentHandler = null;
    /**
     * Hardware address of the remote device, handed to getRemoteDevice in run.
     */
    private String address = "";
    /**
     * Set when a connect command is written and cleared when it is acknowledged; while it is set
     * at shutdown, no DISCONNECT is sent.
     */
    private boolean connectSent = false;
    /**
     * Set only by connectionLost; at shutdown it also stops the final DISCONNECT.
     */
    private boolean connectionLost = false;

    // adapater
    private BluetoothAdapter adapter = null;

    // remote device
    private static String deviceName = "";

    // blutooth service
    private BluetoothService service = null;

    // last response from remote server
    volatile String lastResponse = "";

    // script data and (remote) images
    Vector<byte[]> scriptImages = null;

    // receive data from remote server
    private Handler serviceHandler = new BluetoothResponseHandler(this);

    /*-------------------------------------------------------------*/

    // handle lost connection from UI
    private void connectionLost() {
        try {
            log("e", "<< connection lost >>");

            // trigger interrupt
            stopRequested = true;
            // Setting both flags ends the run loop and skips the closing DISCONNECT, because there
            // is no link left to send it over.
            connectionLost = true;

            // backfeed to UI
            if (statusHandler != null) {
                // The UI learns of the loss only through the [CONNECTION_LOST] string on the
                // status handler; without a status handler the loss is only logged.
                Message msgOut = new Message();
                Bundle msgData = new Bundle();
                msgData.putString("response", "[CONNECTION_LOST]");
                msgOut.setData(msgData);
                statusHandler.sendMessage(msgOut);
            }

        } catch (Exception error) {
            log("e", "connectionLost error: " + error.toString());
        }
    }

    /*-------------------------------------------------------------*/

    // send to server
    private void sendCommand(String cmd) {
        try {
            if (cmd != null) {
                // track connect message
                if ((cmd.equals("CONNECT")) || (cmd.indexOf("CONNECT[") >= 0) || (cmd.indexOf("CONNECT<") >= 0)) {
                    // Matches plain CONNECT and the bracketed and angle-bracket forms, the latter
                    // made by run appending the local adapter name.
                    connectSent = true;
                }

                // Every command goes out as one newline-terminated line, encoded in the platform
                // default charset.
                service.write((cmd + "\n").getBytes());

                // commands that wait for a response
                boolean expectResponse = false;
                // CONNECT, SCRIPT or SCREEN anywhere in the command means it waits for a reply.
                // DISCONNECT also contains CONNECT, so it is cleared on the next line. Example:
                // REQ_SCRIPTS waits; DISCONNECT does not.
                if ((cmd.indexOf("CONNECT") >= 0) || (cmd.indexOf("SCRIPT") >= 0) || (cmd.indexOf("SCREEN") >= 0)) {
                    expectResponse = true;
                }
                if (cmd.indexOf("DISCONNECT") != -1) expectResponse = false;

                if (expectResponse) {
                    // wait for ack
                    lastResponse = "{WAITING}";
                    while (lastResponse.equals("{WAITING}")) {
                        Thread.sleep(10);
                    }

                    // check for disconnect
                    if (lastResponse.length() == 0) {
                        connectionLost();
                        return;
                    }

                    // get original response when no ack
                    while ((lastResponse.indexOf("ACK!") == -1) && (lastResponse.indexOf("DENIED!") == -1)) {
                        log("i", "response: " + lastResponse);

                        // process script list stream
                        if (lastResponse.indexOf("SCRIPTS") >= 0) {
                            // Each pass reads one entry: a name line, which may end in " <size>",
                            // and then that many image bytes. A line containing ACK! ends the
                            // list.
                            while (lastResponse.indexOf("ACK!") == -1) {
                                // wait for script name
                                log("i", "reading script dir");
                                lastResponse = "{WAITING}";
                                while (lastResponse.equals("{WAITING}")) {
                                    Thread.sleep(10);
                                }

                                // check for disconnect
                                if (lastResponse.length() == 0) {
                                    connectionLost();
                                    return;
                                }

                                // parse response
                                if (lastResponse.indexOf("ACK!") == -1) {
                                    // store active script
                                    String script = lastResponse;
                                    log("i", "script: " + script);
                                    long imgSize = 0;

                                    // parse image size
                                    if (script.indexOf(" <") >= 0) {
                                        // Example: "Media Player <2048>" gives sizeString "2048>",
                                        // imgSize 2048 and script "Media Player". The last " <" is
                                        // used, so earlier ones stay in the name.
                                        String sizeString = script.substring(script.lastIndexOf(" <") + 2);
                                        imgSize = Long.parseLong(sizeString.substring(0, sizeString.indexOf(">")));
                                        script = script.substring(0, script.lastIndexOf(" <"));
                                    }

                                    // wait for script png
                                    log("i", "reading script png");
                                    byte[] imgBuffer = new byte[0];
                                    boolean imgReady = false;
                                    while (!imgReady) {
                                        lastResponse = "{WAITING}";
                                        // The chunk list is replaced before each wait, so only
                                        // chunks added to the new list after this point are
                                        // counted.
                                        scriptImages = new Vector<byte[]>();

                                        // wait for incoming bluetooth data
                                        while (lastResponse.equals("{WAITING}")) {
                                            Thread.sleep(10);
                                        }   // complete

                                        // check for disconnect
                                        if (lastResponse.length() == 0) {
                                            connectionLost();
                                            return;
                                        }

                                        // consume and build data stream
                                        while (scriptImages.size() > 0) {
                                            if (imgBuffer.length > 0) {
                                                byte[] combined = new byte[imgBuffer.length + scriptImages.get(0).length];
                                                System.arraycopy(imgBuffer, 0, combined, 0, imgBuffer.length);
                                                System.arraycopy(scriptImages.get(0), 0, combined, imgBuffer.length, scriptImages.get(0).length);
                                                imgBuffer = combined;
                                            } else {
                                                imgBuffer = scriptImages.get(0);
                                            }
                                            imgSize -= scriptImages.get(0).length;
                                            scriptImages.remove(0);
                                        }

                                        // complete?
                                        if (imgSize <= 0) {
                                            // exit buffer loop
                                            imgReady = true;

                                            // create the bitmap from the decoded data and add to cache
                                            log("i", "img size = " + imgBuffer.length);
                                            // decodeByteArray returns null for data it cannot
                                            // decode; that is logged, and the entry is still
                                            // reported to the UI.
                                            Bitmap image = BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length);
                                            if (image == null) {
                                                log("e", "failed to decode bitmap");
                                            }

                                            // add to cache
                                            if (!ControlView.scriptCache.contains(image)) ControlView.scriptCache.add(image);

                                            // backfeed to UI
                                            if (contentHandler != null) {
                                                int id = ControlView.scriptCache.indexOf(image);
                                                Message msgOut = new Message();
                                                Bundle msgData = new Bundle();
                                                msgData.putString("response", "");
                                                msgData.putString("action", "script_info");
                                                msgData.putString("script", script);
                                                msgData.putInt("index", id);
                                                msgOut.setData(msgData);
                                                contentHandler.sendMessage(msgOut);
                                            } else {
                                                log("e", "content handler is NULL");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // wait for last ack
                        if ((lastResponse.indexOf("ACK!") == -1) && (lastResponse.indexOf("DENIED!") == -1)) {
                            lastResponse = "{WAITING}";
                            while (lastResponse.equals("{WAITING}")) {
                                Thread.sleep(10);
                            }
                            if (lastResponse.length() == 0) {
                                connectionLost();
                                return;
                            }
                        }

                        // error
                        if (lastResponse == null) break;
                    }

                    // final backfeed
                    if ((cmd.indexOf("REQ_SCRIPTS") >= 0) || (cmd.indexOf("ADD_SCRIPT") >= 0) || (cmd.indexOf("REMOVE_SCRIPT") >= 0)) {
                        if (contentHandler != null) {
                            Message msgOut = new Message();
                            Bundle msgData = new Bundle();
                            msgData.putString("response", "");
                            if (cmd.indexOf("REQ_SCRIPTS") >= 0) {
                                msgData.putString("action", "script_end");
                            } else {
                                msgData.putString("action", "scripts_updated");
                            }
                            msgData.putString("script", "");
                            msgOut.setData(msgData);
                            contentHandler.sendMessage(msgOut);
                        }
                    }

                    // Once SCREEN_SHOT_TAKE is acknowledged, it waits half a second and sends
                    // SCREEN_SHOT_LOAD from this same call. That command contains SCREEN, so it
                    // waits for its own reply before this call returns.
                    if (((lastResponse.indexOf("ACK") >= 0)) && (cmd.indexOf("SCREEN_SHOT_TAKE") >= 0)) {
                        // autofire screen grab
                        log("i", "ACK (auto-responding)");
                        Thread.sleep(500);
                        sendCommand("SCREEN_SHOT_LOAD");
                    } else if (lastResponse.indexOf("DENIED!") >= 0) {
                        // A denial stops the client; connectSent stays set, so a denied connect
                        // ends without a DISCONNECT.
                        log("i", "DENIED");
                        stopRequested = true;
                    } else {
                        log("i", "ACK");
                        // A plain acknowledgement clears connectSent, so a later stop does send
                        // DISCONNECT.
                        connectSent = false;
                    }
                }
            } else {
                log("i", "ignoring null cmd");
            }
        } catch (Exception error) {
            log("e", "sendMessage error: " + error.toString());
            // The error text becomes the response, so for a connect command the finally block
            // passes it to the UI.
            lastResponse = error.toString();
        } finally {
            // guarantee a response
            if ((cmd != null)) {
                // Each connect command reports lastResponse to the status handler, whether that is
                // ACK!, DENIED!, error text or, after connectionLost, an empty string.
                if ((cmd.equals("CONNECT")) || (cmd.indexOf("CONNECT[") >= 0) || (cmd.indexOf("CONNECT<") >= 0)) {
                    if (statusHandler != null) {
                        Message msgOut = new Message();
                        Bundle msgData = new Bundle();
                        msgData.putString("response", lastResponse);
                        msgOut.setData(msgData);
                        statusHandler.sendMessage(msgOut);
                    }
                }
            }
        }
    }

    /*-------------------------------------------------------------*/

    // logger
    static void log(String mode, String msg) {
        try {
            // Logging happens only while myControl.debugEnabled is true.
            if (myControl.debugEnabled) {
                // Modes other than "e" and "i" are dropped without output.
                if (mode.equals("e")) {
                    Log.e("myControl", "[BTClient]: " + msg);
                } else if (mode.equals("i")) {
                    Log.i("myControl", "[BTClient]: " + msg);
                }
            }
        } catch (Exception error) {
            Log.e("myControl", "[BTClient]: " + error.toString());
        }
    }

    /*-------------------------------------------------------------*/

    // add content handler
    public final void setContentHandler(Handler handler) {
        contentHandler = handler;
    }

    // initialize
    public final void initialize(Handler handler, String addressIn) {
        // Must run before start(); run reads messageQueue on its first loop.
        messageQueue = new Vector<String>();
        statusHandler = handler;
        address = addressIn;
    }

    // queue command
    public final void queueMessage(String message) {
        try {
            // Vector methods are synchronized, so the UI thread can queue while run reads and
            // removes entries.
            messageQueue.add(message);
        } catch (Exception error) {
            log("e", "queueMessage error: " + error.toString());
        }
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void run() {
        try {
            // get local bluetooth adapter
            adapter = BluetoothAdapter.getDefaultAdapter();

            // bluetooth supported?
            if (adapter != null) {
                // turn on?
                if (adapter.isEnabled()) {

                    // create blutooth service
                    if (service == null) service = new BluetoothService(serviceHandler);

                    // create device from address
                    deviceName = adapter.getName();
                    // getRemoteDevice throws for a malformed address; the catch at the end of run
                    // logs it, and the thread then ends.
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    service.connect(device);
                } else {
                    // adapter off: reported as a failed connect
                    service = new BluetoothService(serviceHandler);
                    // With the adapter switched off, a new service is created only so that it can
                    // report a failed connect.
                    service.connectionFailed();
                }

                // active service? (state 0: idle)
                if (service != null) {
                    if (service.getState() == 0) {
                        log("i", "starting bluetooth comms ...");
                        service.start();
                    }
                }

                // A queued command stays waiting until the service reports state 3; when the queue
                // is empty the loop sleeps 10 ms per pass.
                while (!stopRequested) {
                    // anything pending in the queue?
                    if (messageQueue.size() > 0) {
                        // connected? (state 3)
                        if (service.getState() == 3) {
                            String cmd = messageQueue.get(0);

                            // hack: add device name to connect
                            if (deviceName.length() > 0) {
                                // Example: with a local adapter named Phone, CONNECT becomes
                                // CONNECT<Phone>. A command already in the CONNECT< form does not
                                // match, so it is not tagged twice.
                                if ((cmd.equals("CONNECT")) || (cmd.indexOf("CONNECT[") >= 0)) cmd += "<" + deviceName + ">";
                            }

                            // send it
                            sendCommand(cmd);
                            // The head is removed only after sendCommand returns, which includes
                            // any wait for its reply.
                            messageQueue.remove(0);
                        }
                    } else {
                        // wait
                        Thread.sleep(10);
                    }
                }

                // disconnect
                if (stopRequested) {
                    // silent exit
                    if (!(connectionLost || connectSent)) {
                        // DISCONNECT is sent only on a stop that comes neither from a lost link
                        // nor during a connect that was never acknowledged.
                        sendCommand("DISCONNECT");
                    }

                    // issue disconnect
                    log("i", "terminating bluetooth comms ...");
                    // Stopping the service ends the Bluetooth link after any farewell has been
                    // written.
                    if (service != null) service.stop();
                }
            } else {
                log("e", "failed to get bluetooth adapter");
            }
            log("i", "BTClient terminated");
        } catch (Exception error) {
            log("e", "BTClient error: " + error.toString());
        }
    }

}
