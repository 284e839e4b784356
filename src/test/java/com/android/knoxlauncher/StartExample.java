/*
 * Runs the app's main paths once, in order, and prints what each produced. A contacts shortcut
 * request becomes a launcher install, an activation success is recorded in preferences, and the
 * installed shortcut's trampoline asks the activator and then launches contacts. Finally, a boot
 * starts the badge service, which copies an e-mail badge. Each step feeds the next: the trampoline
 * is built from the shortcut intent the launcher broadcast carried, and the service from the
 * intent that boot started. Nothing is asserted, so a step that misbehaves shows up only in the
 * printed output.
 */
package com.android.knoxlauncher;

import static com.android.knoxlauncher.ShortcutLauncherShortCutReceiverTest.runAsyncTasks;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import badge.BadgeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric boots the app from its manifest and plays its host (the home screen, the
 * container agent, a container app, and the badge provider stand-in of stubs/).
 * Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
		ComponentName contacts = new ComponentName("sec_container_1.com.android.contacts", "com.android.contacts.Main");
		ShortcutRunActivityTest.installActivity(contacts.getPackageName(), contacts.getClassName(), true);

		app.sendBroadcast(new Intent("knoxlauncher.com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra("EXTRA_COMPONENT_NAME", contacts).putExtra("EXTRA_SHORTCUT_NAME", "Contacts"));
		runAsyncTasks();
		// Index 1 because the application's broadcast list holds the request sent above at index
		// 0, followed by the app's launcher install.
		Intent install = shadowOf(app).getBroadcastIntents().get(1);
		System.out.println("launcher got: " + install + " name=" + install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
				+ " shortcut=" + install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));

		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.success"));
		runAsyncTasks();
		System.out.println("activation recorded: " + app.getSharedPreferences("pref", Context.MODE_PRIVATE).getAll());

		// The trampoline receives exactly the intent the launcher would store, so it reads the
		// same extras a home-screen tap delivers.
		Activity trampoline = Robolectric.buildActivity(ShortcutRunShortCutActivity.class,
				install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().get();
		Intent activator = shadowOf(app).getNextStartedActivity();
		System.out.println("auto-activator asked: " + activator);
		// RESULT_OK, together with the success recorded above, lets the launch go ahead.
		shadowOf(trampoline).receiveResult(activator, Activity.RESULT_OK, null);
		System.out.println("launched: " + shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runAsyncTasks();
		Intent start = shadowOf(app).getNextStartedService();
		System.out.println("boot started: " + start);
		Robolectric.buildService(ShortcutBadgeUpdateService.class, start).create().startCommand(0, 1);
		ContentValues badge = new ContentValues();
		badge.put("package", "sec_container_1.com.android.email");
		badge.put("class", "com.android.email.activity.Welcome");
		badge.put("badgecount", 4);
		// A direct insert, since the table starts empty. The running service is expected to copy
		// the count onto the e-mail trampoline row once async work is drained.
		app.getContentResolver().insert(ShortcutConstants.BADGE_URI, badge);
		runAsyncTasks();
		// Looks up the copied row by the trampoline class alone.
		try (Cursor c = app.getContentResolver().query(ShortcutConstants.BADGE_URI, null, "class=?",
				new String[] { "com.android.knoxlauncher.ShortcutRunEmailActivity" }, null)) {
			System.out.println("badge mirrored: " + DatabaseUtils.dumpCursorToString(c));
		}
	}
}
