/*
 * Opens the user guide web page in whatever app handles ACTION_VIEW for the link, then closes the
 * given dialog.
 */
package sns.myControl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class UserGuideClickListener implements View.OnClickListener {
	private Activity controlView;
	private final Dialog dialog;

	UserGuideClickListener(Activity ctlView, Dialog d) {
		controlView = ctlView;
		dialog = d;
	}

	public final void onClick(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.vendor.example/remote/index.aspx?view=userguide"));
			controlView.startActivity(intent);
			// The dialog closes only if startActivity succeeded; if no app can open the link, the
			// exception skips dismiss and is only logged.
			dialog.dismiss();
		} catch (Exception e) {
			ControlView.log("e", "onClick error: " + e.toString());
		}
	}
}
