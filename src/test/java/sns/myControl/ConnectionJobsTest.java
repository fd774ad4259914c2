/*
 * Robolectric tests that launch myControl through AppDriver and drive its views and key events.
 * They check toasts, dialogs, stored preferences, started intents and, with a ControlServer
 * running, the commands it received. A test that starts a server keeps it in the server field so
 * that tearDown stops it. The find helper picks a view of a given class out of a dialog or layout.
 */
package sns.myControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.ControlServer;

/** Jobs 2 to 9 of the connection screen, driven through its views against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

	/**
	 * Stays null in tests that run without a server, which is why tearDown checks it.
	 */
	private ControlServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The idle state both buttons must return to once a connect attempt ends, with their default
	 * labels.
	 */
	private static void assertButtonsIdle(myControl control) {
		assertTrue(control.connectButton.isEnabled() && control.bluetoothButton.isEnabled());
		assertEquals("Connect", control.connectButton.getText().toString());
		assertEquals("Connect via Bluetooth", control.bluetoothButton.getText().toString());
	}

	private static void pressEnter(View box) {
		// Sends only the key-down event, which is enough for the ENTER handling used in
		// passwordIsAskedRememberedAndReused.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Taps the IP box (the focused ScrollView would take the key), presses the menu key, picks an entry. */
	private static void menuKeyPick(myControl control, int entry) {
		control.ipText.requestFocus();
		control.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The menu key opens an AlertDialog list and clickOnItem picks by position; the tests use
		// 1 to clear recent servers and 5 to exit.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	@Test
	public void badIpShowsToastAndRestoresButtons() {
		myControl control = AppDriver.launch();
		control.ipText.setText("127.0.0.x");
		control.portText.setText("9444");
		control.connectButton.performClick();

		// The letter x fails the address check before any network traffic, so the toast and
		// buttons are checked without waiting.
		assertEquals("Please enter a valid IP address", ShadowToast.getTextOfLatestToast());
		assertButtonsIdle(control);
	}

	@Test
	public void noServerExplainsAndRestoresButtons() throws Exception {
		// Binding to port 0 gets a free UDP port from the OS; once it is closed nothing is likely
		// listening there, so the connect gets no reply.
		DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		myControl control = AppDriver.launch();
		control.ipText.setText("127.0.0.1");
		control.portText.setText(String.valueOf(port));
		control.connectButton.performClick();

		// The failure is reported asynchronously, so the test polls the main looper through
		// waitUntil.
		AppDriver.waitUntil(() -> control.statusText.getVisibility() == View.VISIBLE);
		assertTrue(control.statusText.getText().toString().startsWith("Unable to connect"));
		// On failure, the history layout and the Bluetooth check box are hidden while the status
		// text shows.
		assertEquals(View.GONE, control.historyLayout.getVisibility());
		assertEquals(View.GONE, control.bluetoothCheckBox.getVisibility());
		// Waits a second time because the buttons may come back after the status text appears.
		AppDriver.waitUntil(() -> control.connectButton.isEnabled());
		assertButtonsIdle(control);
	}

	/**
	 * Depth-first and pre-order, testing the root before its children, so the first match in child
	 * order wins; returns null if there is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void passwordIsAskedRememberedAndReused() throws Exception {
		server = AppDriver.startServer("secret");
		myControl control = AppDriver.launch();
		AppDriver.connect(control, server);
		// A server started with a password makes the first connect open the Password Required
		// dialog.
		AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Password Required", shadowOf(dialog).getTitle().toString());

		View root = dialog.getWindow().getDecorView();
		find(root, EditText.class).setText("secret");
		find(root, CheckBox.class).performClick();
		// Relies on the first Button in view order being Submit; the label check guards that
		// assumption.
		Button submit = find(root, Button.class);
		assertEquals("Submit", submit.getText().toString().trim());
		submit.performClick();

		Intent intent = AppDriver.waitForActivity(control);
		assertEquals(ControlView.class.getName(), intent.getComponent().getClassName());
		assertTrue(server.commands().contains("CONNECT[secret]"));
		assertEquals("secret", AppDriver.prefs().getString("pwd_127.0.0.1", ""));

		// Second round with a fresh activity, using ENTER instead of the button: the saved
		// password must go out at once, so the server sees exactly one CONNECT[secret].
		server.clearCommands();
		myControl next = AppDriver.launch();
		next.ipText.setText("127.0.0.1");
		next.portText.setText(String.valueOf(server.udpPort()));
		pressEnter(next.ipText);
		AppDriver.waitForActivity(next);
		assertEquals(Arrays.asList("CONNECT[secret]"), server.commands());
	}

	@Test
	public void historyFillsBoxesAndClearRecentEmptiesIt() {
		// Servers are stored as a comma-separated ip:port list with a trailing comma; this one
		// gives two spinner rows.
		AppDriver.prefs().edit().putString("recent_servers", "127.0.0.1:1111,127.0.0.1:2222,").commit();
		myControl control = AppDriver.launch();
		assertEquals(2, control.historySpinner.getCount());

		// Row 1 fills port 1111, the first stored entry, so the rows appear in reverse stored
		// order.
		control.historySpinner.setSelection(1);
		// The boxes are filled through the spinner's selection callback, which runs on the looper,
		// hence the wait.
		AppDriver.waitUntil(() -> control.portText.getText().toString().equals("1111"));
		assertEquals("127.0.0.1", control.ipText.getText().toString());

		// Entry 1 clears the history: the spinner empties, the IP box is blanked, and the stored
		// list becomes an empty string rather than being removed.
		menuKeyPick(control, 1);
		assertEquals(0, control.historySpinner.getCount());
		assertEquals("", control.ipText.getText().toString());
		assertEquals("", AppDriver.prefs().getString("recent_servers", null));
	}

	@Test
	public void hideBluetoothCheckBoxHidesButtonAndStoresIt() {
		myControl control = AppDriver.launch();
		// Hiding takes effect at once and is saved as show_bluetooth=false.
		control.bluetoothCheckBox.performClick();

		assertEquals(View.GONE, control.bluetoothButton.getVisibility());
		assertFalse(AppDriver.prefs().getBoolean("show_bluetooth", true));
	}

	@Test
	public void menuEntriesDoWhatTheySay() {
		myControl control = AppDriver.launch();
		control.openOptionsMenu();
		Menu menu = shadowOf(control).getOptionsMenu();
		List<String> started = new ArrayList<>();
		// Items 0, 2, 3 and 4 each start one activity; item 1 is the clear-history entry and item
		// 5 the exit, both tested through the menu key.
		for (int item : new int[] {0, 2, 3, 4}) {
			control.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(item));
			Intent intent = shadowOf(control).getNextStartedActivity();
			// Explicit intents are recorded by short class name, implicit ones by action and data.
			started.add(intent.getComponent() != null ? intent.getComponent().getShortClassName()
					: intent.getAction() + " " + intent.getDataString());
		}
		assertEquals(Arrays.asList(".Preferences",
				"android.intent.action.VIEW http://play.google.com/store/apps/details?id=sns.myControlPro",
				"android.intent.action.VIEW http://www.appmaker.example/myControl/index.aspx?view=userguide",
				".InfoPanel"), started);

		// Exit both finishes the activity and kills the process, which Robolectric records instead
		// of performing.
		menuKeyPick(control, 5);
		assertTrue(control.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void headerShowsStandInTextAndOpensItsLink() throws Exception {
		server = AppDriver.startServer(null);
		String link = "http://127.0.0.1:" + server.httpPort() + "/link";
		myControl control = AppDriver.launch();
		// The header is filled in the background from the check URL response; the tag turning into
		// the link shows that the response has been applied.
		AppDriver.waitUntil(() -> link.equals(control.headerLayout.getTag()));

		assertEquals("Stand-in header: myControl", find(control.headerLayout, TextView.class).getText().toString());
		// Tapping the header opens its tag as an ACTION_VIEW intent.
		control.headerLayout.performClick();
		Intent intent = shadowOf(control).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());
	}
}
