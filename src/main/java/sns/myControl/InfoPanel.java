/*
 * Builds its layout in code rather than from a resource: onCreate stacks three TextViews in a
 * padded vertical LinearLayout through addText. Any failure, such as the package lookup for the
 * version name, is logged instead of thrown, which leaves the screen without content.
 */
package sns.myControl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

// About screen: name, version and the web links
public final class InfoPanel extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(20, 20, 20, 20);
            // This first line is given no link, so it gets no click listener; versionName comes
            // from the installed package info fetched with flags 0.
            addText(layout, getString(R.string.app_name) + " version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName, null);
            // The shown text and the tag are separate arguments, and only the tag is opened on a
            // tap.
            addText(layout, "Website: http://www.appmaker.example/myControl", "http://www.appmaker.example/myControl");
            addText(layout, "User Guide", "http://www.appmaker.example/myControl/index.aspx?view=userguide");
            setContentView(layout);
        } catch (Exception error) {
            log("e", "InfoPanel onCreate error: " + error.toString());
        }
    }

    // a line of text; with a link, a tap opens it (the tag is the address UrlClickListener opens)
    private void addText(LinearLayout layout, String text, String link) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, 10, 0, 10);
        if (link != null) {
            view.setTag(link);
            view.setOnClickListener(new UrlClickListener(this));
        }
        layout.addView(view);
    }

    /**
     * Routes this screen's messages through myControl's logger.
     */
    static void log(String level, String text) {
        myControl.log(level, text);
    }
}
