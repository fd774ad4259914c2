/*
 * Forwards fling gestures to a Gallery widget, first setting the parent ControlView's keysLocked
 * flag.
 */
package sns.myControl;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

// gallery gesture listener
final class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
    // parent
    private ControlView view = null;

    /*-------------------------------------------------------------*/

    // constructor
    private Gallery gallery = null;
    public GalleryGestureListener(ControlView viewIn, Gallery galleryIn) {
        view = viewIn;
        gallery = galleryIn;
    };

    /*-------------------------------------------------------------*/

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // The flag is set on every fling and never cleared here; the Gallery's own return value
        // decides whether the event counts as consumed.
        view.keysLocked = true;

        // pass gesture to gallery
        return gallery.onFling(event1, event2, velocityX, velocityY);
    }

}
