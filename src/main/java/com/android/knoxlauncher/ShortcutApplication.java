/*
 * At process start, copies the badge counts of two container apps from the badge content provider
 * onto this launcher's matching shortcut activities. reloadBadges scans every provider row and
 * hands each match to writeBadges, which skips an unchanged count, otherwise updates the existing
 * row or inserts a new one.
 */
package com.android.knoxlauncher;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public class ShortcutApplication extends Application {

	/**
	 * Set in onCreate and used by both methods, so neither may run before onCreate.
	 */
	private static ContentResolver mResolver;

	private static String[] BADGE_COLUMNS = { "package", "class", "badgecount" };
	private static String[] BADGE_COUNT_COLUMNS = { "badgecount" };

	@Override
	public void onCreate() {
		super.onCreate();
		mResolver = getContentResolver();
		reloadBadges();
	}

	private void reloadBadges() {
		LOG.i("ShortcutApplication", "Shortcut Badge reloaded.");

		Cursor c = mResolver.query(ShortcutConstants.BADGE_URI, BADGE_COLUMNS, null, null, null);
		if (c != null) {
			while ( c.moveToNext() ) {
				String pkgName = c.getString(0);
				String className = c.getString(1);
				int badgeCount = c.getInt(2);

				if (pkgName != null && className != null) {
					// Each recognized container component maps to one shortcut activity; every
					// other row is ignored.
					if(pkgName.compareTo("sec_container_1.com.sds.mobiledesk") == 0 && className.compareTo("com.sds.mobiledesk.main.MainMenuUI") == 0) {
						writeBadges("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunMobileDeskActivity", badgeCount); 
					} 
					if(pkgName.compareTo("sec_container_1.com.android.email") == 0 && className.compareTo("com.android.email.activity.Welcome") == 0) {
						writeBadges("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunEmailActivity", badgeCount); 
					}
				}
			}

			c.close();
		}

	}


	private void writeBadges(String packageName, String className, int badgeCnt) {
		ContentValues mValues = new ContentValues();
		String[] mWhereValues = new String[2];

		LOG.d("ShortcutApplication", "updateBadgeCounts, app[" + packageName + "] have " + badgeCnt
				+ " badges");

		mValues.clear();
		mValues.put("badgecount", badgeCnt);
		mWhereValues[0] = packageName;
		mWhereValues[1] = className;

		// Matches on class only, not package; any returned row already holding the new count ends
		// the method without writing.
		Cursor c = mResolver
				.query(ShortcutConstants.BADGE_URI, BADGE_COUNT_COLUMNS, "class=?", new String[] { className }, null);
		try {
			if (c != null) {
				while (c.moveToNext()) {
					int oldbadgeCount = c.getInt(0);
					// Nothing to write when the stored count is already current
					if (oldbadgeCount == badgeCnt) {
						return;
					}
				}
			}
		} finally {
			if(c!=null) {
				c.close();
			}
		}

		// update returns the number of rows changed; zero means no row yet exists for this package
		// and class, so one is inserted with the count and both keys.
		int updateCount = mResolver.update(ShortcutConstants.BADGE_URI, mValues,
				"package=? AND class=?", mWhereValues);

		if (updateCount == 0) {
			mValues.put("package", packageName);
			mValues.put("class", className);
			mResolver.insert(ShortcutConstants.BADGE_URI, mValues);
		}
		mValues.clear();
		mWhereValues[0] = mWhereValues[1] = null;
		return;
	}
}
