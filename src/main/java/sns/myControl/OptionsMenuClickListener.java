/*
 * Turns a tap in the options dialog list into a call to the parent myControl's handleMenuItem,
 * matching the tapped entry's text against six fixed labels.
 */
package sns.myControl;

import android.content.DialogInterface;

// options menu handler
final class OptionsMenuClickListener implements DialogInterface.OnClickListener {
    // parent
    private myControl control = null;
    // menu items
    private final CharSequence[] items;

    /*-------------------------------------------------------------*/

    // constructor
    OptionsMenuClickListener(myControl controlIn, CharSequence[] itemsIn) {
        control = controlIn;
        items = itemsIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        // item is an index into items, so the array must be in the same order as the dialog's
        // list; an out-of-range index throws, and nothing here catches it.
        myControl.log("i", "selected: " + items[item].toString());
        
        // Labels must match exactly, including case; any other entry is ignored. The menu-item
        // argument is always passed as null.
        if (items[item].toString().equals("Options")) {
            control.handleMenuItem(null, "Options");
        } else if (items[item].toString().equals("Clear Recent")) {
            control.handleMenuItem(null, "Clear Recent");
        } else if (items[item].toString().equals("Upgrade")) {
            control.handleMenuItem(null, "Upgrade");
        } else if (items[item].toString().equals("User Guide")) {
            control.handleMenuItem(null, "User Guide");
        } else if (items[item].toString().equals("About")) {
            control.handleMenuItem(null, "About");
        } else if (items[item].toString().equals("Exit")) {
            control.handleMenuItem(null, "Exit");
        }
    }

}
