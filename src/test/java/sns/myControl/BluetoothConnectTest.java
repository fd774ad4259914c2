package sns.myControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: Robolectric's Bluetooth shadows play the paired PC; its RFCOMM socket carries the protocol. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {

	/**
	 * 17 characters, the length BTDevices reads from the end of a row.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private myControl control;
	private final StringBuilder received = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		adapter.setName("Phone");
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Desk PC");
		// The only paired device, so it is row 0 of the picker's paired list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		newSocket();
		control = AppDriver.launch();
	}

	@After
	public void tearDown() {
		// The client is static and outlives a test; it is told to stop and dropped so that the
		// next test starts without one.
		if (myControl.bluetoothClient != null) {
			myControl.bluetoothClient.stopRequested = true;
			myControl.bluetoothClient = null;
		}
	}

	@Test
	public void adapterOffAsksToEnableIt() {
		control.bluetoothButton.performClick();
		IntentForResult enable = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// 2 is the enable request; the picker is started with 3.
		assertEquals(2, enable.requestCode);
		shadowOf(control).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth connection is disabled", ShadowToast.getTextOfLatestToast());
		assertEquals("Connect via Bluetooth", control.bluetoothButton.getText().toString());
		assertTrue(control.bluetoothButton.isEnabled() && control.connectButton.isEnabled());

		control.bluetoothButton.performClick();
		shadowOf(control).receiveResult(shadowOf(control).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(BTDevices.class.getName(),
				shadowOf(control).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void pickedDeviceConnectsAndCarriesControlCommands() throws Exception {
		ControlView view = controlView();
		// Ends the script listing empty, leaving the client free for the touch command.
		reply("ACK!");
		// Touch down at 5,5 within the left button, with times and meta state 0.
		view.findViewById(R.id.layout_button_left).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("LMOUSE-D", readLine());
	}

	@Test
	public void deniedAsksPasswordAndRemembersIt() throws Exception {
		pickDevice();
		readLine();
		reply("DENIED!");
		AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Password Required", shadowOf(dialog).getTitle().toString());

		// Fixed child order of the dialog's layout: 1 the text box, 3 the save box, 2 the button
		// row with Submit first.
		ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		((EditText) layout.getChildAt(1)).setText("secret");
		((CheckBox) layout.getChildAt(3)).performClick();
		// Submit connects again, and each connect needs its own socket.
		newSocket();
		((Button) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).performClick();
		assertEquals("secret", AppDriver.prefs().getString("pwd_" + ADDRESS, ""));
		assertEquals("CONNECT[secret]<Phone>", readLine());
		reply("ACK!");
		AppDriver.waitForActivity(control);

		newSocket();
		// The buttons come back only after the delay that follows a connect response.
		AppDriver.waitUntil(() -> control.bluetoothButton.isEnabled());
		pickDevice();
		assertEquals("CONNECT[secret]<Phone>", readLine());
	}

	/** The PC sends the icon and the listing's end before the UI has taken the icon in. */
	@Test
	public void iconKeptWhenMoreBytesArriveBeforeTheUiTakesIt() throws Exception {
		ControlView view = controlView();
		byte[] icon = Files.readAllBytes(Paths.get("stubs/scripts/Notepad.png"));
		BluetoothClient client = awaitIcon(icon.length);
		feed(icon);
		feed("ACK!\n".getBytes());
		// Stops as soon as the client leaves {WAITING}, so the UI has not yet run the task for
		// "ACK!".
		while ("{WAITING}".equals(client.lastResponse)) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // the UI takes the icon's bytes only
		}
		long end = System.currentTimeMillis() + 8000; // the client takes the icon, then waits again
		while (!"{WAITING}".equals(client.lastResponse) && !client.lastResponse.contains("ACK!")) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		AppDriver.waitUntil(() -> view.scriptsLoaded);
		assertEquals(48, view.scriptIcons.get(0).getWidth()); // the PC's icon, not a stand-in
	}

	/** The link drops while an icon is half sent: the client ends. */
	@Test
	public void linkLostDuringIconEndsTheClient() throws Exception {
		controlView();
		// Announces 123 bytes and sends only 50, so the client is left waiting mid-icon.
		BluetoothClient client = awaitIcon(123);
		Thread pc = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write(new byte[50]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		pc.start();
		pc.join(); // its writer gone, the pipe fails the next read as a dropped link does
		AppDriver.waitUntil(() -> !client.isAlive());
	}

	/** Connects as picked and opens ControlView, which asks for the scripts. */
	private ControlView controlView() throws Exception {
		pickDevice();
		// The first line carries no password, only the adapter name.
		assertEquals("CONNECT<Phone>", readLine());
		reply("ACK!");
		Intent intent = AppDriver.waitForActivity(control);
		assertEquals("bluetooth", intent.getStringExtra("connectmode"));

		AppDriver.prefs().edit().putBoolean("help_control", true).commit();
		ControlView view = Robolectric.buildActivity(ControlView.class, intent).setup().get();
		// ControlView sends these two, in this order, when it starts.
		assertEquals("RESET_LOCKS", readLine());
		assertEquals("REQ_SCRIPTS", readLine());
		return view;
	}

	/** Starts a listing of one script, Notepad, and waits until the client waits for its icon. */
	private BluetoothClient awaitIcon(int size) throws Exception {
		BluetoothClient client = myControl.bluetoothClient;
		reply("SCRIPTS");
		// The number in angle brackets is the icon's length in bytes.
		reply("Notepad <" + size + ">");
		AppDriver.waitUntil(() -> "{WAITING}".equals(client.lastResponse) && client.scriptImages != null);
		return client;
	}

	/** Adapter on: the button opens BTDevices, which lists the paired PC; picking it is fed back to myControl. */
	private void pickDevice() {
		// With the adapter on, the button opens the picker instead of asking to enable it.
		shadowOf(adapter).setEnabled(true);
		control.bluetoothButton.performClick();
		IntentForResult started = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		shadowOf(control).getNextStartedActivity(); // the same start, in the plain list
		BTDevices devices = Robolectric.buildActivity(BTDevices.class, started.intent).setup().get();
		ListView paired = (ListView) devices.findViewById(R.id.list_paired);
		assertEquals("Desk PC\n" + ADDRESS, paired.getItemAtPosition(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		Intent picked = shadowOf(devices).getResultIntent();
		assertEquals(ADDRESS, picked.getStringExtra("bluetooth_address"));
		shadowOf(control).receiveResult(started.intent, Activity.RESULT_OK, picked);
	}

	/** The next connect gets a fresh socket (the shadow hands out one per reset). */
	private void newSocket() throws Exception {
		ShadowBluetoothDevice.reset();
		// Lines left from the old socket must not be read as the new one's.
		received.setLength(0);
		socket = device.createRfcommSocketToServiceRecord(BluetoothService.sppUuid);
	}

	private String readLine() {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		AppDriver.waitUntil(() -> {
			try {
				while (sink.available() > 0) {
					received.append((char) sink.read());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return received.indexOf("\n") >= 0;
		});
		String line = received.substring(0, received.indexOf("\n"));
		received.delete(0, line.length() + 1);
		return line;
	}

	/** Answers once the client waits for a reply. */
	private void reply(String line) throws Exception {
		// Feeding only once the client waits ties each reply to the command just read.
		AppDriver.waitUntil(() -> "{WAITING}".equals(myControl.bluetoothClient.lastResponse));
		feed((line + "\n").getBytes());
	}

	/** Sends bytes and waits, without running the UI, until the app's reader has taken and posted them. */
	private void feed(byte[] bytes) throws Exception {
		InputStream in = socket.getInputStream();
		shadowOf(socket).getInputStreamFeeder().write(bytes);
		long end = System.currentTimeMillis() + 8000;
		// Done when no byte is left unread and the reader is blocked again, within 8 s.
		while (in.available() > 0 || !readerWaits(in)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The reader waits in its next read: it has posted what it read before. */
	private static boolean readerWaits(InputStream in) {
		// A thread in a timed wait on the stream's own lock is its reader, blocked in read.
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			if (t.getThreadState() == Thread.State.TIMED_WAITING && t.getLockInfo() != null
					&& t.getLockInfo().getIdentityHashCode() == System.identityHashCode(in)) {
				return true;
			}
		}
		return false;
	}
}
