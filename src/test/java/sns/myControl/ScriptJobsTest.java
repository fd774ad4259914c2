/*
 * Covers the script gallery and its related jobs. These are running a script by a centre tap or a
 * settled selection, adding, refreshing and removing scripts through list menus, voice commands
 * and the screen shot. Each test connects a ControlView to a fresh ControlServer and checks the
 * UDP commands that were logged. ControlView keeps script-loading counters and a refreshing flag
 * in static fields, which outlive a single test in the same JVM. setUp therefore zeroes them
 * before the server starts.
 */
package sns.myControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ControlServer;

/** Jobs 16 to 20: scripts, add and manage scripts, voice, screen shot. */
@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest {

	private ControlServer server;

	@Before
	public void setUp() throws Exception {
		ControlView.scriptLoadAttempts = 0;
		ControlView.unreadableIcons = 0;
		ControlView.scriptsReceived = 0;
		ControlView.scriptsRefreshing = false;
		server = AppDriver.startServer(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Presses the gallery's centre for the given time, as a finger does. */
	private static void pressCentre(ControlView view, long millis) {
		View g = view.scriptGallery;
		// Down and up share the current uptime as their base, so the gallery's gesture timing sees
		// a real press of the given length.
		long t = SystemClock.uptimeMillis();
		float x = g.getWidth() / 2f, y = g.getHeight() / 2f;
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes millis after the down: 100 ms acts as a tap and 800 ms as a long
		// press in these tests.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Clicks the row of the latest list menu (tablet menu) labelled text. */
	private static void clickMenu(String text) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Rows are compared by the toString of their items; a missing label fails the test
			// with that label.
			if (text.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu row " + text);
	}

	private static void menuKey(ControlView view, String text) {
		view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		clickMenu(text);
	}

	/**
	 * Depth-first, pre-order search: it returns the first matching view, the root included, or
	 * null.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findText(Dialog d, String text) {
		return find(d.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	private int count(String command) {
		// Counts exact matches in a copy of the log; for example, REQ_SCRIPTS is counted once for
		// the first listing and once more per reload.
		return Collections.frequency(server.commands(), command);
	}

	@Test
	public void centreTapRunsScriptAndOpensTextInput() {
		// With textfocus_Notepad set, running Notepad also opens the text input.
		AppDriver.prefs().edit().putBoolean("textfocus_Notepad", true).commit();
		ControlView view = AppDriver.connectControlView(server);
		// The gallery must be laid out, or the centre computed from its size would be (0, 0).
		assertTrue(view.scriptGallery.getWidth() > 0);

		pressCentre(view, 100);
		AppDriver.waitForCommand(server, "SCRIPT[Notepad]");
		assertEquals(View.VISIBLE, view.inputTextLayout.getVisibility());
	}

	@Test
	public void settledSelectionRunsScript() {
		ControlView view = AppDriver.connectControlView(server);
		AppDriver.waitUntil(() -> !view.guiReady); // the code-made first selection has passed
		// Calls the selection listener as a settled user selection would, at position 0, which is
		// Notepad.
		view.scriptGallery.getOnItemSelectedListener().onItemSelected(view.scriptGallery, null, 0, 0);
		AppDriver.waitForCommand(server, "SCRIPT[Notepad]");
	}

	@Test
	public void addScriptSendsPickReloadsAndKeepsOneScriptLimit() {
		ControlView view = AppDriver.connectControlView(server);
		menuKey(view, "Add Script");
		Dialog add = ShadowDialog.getLatestDialog();
		// The add dialog shows the default and hidden scripts by name, without their listing
		// prefix.
		assertTrue(findText(add, "Calculator") != null);
		assertTrue(findText(add, "Backup") != null);

		// The row's tag keeps the prefix, and ADD_SCRIPT sends it back as is.
		find(add.getWindow().getDecorView(), v -> "~Calculator".equals(v.getTag())).performClick();
		AppDriver.waitForCommand(server, "ADD_SCRIPT[~Calculator]");
		// The add triggers a second listing; waiting for both the count and the finished load
		// means the gallery already reflects it.
		AppDriver.waitUntil(() -> count("REQ_SCRIPTS") == 2 && view.scriptsLoaded);
		Dialog limit = ShadowDialog.getLatestDialog();
		assertEquals("Limited Feature", shadowOf(limit).getTitle().toString());
		// Calculator is now visible on the server, but the gallery still holds one script and the
		// Limited Feature dialog is shown.
		assertEquals(1, view.scriptGallery.getAdapter().getCount());

		findText(limit, "Do not show this message again").performClick();
		assertTrue(AppDriver.prefs().getBoolean("suppress_script_limit", false));
	}

	@Test
	public void longPressManagesScriptAndMenuRefreshes() {
		ControlView view = AppDriver.connectControlView(server);
		// An 800 ms press opens the script's list menu instead of running the script.
		pressCentre(view, 800);
		clickMenu("Enable text input on execution");
		assertTrue(AppDriver.prefs().getBoolean("textfocus_Notepad", false));

		menuKey(view, "Refresh Scripts");
		// Refresh Scripts asks for the listing again, which makes two REQ_SCRIPTS in all.
		AppDriver.waitUntil(() -> count("REQ_SCRIPTS") == 2 && view.scriptsLoaded);

		pressCentre(view, 800);
		clickMenu("Remove: Notepad");
		AppDriver.waitForCommand(server, "REMOVE_SCRIPT[Notepad]");
		AppDriver.waitUntil(() -> count("REQ_SCRIPTS") == 3 && view.scriptsLoaded);
		// After the removal, the third listing has no visible script, so the gallery is empty.
		assertEquals(0, view.scriptGallery.getAdapter().getCount());
	}

	@Test
	public void voiceButtonsSendSpokenTextAndScriptCall() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "recognizer";
		recognizer.activityInfo.name = "Recognizer";
		// Registers an activity for ACTION_RECOGNIZE_SPEECH, so that the voice buttons find a
		// recognizer to start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		ControlView view = AppDriver.connectControlView(server);

		speak(view, R.id.layout_button_middle_top, "hello");
		AppDriver.waitForCommand(server, "hello:SPKR");
		// The bottom button reads the first spoken word as a script name, matched to Notepad, and
		// sends the rest as its parameter; the top button above sends the words with ":SPKR".
		speak(view, R.id.layout_button_middle_bottom, "notepad up five");
		AppDriver.waitForCommand(server, "SCRIPT[Notepad|up five]");
	}

	private static void speak(ControlView view, int button, String said) {
		view.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList(said)));
		// Feeds the recognizer's result back to ControlView as if the user had spoken the given
		// words.
		shadowOf(view).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void screenShotIsFetchedSavedAndShown() throws Exception {
		ControlView view = AppDriver.connectControlView(server);
		menuKey(view, "Capture Screen Shot");
		// Waits until ControlView starts the viewer activity, which happens after the image has
		// been fetched and saved.
		Intent shown = AppDriver.waitForActivity(view);

		assertTrue(server.commands().containsAll(Arrays.asList("SCREEN_SHOT_TAKE", "SCREEN_SHOT_LOAD")));
		File png = view.getFileStreamPath("screenshot.png");
		assertTrue(png.length() > 0);
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("image/*", shown.getType());
		assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The viewer gets a content URI with read permission, and the bytes read through it must
		// equal the saved file's bytes.
		try (InputStream in = view.getContentResolver().openInputStream(shown.getData())) {
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so the icon stays unreadable
	public void unreadableIconIsRetriedThreeTimesOnly() throws Exception {
		File dir = Files.createTempDirectory("scripts").toFile();
		Files.write(new File(dir, "Broken.png").toPath(), "not a picture".getBytes());
		server.stop();
		// A new server on a free port whose only script is the broken one.
		server = new ControlServer(0, null, dir);
		server.start();
		ControlView view = AppDriver.connectControlView(server);
		// The first listing plus three retries make four REQ_SCRIPTS.
		AppDriver.waitUntil(() -> count("REQ_SCRIPTS") == 4 && view.scriptsLoaded);
		Thread.sleep(1000);
		AppDriver.waitUntil(() -> view.scriptsLoaded);
		// After a second's pause and a finished load, the count must still be four, so no further
		// retry was made.
		assertEquals(4, count("REQ_SCRIPTS"));
	}
}
