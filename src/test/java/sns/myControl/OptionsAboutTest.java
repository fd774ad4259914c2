/*
 * Exercises the options screen and the About panel, both reached from myControl's menu-key list.
 * menu() opens the list, clicks a row by index and builds the activity from the intent that was
 * started. tap() finds a preference's row in the root adapter and clicks it; enterPort uses tap()
 * to type into the port dialog. The options test runs myControl and a ControlView side by side, so
 * after pause/resume it can check that both screens read the changed settings.
 */
package sns.myControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ControlServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsAboutTest {

	/** Picks an entry of myControl's menu-key list and returns the activity it started, built. */
	private static <T extends Activity> T menu(myControl control, int item, Class<T> type) {
		control.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Rows are chosen by index: 0 opens Preferences and 4 opens InfoPanel in these tests.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Intent intent = shadowOf(control).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the preference's row on the options screen; returns the dialog it opens. */
	private static AlertDialog tap(Preferences options, String key) {
		PreferenceScreen screen = options.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object, since a key's position in
			// the list is not fixed.
			if (screen.getRootAdapter().getItem(i) == options.findPreference(key)) {
				options.getListView().performItemClick(null, i, 0);
			}
		}
		// Idling the main looper lets the click's posted work run, so the dialog exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void enterPort(Preferences options, String port) {
		AlertDialog dialog = tap(options, "port");
		((EditText) dialog.findViewById(android.R.id.edit)).setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the positive button's follow-up work, so the checks below see the value already
		// stored or refused.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionsAreCheckedShownAndReadByBothScreens() throws Exception {
		ControlServer server = AppDriver.startServer(null);
		try {
			// With both help flags set, no intro or Take Control dialog becomes the latest dialog
			// that tap() reads.
			AppDriver.prefs().edit().putBoolean("help_intro", true).putBoolean("help_control", true).commit();
			ActivityController<myControl> main = Robolectric.buildActivity(myControl.class).setup();
			myControl control = main.get();
			// ControlView is built from the connect intent, so it runs alongside myControl and can
			// later show the changed scroll_bar setting.
			ActivityController<ControlView> cv = Robolectric.buildActivity(ControlView.class,
					AppDriver.connectIntent(control, server)).setup();
			AppDriver.waitUntil(() -> cv.get().scriptsLoaded);
			// Unchecks show_bluetooth from the main screen; the later tap on the show_bluetooth
			// row turns it back on.
			control.bluetoothCheckBox.performClick();
			assertEquals(View.GONE, control.bluetoothButton.getVisibility());

			Preferences options = menu(control, 0, Preferences.class);
			enterPort(options, "8080");
			assertEquals("Default server port: 8080", options.serverPortPreference.getSummary());
			// 0 lies outside 1..65535, so it is refused with a toast, and the stored port and the
			// summary stay 8080.
			enterPort(options, "0");
			assertEquals("Please enter a positive integer between 1 and 65535 (inclusive) for the UDP port",
					ShadowToast.getTextOfLatestToast());
			assertEquals("8080", AppDriver.prefs().getString("port", ""));
			assertEquals("Default server port: 8080", options.serverPortPreference.getSummary());

			// Row 1 of the scroll-bar list is the right side, as the summary check below confirms.
			shadowOf(tap(options, "scroll_bar")).clickOnItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Show scroll bar on the right", options.scrollBarPreference.getSummary());
			// Besides "[auto]", the voice list holds Notepad, the script the test server lists.
			assertArrayEquals(new CharSequence[] {"[auto]", "Notepad"}, options.voicePreference.getEntries());
			tap(options, "show_bluetooth");

			// After resume, both activities show the new settings: port text 8080, the Bluetooth
			// button back, and the scroll strip on the right.
			main.pause().resume();
			cv.pause().resume();
			assertEquals("8080", control.portText.getText().toString());
			assertEquals(View.VISIBLE, control.bluetoothButton.getVisibility());
			assertEquals(View.VISIBLE, cv.get().findViewById(R.id.layout_swipe_right).getVisibility());
			assertEquals(View.GONE, cv.get().findViewById(R.id.layout_swipe_left).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aboutShowsVersionAndOpensLinks() {
		InfoPanel about = menu(AppDriver.launch(), 4, InfoPanel.class);
		// The first child of the content view is the panel's layout. Its first text ends with the
		// version, and its second text is a link whose tag holds the address.
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) layout.getChildAt(0)).getText().toString().endsWith("version 1.0"));
		TextView link = (TextView) layout.getChildAt(1);
		link.performClick();
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(link.getTag().toString(), browse.getDataString());
	}
}
