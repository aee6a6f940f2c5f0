package stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Base of the stand-ins' content providers (the Pebble app's state, the test's contacts): they
 * only answer queries.
 */
public abstract class QueryProvider extends ContentProvider {
	public boolean onCreate() {
		return true;
	}

	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts are dropped and give null, unlike Android's contacts provider, which stores the row
	 * and returns its Uri.
	 */
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
