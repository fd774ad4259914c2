/*
 * Checks the Wi-Fi connect path against a local ControlServer: the CONNECT handshake and the
 * ControlView intent it yields, the saved recent-server list, and ControlView's start-up commands
 * and script listing.
 */
package sns.myControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ControlServer;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

	private ControlServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void connectOpensControlViewAndRemembersServer() {
		myControl control = AppDriver.launch();
		Intent intent = AppDriver.connectIntent(control, server);

		assertTrue(server.commands().contains("CONNECT"));
		assertEquals(ControlView.class.getName(), intent.getComponent().getClassName());
		assertEquals("udp", intent.getStringExtra("connectmode"));
		// Each entry in recent_servers is host:port followed by a comma, so one connect leaves
		// exactly one entry.
		assertEquals("127.0.0.1:" + server.udpPort() + ",", AppDriver.prefs().getString("recent_servers", ""));
	}

	@Test
	public void controlViewStartsAndListsScripts() {
		ControlView view = AppDriver.connectControlView(server);
		assertTrue(server.commands().contains("RESET_LOCKS"));
		assertTrue(server.commands().contains("REQ_SCRIPTS"));
		// The gallery shows only the one script the test server lists as visible.
		assertEquals(1, view.scriptGallery.getAdapter().getCount());
	}
}
