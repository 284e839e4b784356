/*
 * Checks that badge counts the container e-mail and mobile desk apps store in the badge provider
 * are copied onto the launcher's own rows, keyed by PKG and the trampoline shortcut classes. Each
 * test gets a freshly registered provider and a cleared service-running flag. It writes source
 * rows through setBadge, then triggers a copy in one of three ways: boot plus the refresh
 * broadcast, the running service's observer, or Application.onCreate. It then reads the copied row
 * back through badge. runAsyncTasks, shared from the receiver test, drains the main looper and the
 * AsyncTask queue so that asynchronous copies have finished before anything is asserted.
 */
package com.android.knoxlauncher;

import static com.android.knoxlauncher.ShortcutLauncherShortCutReceiverTest.PKG;
import static com.android.knoxlauncher.ShortcutLauncherShortCutReceiverTest.runAsyncTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import badge.BadgeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 4-6: badge counts of the container e-mail and mobile desk apps mirrored onto their shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutBadgeTest {

	/**
	 * Source rows are keyed by a container package and its activity class. The copied rows use PKG
	 * as package and the trampoline class names below as class.
	 */
	private static final String EMAIL = "sec_container_1.com.android.email";
	private static final String EMAIL_CLASS = "com.android.email.activity.Welcome";
	private static final String DESK = "sec_container_1.com.sds.mobiledesk";
	private static final String DESK_CLASS = "com.sds.mobiledesk.main.MainMenuUI";
	private static final String EMAIL_SHORTCUT = "com.android.knoxlauncher.ShortcutRunEmailActivity";
	private static final String DESK_SHORTCUT = "com.android.knoxlauncher.ShortcutRunMobileDeskActivity";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Before
	public void registerBadgeProvider() {
		// The running flag is static, so it can carry over from an earlier test. Clearing it first
		// keeps one test's started service from making the next test look already running.
		ShortcutBadgeUpdateService.setServiceRunning(false);
		// Registered before each test so that ShortcutConstants.BADGE_URI reaches a provider at
		// all; every resolver call in this class goes through it.
		Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
	}

	/** What the container apps' side does: sets a badge count in the provider. */
	private void setBadge(String pkg, String cls, int count) {
		ContentValues values = new ContentValues();
		values.put("badgecount", count);
		// Update first and insert only when no row matched. A second call for the same pair then
		// changes the count instead of adding a duplicate row, which badge's at-most-one check
		// would reject.
		if (resolver.update(ShortcutConstants.BADGE_URI, values, "package=? AND class=?", new String[] { pkg, cls }) == 0) {
			values.put("package", pkg);
			values.put("class", cls);
			resolver.insert(ShortcutConstants.BADGE_URI, values);
		}
	}

	/** The badge count of the launcher row for cls, or null when there is none. */
	private Integer badge(String pkg, String cls) {
		try (Cursor c = resolver.query(ShortcutConstants.BADGE_URI, new String[] { "badgecount" },
				"package=? AND class=?", new String[] { pkg, cls }, null)) {
			// More than one matching row means the copy added a duplicate instead of updating the
			// existing row.
			assertTrue(c.getCount() <= 1);
			// Null when no row exists, which lets a test tell a row that was never copied from a
			// count of 0.
			return c.moveToFirst() ? c.getInt(0) : null;
		}
	}

	private ServiceController<ShortcutBadgeUpdateService> startServiceOnBoot() throws Exception {
		// Boot goes out as a broadcast and the main looper is idled, so the manifest's receiver
		// runs and records its service start.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The started intent is resolved through the package manager, proving it names this
		// service in PKG rather than merely being some service start.
		assertEquals(new ComponentName(PKG, ShortcutBadgeUpdateService.class.getName()),
				app.getPackageManager().resolveService(started, 0).getComponentInfo().getComponentName());
		// Flags 0 and start id 1; the controller runs onCreate and then onStartCommand in that
		// order.
		return Robolectric.buildService(ShortcutBadgeUpdateService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void bootStartsBadgeService() throws Exception {
		startServiceOnBoot();
		assertTrue(ShortcutBadgeUpdateService.isServiceRunning());
	}

	@Test
	public void refreshReloadsBadgesWhenServiceRuns() throws Exception {
		setBadge(EMAIL, EMAIL_CLASS, 5);
		startServiceOnBoot();
		// Right after the start, with no async work drained, no copied row exists yet; the count
		// of 5 appears only after the refresh below.
		assertNull(badge(PKG, EMAIL_SHORTCUT));

		app.sendBroadcast(new Intent("com.android.knoxlauncher.ShortcutBadgeUpdateService"));
		runAsyncTasks();
		// The service is already running, so the refresh must be handled without starting the
		// service again.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Integer.valueOf(5), badge(PKG, EMAIL_SHORTCUT));
	}

	@Test
	public void serviceMirrorsBadgeChangesUntilDestroyed() throws Exception {
		ServiceController<ShortcutBadgeUpdateService> service = startServiceOnBoot();
		setBadge(EMAIL, EMAIL_CLASS, 3);
		setBadge(DESK, DESK_CLASS, 4);
		// Both source rows are written while the service runs; the provider's change notifications
		// are expected to drive both copies once async work is drained.
		runAsyncTasks();
		assertEquals(Integer.valueOf(3), badge(PKG, EMAIL_SHORTCUT));
		assertEquals(Integer.valueOf(4), badge(PKG, DESK_SHORTCUT));

		setBadge(EMAIL, EMAIL_CLASS, 7);
		runAsyncTasks();
		assertEquals(Integer.valueOf(7), badge(PKG, EMAIL_SHORTCUT));

		// After destroy the flag must drop and the copying must stop: the later count of 9 leaves
		// the copied 7 unchanged.
		service.destroy();
		assertFalse(ShortcutBadgeUpdateService.isServiceRunning());
		setBadge(EMAIL, EMAIL_CLASS, 9);
		runAsyncTasks();
		assertEquals(Integer.valueOf(7), badge(PKG, EMAIL_SHORTCUT));
	}

	@Test
	public void appStartMirrorsBadges() {
		setBadge(EMAIL, EMAIL_CLASS, 3);
		setBadge(DESK, DESK_CLASS, 4);
		// No async work is drained before the asserts, so the copy on onCreate is expected to
		// complete synchronously.
		app.onCreate();
		assertEquals(Integer.valueOf(3), badge(PKG, EMAIL_SHORTCUT));
		assertEquals(Integer.valueOf(4), badge(PKG, DESK_SHORTCUT));
	}

	@Test
	public void unchangedAndOtherBadgesAreNotWritten() {
		setBadge(EMAIL, EMAIL_CLASS, 3);
		// Another e-mail class and a contacts row are not copied; only the two known package and
		// class pairs are.
		setBadge(EMAIL, "com.android.email.activity.Other", 6);
		setBadge("sec_container_1.com.android.contacts", "com.android.contacts.Main", 2);
		app.onCreate();
		// A one-element array lets the anonymous observer count into a captured final variable.
		int[] writes = { 0 };
		// A null handler makes onChange run directly on the notifying thread, so counts are
		// visible without idling. The observer is registered after the first copy, so only the
		// second onCreate is counted. An update that matches a row notifies even when its values
		// are equal, so zero means the unchanged count was skipped, not rewritten.
		resolver.registerContentObserver(ShortcutConstants.BADGE_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				writes[0]++;
			}
		});

		app.onCreate();
		assertEquals(0, writes[0]);
		try (Cursor c = resolver.query(ShortcutConstants.BADGE_URI, null, null, null, null)) {
			// Four rows: the three source rows plus the one copied e-mail shortcut row. There is
			// no row for the other class or for contacts, and none for the desk shortcut, whose
			// source was never set.
			assertEquals(4, c.getCount());
		}
	}
}
