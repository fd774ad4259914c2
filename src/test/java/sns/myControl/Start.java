/*
 * Resolves the launcher activity through the package manager instead of naming a class, so it
 * follows whatever the manifest declares. After a fixed 3 s of main-looper idling, print walks the
 * visible view tree and outputs its texts and image-like leaves. write then renders the same tree
 * to a PNG. A dialog is reported only when the latest one is still showing.
 */
package sns.myControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric is the app's host here. This class does the launcher's part and nothing
 * more: it points the "ip_check_url" setting at the stand-in server (stubs/ControlServer, started
 * first, see README), starts the activity named by the MAIN/LAUNCHER intent, lets the main looper
 * run, writes the screen to target/start.png (and a shown dialog to target/start-dialog.png) and
 * prints what it shows. Run with: mvn test -Dtest=Start [-Dport=9444]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Defaults to 9444; the check URL uses this number because the server's HTTP side takes
		// the UDP port number when that port is free.
		String port = System.getProperty("port", "9444");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ip_check_url", "http://127.0.0.1:" + port + "/php/checkip.php?app=myControl").commit();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first resolved activity is used; if no launcher activity resolves, get(0) throws
		// IndexOutOfBoundsException.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// For 3 s of wall-clock time, posted main-looper work runs every 50 ms, which gives
		// replies from background threads time to reach the screen.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("Screen of " + info.activityInfo.name + ":");
		View screen = activity.getWindow().getDecorView();
		print(screen, "  ");
		write(screen, new File("target/start.png"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\":");
			View dialogView = dialog.getWindow().getDecorView();
			print(dialogView, "  ");
			write(dialogView, new File("target/start-dialog.png"));
		}
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint, and an empty field with no hint is not printed at
			// all.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "hint: " + text.getHint();
			if (text.getText().length() == 0 && text.getHint() == null) {
				return;
			}
			// Line breaks become spaces, so each view prints on one line.
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace("\n", " "));
		} else if (view.getBackground() != null && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
			System.out.println(indent + view.getClass().getSimpleName() + " (image)");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void write(View view, File file) throws Exception {
		// createBitmap throws if the view has not been laid out to a positive width and height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("written: " + file);
	}
}
