/*
 * Checks myControl's first launch: the IP field and both connect buttons are shown and the
 * Introduction dialog opens. A second launch must open no new dialog.
 */
package sns.myControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchShowsConnectionScreenAndIntroductionOnce() {
		// Points the header check at port 1 on the loopback address, so the launch does not depend
		// on any outside service.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip_check_url", "http://127.0.0.1:1/none").commit();
		myControl control = Robolectric.buildActivity(myControl.class).setup().get();

		assertEquals(View.VISIBLE, control.ipText.getVisibility());
		assertEquals("Connect", control.connectButton.getText().toString());
		assertEquals("Connect via Bluetooth", control.bluetoothButton.getText().toString());
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		assertEquals("myControl Introduction", shadowOf(intro).getTitle().toString());

		intro.dismiss();
		Robolectric.buildActivity(myControl.class).setup();
		// The latest dialog is still the first one, so the second launch opened none.
		assertEquals(intro, ShadowDialog.getLatestDialog());
	}
}
