/*
 * Turns vertical flings on the parent ControlView into SWIPE-U and SWIPE-D messages, using
 * distance and speed limits held as static fields on ControlView. The fling is never reported as
 * consumed.
 */
package sns.myControl;

import android.view.GestureDetector;
import android.view.MotionEvent;

// swipe gesture listener
final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    // parent
    private ControlView view = null;

    /*-------------------------------------------------------------*/

    // constructor
    SwipeGestureListener(ControlView viewIn) {
        view = viewIn;
    }

    /*-------------------------------------------------------------*/

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // A fling missing either event is dropped before any state changes.
        if ((event1 == null) || (event2 == null)) return false;

        // menuVisible is cleared on every fling that gets this far and set again only when a swipe
        // message is sent.
        try {
            // disable sticky menu
            view.menuVisible = false;

            // Horizontal drift beyond swipeMaxOffPath means a mostly sideways fling, which is
            // ignored.
            if (Math.abs(event1.getX() - event2.getX()) > ControlView.swipeMaxOffPath) {
                // too much horizontal movement: ignore
            } else {
                // Screen Y grows downward, so an upward swipe has the larger Y first. Example: a
                // start Y of 500 and an end Y of 300 give 200. If that exceeds swipeMinDistance
                // and the vertical speed is high enough, SWIPE-U is sent.
                if ((event1.getY() - event2.getY()) > ControlView.swipeMinDistance && Math.abs(velocityY) > ControlView.swipeMinVelocity) {
                    view.menuVisible = true;
                    view.sendMsg("SWIPE-U");
                } else if ((event2.getY() - event1.getY()) > ControlView.swipeMinDistance && Math.abs(velocityY) > ControlView.swipeMinVelocity) {
                    view.menuVisible = true;
                    view.sendMsg("SWIPE-D");
                }
            }
        } catch (Exception error) {
            ControlView.log("e", "onFling error: " + error.toString());
        }
        return false;
    }

}
