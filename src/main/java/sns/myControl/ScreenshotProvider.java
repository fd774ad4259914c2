/*
 * Every URI resolves to the same file: openFile ignores the URI and the requested mode and opens
 * the file read-only. getType always answers image/png, and query, insert, delete and update do
 * nothing, returning null or 0.
 */
package sns.myControl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Serves the private screenshot.png, read-only, to the viewer that ClientHandler starts with a read
 * grant on its content: URI.
 */
public final class ScreenshotProvider extends ContentProvider {

	static final String AUTHORITY = "sns.myControl.screenshot";
	static final String FILE = "screenshot.png";

	@Override
	public final boolean onCreate() {
		// Returning true reports a successful load; there is nothing to initialise.
		return true;
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// getFileStreamPath points into the app's private files directory; if the file is absent,
		// open throws FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(getContext().getFileStreamPath(FILE),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public final String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
