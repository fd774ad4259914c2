/*
 * Opens a link stored as the clicked view's tag in whichever app handles ACTION_VIEW, started from
 * the given activity.
 */
package sns.myControl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// URL click handler
final class UrlClickListener implements View.OnClickListener {
    // parent
    private Activity panel = null;

    /*-------------------------------------------------------------*/

    // constructor
    UrlClickListener(Activity panelIn) {
        panel = panelIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void onClick(View v) {
        try {
            if (v.getTag() != null) {
                String link = v.getTag().toString();
                if ((link.indexOf("http://") >= 0) || (link.indexOf("market://") >= 0)) {
                    Intent goURL = new Intent(Intent.ACTION_VIEW);
                    goURL.setData(Uri.parse(link));
                    panel.startActivity(goURL);
                }
            }
        } catch (Exception error) {
            InfoPanel.log("e", "browseURL error: " + error.toString());
        }
    }

}
