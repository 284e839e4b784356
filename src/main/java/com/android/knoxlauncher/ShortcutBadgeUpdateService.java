/*
 * Keeps this launcher's shortcut badges in step with the badge provider while the service runs.
 * onStartCommand registers a content observer on the badge URI, and each change runs a background
 * reload that copies the two container apps' counts onto their shortcut rows. The static
 * isServiceRunning flag lets ShortcutLauncherShortCutReceiver choose between starting the service
 * and calling reloadBadges directly; onDestroy unregisters the observer and clears the flag. Every
 * static method depends on mResolver, which only onStartCommand assigns.
 */
package com.android.knoxlauncher;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

public class ShortcutBadgeUpdateService extends Service {

	private static ContentResolver mResolver;
	/**
	 * Static, so it resets to false whenever the process is recreated.
	 */
	private static boolean isServiceRunning = false;
	private static String[] BADGE_COLUMNS = { "package", "class", "badgecount" };
	private static String[] BADGE_COUNT_COLUMNS = { "badgecount"};

	/**
	 * Created with the service, so onChange is delivered on the thread that built the service.
	 */
	private Handler mHandler = new Handler();

	private final ContentObserver mBadgeObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			LOG.i("ShortcutBadgeUpdateService: ", "Badge DB changed.");

			// The reload queries and writes the provider, so it runs off the delivering thread; if
			// our own writes raise a change, the next pass finds equal counts and writes nothing.
			AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
				protected Void doInBackground(Void... params) {
					reloadBadges();
					return null;
				}
			};
			task.execute();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		LOG.e("ShortcutBadgeUpdateService: onDestroy()");
		mResolver.unregisterContentObserver(mBadgeObserver);
		setServiceRunning(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.e("ShortcutBadgeUpdateService: onStartCommand() START");
		
		setServiceRunning(true); 
		mResolver = getContentResolver();
		// true also reports changes to URIs beneath BADGE_URI.
		mResolver.registerContentObserver(ShortcutConstants.BADGE_URI, true, mBadgeObserver);
		
		// START_NOT_STICKY: a killed service is not restarted until another start request arrives.
		return Service.START_NOT_STICKY;
	}

	public static boolean isServiceRunning() {
		LOG.d("ShortcutBadgeUpdateService: isServiceRunning() = " + isServiceRunning);
		return isServiceRunning;
	}

	public static void setServiceRunning(boolean isServiceRunning) {
		ShortcutBadgeUpdateService.isServiceRunning = isServiceRunning;
		LOG.d("ShortcutBadgeUpdateService: setServiceRunning(" + isServiceRunning +")");
	}

	public static void reloadBadges() {
		LOG.i("ShortcutBadgeUpdateService: ", "Shortcut Badge reloaded.");
		
		// Two separate scans, one per source app, each stopping at its first matching row, so a
		// later duplicate row for the same component is never read.
		Cursor c = mResolver.query(ShortcutConstants.BADGE_URI, BADGE_COLUMNS, null, null, null);
		if (c != null) {
			try {
				while ( c.moveToNext() ) {
					String pkgName = c.getString(0);
					String className = c.getString(1);
					int badgeCount = c.getInt(2);

					if (pkgName != null && className != null) {
						if(pkgName.compareTo("sec_container_1.com.android.email") == 0 && className.compareTo("com.android.email.activity.Welcome") == 0) {
							writeBadges("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunEmailActivity", badgeCount); 
							break;
						} 
					} 
				}
			} finally {
				c.close();
			}
		}

		c = mResolver.query(ShortcutConstants.BADGE_URI, BADGE_COLUMNS, null, null, null);
		if (c != null) {
			try {
				while ( c.moveToNext() ) {
					String pkgName = c.getString(0);
					String className = c.getString(1);
					int badgeCount = c.getInt(2);

					if (pkgName != null && className != null) {
						if(pkgName.compareTo("sec_container_1.com.sds.mobiledesk") == 0 && className.compareTo("com.sds.mobiledesk.main.MainMenuUI") == 0) {
							writeBadges("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunMobileDeskActivity", badgeCount); 
							break;
						} 
					}
				}
			} finally {
				c.close();
			}
		}

	}

	/**
	 * Synchronized on the class so a reload from the observer task and one from the receiver
	 * cannot interleave their check-then-write steps.
	 */
	private static synchronized void writeBadges(String packageName, String className, int badgeCnt) {

		ContentValues mValues = new ContentValues();
		String[] mWhereValues = new String[2];

		LOG.d("ShortcutBadgeUpdateService: ", "updateBadgeCounts, app[" + packageName + "] have " + badgeCnt
				+ " badges");

		mValues.clear();
		mValues.put("badgecount", badgeCnt);
		mWhereValues[0] = packageName;
		mWhereValues[1] = className;

		// Matches on class only; any returned row that already holds the new count ends the method
		// without writing.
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

		int updateCount = mResolver.update(ShortcutConstants.BADGE_URI, mValues,
				"package=? AND class=?", mWhereValues);

		// Zero rows updated means the shortcut has no row yet; new rows here also carry the
		// extraData value, unlike the insert in ShortcutApplication.
		if (updateCount == 0) {
			mValues.put("package", packageName);
			mValues.put("class", className);
			mValues.put("extraData", "base_extra_badge");
			mResolver.insert(ShortcutConstants.BADGE_URI, mValues);
		}
		mValues.clear();
		mWhereValues[0] = mWhereValues[1] = null;
		return;
	}
}
