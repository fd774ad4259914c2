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
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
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
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		newSocket();
		control = AppDriver.launch();
	}

	@After
	public void tearDown() {
		if (myControl.bluetoothClient != null) {
			myControl.bluetoothClient.running = true;
			myControl.bluetoothClient = null;
		}
	}

	@Test
	public void adapterOffAsksToEnableIt() {
		control.bluetoothButton.performClick();
		IntentForResult enable = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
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
		pickDevice();
		assertEquals("CONNECT<Phone>", readLine());
		reply("ACK!");
		Intent intent = AppDriver.waitForActivity(control);
		assertEquals("bluetooth", intent.getStringExtra("connectmode"));

		AppDriver.prefs().edit().putBoolean("help_control", true).commit();
		ControlView view = Robolectric.buildActivity(ControlView.class, intent).setup().get();
		assertEquals("RESET_LOCKS", readLine());
		assertEquals("REQ_SCRIPTS", readLine());
		reply("ACK!");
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

		ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		((EditText) layout.getChildAt(1)).setText("secret");
		((CheckBox) layout.getChildAt(3)).performClick();
		newSocket();
		((Button) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).performClick();
		assertEquals("secret", AppDriver.prefs().getString("pwd_" + ADDRESS, ""));
		assertEquals("CONNECT[secret]<Phone>", readLine());
		reply("ACK!");
		AppDriver.waitForActivity(control);

		newSocket();
		AppDriver.waitUntil(() -> control.bluetoothButton.isEnabled());
		pickDevice();
		assertEquals("CONNECT[secret]<Phone>", readLine());
	}

	/** Adapter on: the button opens BTDevices, which lists the paired PC; picking it is fed back to myControl. */
	private void pickDevice() {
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
		AppDriver.waitUntil(() -> "{WAITING}".equals(myControl.bluetoothClient.lastResponse));
		shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
	}
}
