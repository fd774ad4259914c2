package sns.myControl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ControlServer;

/** Test helper: the stand-in server, the app's settings, launches and waits. */
final class AppDriver {

	private AppDriver() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the stand-in on free ports of 127.0.0.1 and points the check URL at it. */
	static ControlServer startServer(String password) throws Exception {
		// Port 0 lets the server pick free ports, which are read back through httpPort and
		// udpPort.
		ControlServer server = new ControlServer(0, password, new File("stubs/scripts"));
		server.start();
		// commit writes synchronously, so the next launch reads this URL.
		prefs().edit().putString("ip_check_url",
				"http://127.0.0.1:" + server.httpPort() + "/php/checkip.php?app=myControl").commit();
		return server;
	}

	/** Launches myControl with the first-run dialog already seen; the check URL goes nowhere unless set. */
	static myControl launch() {
		// Keeps the header fetch on the loopback, where nothing answers, unless a test started a
		// server.
		if (!prefs().contains("ip_check_url")) {
			prefs().edit().putString("ip_check_url", "http://127.0.0.1:1/none").commit();
		}
		// Otherwise the first-run dialog would be the latest dialog that tests wait for.
		prefs().edit().putBoolean("help_intro", true).commit();
		return Robolectric.buildActivity(myControl.class).setup().get();
	}

	/** Types the server's address and clicks Connect. */
	static void connect(myControl control, ControlServer server) {
		control.ipText.setText("127.0.0.1");
		control.portText.setText(String.valueOf(server.udpPort()));
		control.connectButton.performClick();
	}

	/** Connects and returns the started ControlView intent. */
	static Intent connectIntent(myControl control, ControlServer server) {
		connect(control, server);
		return waitForActivity(control);
	}

	/** Connects over wifi and starts ControlView from the intent the app started. */
	static ControlView connectControlView(ControlServer server) {
		prefs().edit().putBoolean("help_control", true).commit();
		Intent intent = connectIntent(launch(), server);
		ControlView view = Robolectric.buildActivity(ControlView.class, intent).setup().get();
		// Tests start only once the script listing has been taken in.
		waitUntil(() -> view.scriptsLoaded);
		return view;
	}

	static Intent waitForActivity(Activity activity) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes what it returns, so the result is kept in the array.
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	static void waitForCommand(ControlServer server, String command) {
		waitUntil(() -> server.commands().contains(command));
	}

	/** Runs the main looper until the condition holds, for at most 8 s. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			// Posted main-thread work, such as results from network threads, runs only here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// 20 ms per poll gives about 400 polls within the 8 s limit.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}
}
