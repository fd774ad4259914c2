package sns.myControl;

import android.view.View;
import android.widget.AdapterView;

final class GallerySelectListener implements AdapterView.OnItemSelectedListener {
	private ControlView controlView;
	
	GallerySelectListener(ControlView ctlView) {
		controlView = ctlView;
	}

	/**
	 * Selection is debounced: each new selection restarts a 500 ms delay, and only the last
	 * position is run through galleryHandler.
	 */
	public final void onItemSelected(AdapterView<?> parent, View v,
			int position, long id) {
		try {
			controlView.updateIconVisibility();

			// Selections caused by a touch in progress or by code (guiReady) do not schedule a
			// script run.
			if (controlView.hasPendingAction || controlView.guiReady) {
				;
			} else {
				ControlView.log("i", "gallery selected: " + position);

				// A new thread is started only when there is none or the previous one has stopped
				// running.
				boolean isReady = controlView.selectDelayThread == null || !controlView.selectDelayThread.running;
				if (isReady) {
					/* do not reset this thread until finished with previous -- */
					controlView.selectDelayThread = new DelayThread();
					controlView.selectDelayThread.configure(500, "");
					controlView.selectDelayThread.handler = controlView.galleryHandler;
					controlView.selectDelayThread.extra = position + "";
					controlView.selectDelayThread.start();
				} else {
					/* reuse existing thread -- do not reset */
					controlView.selectDelayThread.configure(500, "");
					controlView.selectDelayThread.extra = position + "";
				}
			}
			// guiReady covers one selection event only and is cleared after each one.
			controlView.guiReady = false;
		} catch (Exception e) {
			ControlView.log("e", "gallerySelect error: " + e.toString());
		}
	}

	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
