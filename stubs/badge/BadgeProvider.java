/*
 * Stand-in for the home screen's badge provider behind content://com.sec.badge/apps, which belongs to
 * another app and can't be had here. It keeps one SQLite table, apps(package, class, badgecount,
 * extraData), hands the caller's projection, selection and arguments to SQLite, and notifies the
 * URI's observers when a row is inserted or updated. Tests and the start example register it with
 * Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge").
 */
package badge;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BadgeProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE apps (package TEXT, class TEXT, badgecount INTEGER NOT NULL DEFAULT 0, extraData TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("apps", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("apps", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("apps", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes no badges");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
