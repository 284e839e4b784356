/*
 * Sends the container's shortcut and activation broadcasts into the app through its manifest
 * receiver and checks the output. The output is either a launcher install or uninstall broadcast
 * whose shortcut intent targets one of the app's trampoline activities, or values written to the
 * "pref" preferences. install and uninstall build the requests, and send broadcasts one, drains
 * the main looper and async work, then returns the last matching broadcast the app sent. PKG and
 * runAsyncTasks are shared with the package's other test classes.
 */
package com.android.knoxlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1-3: the manifest's receiver turns the container's requests into launcher broadcasts and records activation results. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLauncherShortCutReceiverTest {

	/**
	 * The application id that trampoline components are expected to carry; it differs from the
	 * Java package com.android.knoxlauncher the classes live in.
	 */
	static final String PKG = "com.sec.android.app.knoxlauncher";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper and the AsyncTasks it queues, in turn, until neither has work left. */
	static void runAsyncTasks() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// round == 0 forces at least one pass even when the looper already looks idle, because
		// work may be waiting only on the AsyncTask executor.
		for (int round = 0; round == 0 || !main.isIdle(); round++) {
			// Caps the loop, so that work which keeps requeueing itself fails the test instead of
			// hanging it.
			assertTrue("still busy after 20 rounds", round < 20);
			main.idle();
			CountDownLatch latch = new CountDownLatch(1);
			// The serial executor runs tasks one at a time in order, so this latch task runs only
			// after every task queued before it has finished. Anything those tasks post back to
			// the main looper leaves it non-idle and causes another round.
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			assertTrue(latch.await(5, TimeUnit.SECONDS));
		}
	}

	private Intent send(Intent request, String launcherAction) throws InterruptedException {
		app.sendBroadcast(request);
		runAsyncTasks();
		Intent found = null;
		// Keeps the last match rather than the first, because broadcasts accumulate across sends
		// in one test and the latest request's result is wanted. Returns null when no broadcast
		// had the action.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (launcherAction.equals(sent.getAction())) {
				found = sent;
			}
		}
		return found;
	}

	private Intent install(String pkg, String cls) throws InterruptedException {
		Intent request = new Intent("knoxlauncher.com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra("EXTRA_COMPONENT_NAME", new ComponentName(pkg, cls))
				.putExtra("EXTRA_SHORTCUT_NAME", "Title")
				.putExtra("EXTRA_SHORTCUT_ICON", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		return send(request, "com.android.launcher.action.INSTALL_SHORTCUT");
	}

	private Intent uninstall(String pkg, String name) throws InterruptedException {
		Intent request = new Intent("knoxlauncher.com.android.launcher.action.UNINSTALL_SHORTCUT")
				.putExtra("EXTRA_PACKAGE_NAME", pkg)
				.putExtra("EXTRA_SHORTCUT_NAME", name);
		return send(request, "com.android.launcher.action.UNINSTALL_SHORTCUT");
	}

	private static ComponentName shortcutTarget(Intent launcherIntent) {
		// Throws NullPointerException if the launcher intent carries no shortcut intent.
		return ((Intent) launcherIntent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent();
	}

	@Test
	public void addShortcutAsksLauncherForTrampolineOfTarget() throws Exception {
		Intent sent = install("sec_container_1.com.android.email", "com.android.email.activity.Welcome");

		Intent shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The launcher is given a trampoline in PKG, not the container activity itself; the real
		// package and class travel as extras for the trampoline to read.
		assertEquals(new ComponentName(PKG, "com.android.knoxlauncher.ShortcutRunEmailActivity"), shortcut.getComponent());
		assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
		assertEquals("sec_container_1.com.android.email", shortcut.getStringExtra("EXTRA_PACKAGE_NAME"));
		assertEquals("com.android.email.activity.Welcome", shortcut.getStringExtra("EXTRA_ACTIVITY_NAME"));
		assertEquals("Title", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// A width of 4 shows that the request's bitmap was passed through as the icon.
		assertEquals(4, ((Bitmap) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
	}

	@Test
	public void removeShortcutAsksLauncherToRemoveTrampoline() throws Exception {
		Intent sent = uninstall("sec_container_1.com.android.email", "Email");

		// Removal, which gives only a package and a name, must point at the same trampoline that
		// install chose for that package.
		assertEquals(new ComponentName(PKG, "com.android.knoxlauncher.ShortcutRunEmailActivity"), shortcutTarget(sent));
		assertEquals("Email", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void mobileDeskAndOtherAppsGetTheirOwnTrampolines() throws Exception {
		ComponentName desk = new ComponentName(PKG, "com.android.knoxlauncher.ShortcutRunMobileDeskActivity");
		ComponentName other = new ComponentName(PKG, "com.android.knoxlauncher.ShortcutRunShortCutActivity");

		// Only the exact desk main class gets the desk trampoline; another desk class falls back
		// to the generic trampoline, like any other app.
		assertEquals(desk, shortcutTarget(install("sec_container_1.com.sds.mobiledesk", "com.sds.mobiledesk.main.MainMenuUI")));
		assertEquals(other, shortcutTarget(install("sec_container_1.com.sds.mobiledesk", "com.sds.mobiledesk.Other")));
		assertEquals(other, shortcutTarget(install("sec_container_1.com.android.contacts", "com.android.contacts.Main")));
		// Uninstall carries no class, so the desk package alone selects the desk trampoline.
		assertEquals(desk, shortcutTarget(uninstall("sec_container_1.com.sds.mobiledesk", "Desk")));
		assertEquals(other, shortcutTarget(uninstall("sec_container_1.com.android.contacts", "Contacts")));
	}

	@Test
	public void removalWithoutNameSendsNothing() throws Exception {
		// A missing name or a missing package suppresses the launcher broadcast, so send finds
		// none and returns null.
		assertNull(uninstall("sec_container_1.com.android.email", null));
		assertNull(uninstall(null, "Email"));
	}

	@Test
	public void activationResultIsRecorded() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.failed").putExtra("errorCode", 12));
		// Idling the main looper alone is expected to deliver the broadcast and finish the
		// receiver's write.
		shadowOf(Looper.getMainLooper()).idle();
		// Each default is the opposite of the expected value, so the assert fails if the key was
		// never written. As asserted, failure stores false under container_isfailure and success
		// stores true.
		assertFalse(pref.getBoolean("container_isfailure", true));
		assertEquals(12, pref.getInt("errorCode", 0));

		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.success"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pref.getBoolean("container_isfailure", false));
	}
}
