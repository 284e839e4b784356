/*
 * Holds the badge content provider URI shared by the application, service and receiver.
 */
package com.android.knoxlauncher;

import android.net.Uri;

public class ShortcutConstants {
	public static final Uri BADGE_URI = Uri.parse("content://com.sec.badge/apps");
}
