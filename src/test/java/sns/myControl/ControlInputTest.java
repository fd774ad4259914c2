/*
 * Drives ControlView through Robolectric after a UDP connect to a local ControlServer, and checks
 * each touch, key and dialog input by the command strings the server logs. setUp starts a fresh
 * server and marks the control help as already seen, and tearDown stops the server. Each test
 * first calls start(), which fills controller and view and clears the log once the scripts are
 * loaded. After that, assertSent compares only the commands that the test's own input produced.
 * takeControlShownOnFirstStartOnly is the one test that clears the help flag, so it is the one
 * that sees the Take Control dialog.
 */
package sns.myControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ControlServer;

/** ControlView after a wifi connect to the stand-in: each input checked by the commands it logs. */
@RunWith(RobolectricTestRunner.class)
public class ControlInputTest {

	private ControlServer server;
	/**
	 * Set by start(); null until a test calls it.
	 */
	private ActivityController<ControlView> controller;
	private ControlView view;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps the command log and the server's script state from carrying
		// over between tests.
		server = AppDriver.startServer(null);
		// true means the Take Control help counts as seen, so start() opens no such dialog here.
		AppDriver.prefs().edit().putBoolean("help_control", true).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Connects and starts ControlView from the intent the app started, as the host does. */
	private void start() {
		Intent intent = AppDriver.connectIntent(AppDriver.launch(), server);
		controller = Robolectric.buildActivity(ControlView.class, intent).setup();
		view = controller.get();
		// Waits for the script listing to finish before clearing, so connect traffic and
		// REQ_SCRIPTS never show up in a later assertion.
		AppDriver.waitUntil(() -> view.scriptsLoaded);
		server.clearCommands();
	}

	/** The commands logged since start. */
	private String sent() {
		// Joined with commas and no spaces, e.g. "LMOUSE-D,LMOUSE-U", the form the expected
		// strings use.
		return String.join(",", server.commands());
	}

	/** Waits (8 s at most) until the stand-in has logged just these commands since start. */
	private void assertSent(String expected) {
		try {
			// Commands arrive on the server's own UDP thread, so the log is polled rather than
			// read once.
			AppDriver.waitUntil(() -> expected.equals(sent()));
		} catch (AssertionError e) {
			// On a timeout, the equality assertion reports both strings instead of a bare wait
			// failure.
			assertEquals(expected, sent());
		}
	}

	/** A touch event with the given number of fingers, the first at (x, y), the second 50 px right. */
	private static MotionEvent touch(int action, long time, float x, float y, int fingers) {
		PointerProperties[] props = new PointerProperties[fingers];
		PointerCoords[] coords = new PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new PointerProperties();
			// Pointer ids run 0, 1, ... in index order, so the second finger of a two-finger event
			// has id 1.
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = x + 50 * i;
			coords[i].y = y;
		}
		// Arguments after the coordinates: metaState 0, buttonState 0, x and y precision 1, then
		// deviceId, edgeFlags, source and flags all 0; downTime is 0 for every event.
		return MotionEvent.obtain(0, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * A one-finger press and release at x = 20. The gap between start and end is what the tests
	 * vary: a 100 ms tap is expected as LCLK and a 700 ms press as RCLK.
	 */
	private static void tap(View v, long start, long end, float y) {
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, start, 20, y, 1));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, end, 20, y, 1));
	}

	private Dialog dialog() {
		// Robolectric keeps returning the latest dialog even after it is dismissed, so callers
		// check isShowing themselves.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void takeControlShownOnFirstStartOnly() {
		// false means the help has not been seen yet, so the first start opens the dialog.
		AppDriver.prefs().edit().putBoolean("help_control", false).commit();
		start();
		Dialog first = dialog();
		assertTrue(first.isShowing());
		assertEquals("Take Control", shadowOf(first).getTitle().toString());

		// A second start builds a new activity; if the latest dialog is still the first one, that
		// second start made no dialog.
		start();
		assertSame(first, dialog());
	}

	@Test
	public void touchpadMovesClicksAndScrolls() {
		start();
		View pad = view.findViewById(R.id.layout_touch);
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100, 1));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 105, 100, 1));
		// the first move only sets touchHeld; the next sends its 40 x 10 px, doubled (30 < 40 < 60)
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 145, 110, 1));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 145, 110, 1));
		// a new drag's first move sends nothing, not the last drag's movement again
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 100, 100, 1));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 105, 100, 1));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 105, 100, 1));
		// A 100 ms tap, which the expected log shows as LCLK.
		tap(pad, 1000, 1100, 100);
		// A 700 ms press, which the expected log shows as RCLK.
		tap(pad, 2000, 2700, 100);
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 3000, 100, 100, 1));
		// The second finger goes down as pointer index 1, encoded in the action's pointer-index
		// bits, which makes the moves below a two-finger gesture.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3000, 100, 100, 2));
		// one scroll step is sent every eighth move
		for (int i = 0; i < 16; i++) {
			// Eight moves 20 px below the start point, then eight 20 px above it, each with a new
			// time; this yields scrldwn and then scrlup.
			pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3010 + i, 100, i < 8 ? 120 : 80, 2));
		}
		assertSent("80x20yCRMV,CRST,CRST,CRST,LCLK,CRST,RCLK,scrldwn,scrlup");
	}

	@Test
	public void mouseButtonsAndReversedButtons() {
		start();
		View left = view.findViewById(R.id.layout_button_left);
		View right = view.findViewById(R.id.layout_button_right);
		tap(left, 0, 10, 10);
		tap(right, 20, 30, 10);
		// The pause/resume lets ControlView pick up the changed setting, after which the left
		// button logs RMOUSE-D and RMOUSE-U.
		AppDriver.prefs().edit().putBoolean("reverse_buttons", true).commit();
		controller.pause().resume();
		tap(left, 40, 50, 10);
		assertSent("LMOUSE-D,LMOUSE-U,RMOUSE-D,RMOUSE-U,RMOUSE-D,RMOUSE-U");
	}

	@Test
	public void scrollStripTapsSwipeUpAndDown() {
		start();
		View strip = view.findViewById(R.id.layout_swipe_left);
		// The height must be measured, because the taps are placed at fractions of it.
		int h = strip.getMeasuredHeight();
		assertTrue(h > 0);
		// A tap at a quarter of the height is read as SWIPE-U; the later tap at three quarters is
		// read as SWIPE-D.
		tap(strip, 0, 10, h / 4);
		// Waiting here makes SWIPE-U reach the log before the second tap is made.
		AppDriver.waitForCommand(server, "SWIPE-U");
		tap(strip, 20, 30, h * 3 / 4);
		assertSent("SWIPE-U,SWIPE-D");

		AppDriver.prefs().edit().putString("scroll_bar", "right").commit();
		controller.pause().resume();
		View right = view.findViewById(R.id.layout_swipe_right);
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		// The right strip gets its measured size only from a layout pass after it becomes visible,
		// so h / 4 is used only once its height matches.
		AppDriver.waitUntil(() -> right.getMeasuredHeight() == h);
		tap(right, 40, 50, h / 4);
		// The log is cumulative since start(), so the two earlier swipes stay in the expected
		// string.
		assertSent("SWIPE-U,SWIPE-D,SWIPE-U");
	}

	@Test
	public void textBoxSendsTypingAndEnterAndLongPressClears() {
		start();
		View icon = view.findViewById(R.id.layout_text_icon);
		EditText input = view.findViewById(R.id.text_input);
		icon.performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_text).getVisibility());
		input.append("a");
		input.append("b");
		// Each appended character is sent as its own command; waiting for "b" keeps {ENTER} after
		// both letters.
		AppDriver.waitForCommand(server, "b");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// DEL is dispatched to the activity rather than the field, and it logs BKSP.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertSent("a,b,{ENTER},BKSP");
		input.append("c");
		// A long press empties the field and leaves the text layout open.
		icon.performLongClick();
		assertEquals("", input.getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_text).getVisibility());
	}

	private View key(String tag) {
		// Keys are looked up by tag in the latest dialog's view tree; assertNotNull fails with the
		// tag as its message.
		View key = dialog().getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull(tag, key);
		return key;
	}

	private static int image(View key) {
		// Returns the drawable resource that the key's background was created from, which tells
		// the on and off key images apart.
		return shadowOf(key.getBackground()).getCreatedFromResId();
	}

	@Test
	public void specialKeysSendKeysLocksAndModifiersAndRememberThePage() {
		start();
		View icon = view.findViewById(R.id.layout_options_icon);
		icon.performClick();
		key("F1").performClick();
		// "1/3" switches the key page; CAPS is then looked up on the new page, and this page is
		// the one later stored as 2.
		key("1/3").performClick();
		View caps = key("CAPS");
		caps.performClick();
		assertEquals(R.drawable.blank_key_on, image(caps));
		caps.performClick();
		assertEquals(R.drawable.blank_key_off, image(caps));
		// CTRL acts as a modifier: touch down logs CTRL-D and release logs CTRL-U, rather than one
		// command.
		tap(key("CTRL"), 0, 10, 10);
		assertSent("{F1},CAPS_ON,CAPS_OFF,CTRL-D,CTRL-U");

		key("CANCEL").performClick();
		assertFalse(dialog().isShowing());
		// Closing with CANCEL stores the current page in keyindex, 2 here; the default of 1 would
		// show that nothing was saved.
		assertEquals(2, AppDriver.prefs().getInt("keyindex", 1));
		icon.performClick();
		assertTrue(dialog().isShowing());
		// Reopening finds CAPS without paging again, so the saved page was restored.
		key("CAPS");
	}

	@Test
	public void lostConnectionShowsDialogWhoseCloseFinishes() {
		start();
		server.stop();
		// With the server stopped, the screen-shot action cannot be completed and ends in the
		// Connection Lost dialog.
		view.handleMenuAction(null, "Capture Screen Shot");
		AppDriver.waitUntil(() -> dialog() != null && dialog().isShowing());
		assertEquals("Connection Lost", shadowOf(dialog()).getTitle().toString());
		dialog().dismiss();
		// The finish is polled rather than checked once, right after the dismiss.
		AppDriver.waitUntil(view::isFinishing);
	}

	@Test
	public void disconnectMenuFinishesAndSendsDisconnect() {
		start();
		view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The row is located by its label, so the order of the menu items does not matter.
		menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("Disconnect"));
		assertTrue(view.isFinishing());
		// The lifecycle is driven down to destroy before the wait for DISCONNECT.
		controller.pause().stop().destroy();
		AppDriver.waitForCommand(server, "DISCONNECT");
	}
}
