/*
 * Starts the three shortcut trampolines and the mode switch activity the way the home screen
 * would, against a package manager filled with container activities. Each trampoline is expected
 * to ask the container's auto-activator through startActivityForResult first. When the answer
 * arrives it either launches the target named in its extras in a new task, shows a toast, or
 * launches nothing, and it finishes in every case. open runs that handshake and returns what was
 * launched afterwards; installActivity makes targets resolvable. Activation failures recorded
 * through the receiver, and the agent package's resources, decide the toast text.
 */
package com.android.knoxlauncher;

import static com.android.knoxlauncher.ShortcutLauncherShortCutReceiverTest.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-10: the shortcut trampolines and the mode switch, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRunActivityTest {

	private static final String EMAIL = "sec_container_1.com.android.email";
	private static final String DESK = "sec_container_1.com.sds.mobiledesk";
	private static final String CONTACTS = "sec_container_1.com.android.contacts";
	private static final String CALENDAR = "sec_container_1.com.android.calendar";
	private static final String APPS = "sec_container_1.com.sec.android.app.knoxapps";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void installContainerApps() {
		installActivity(EMAIL, "com.android.email.activity.Welcome", true);
		installActivity(DESK, "com.sds.mobiledesk.main.MainMenuUI", true);
		installActivity(CONTACTS, "com.android.contacts.Main", true);
		installActivity(APPS, "com.sec.android.app.knoxapps.Main", true);
		// Container apps are exported; the agent activity is not, so it resolves but must not be
		// launched.
		installActivity("com.sec.knox.containeragent", "com.sec.knox.containeragent.Agent", false);
	}

	/** Installs a container app's activity, as the host has it. */
	static void installActivity(String pkg, String cls, boolean exported) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = cls;
		info.exported = exported;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
	}

	private static Intent shortcut(String pkg, String cls) {
		// The same extras the receiver puts on the launcher's shortcut intent, from which the
		// trampoline reads its target.
		return new Intent(Intent.ACTION_MAIN).putExtra("EXTRA_PACKAGE_NAME", pkg).putExtra("EXTRA_ACTIVITY_NAME", cls);
	}

	/** Starts the trampoline and answers the auto-activator's request with resultCode; returns what was launched. */
	private Intent open(Class<? extends Activity> trampoline, Intent shortcut, int resultCode, int requestCode) {
		// setup() runs create, start and resume, by which point the trampoline is expected to have
		// already asked for activation.
		Activity activity = Robolectric.buildActivity(trampoline, shortcut).setup().get();
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals("com.sec.knox.containeragent.autoactivator", request.getAction());
		// The request code comes from the activity's own for-result record: 1 for the e-mail and
		// desk trampolines, 991 for the generic one.
		assertEquals(requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Delivers the activator's answer to onActivityResult. The data is null, so the trampoline
		// must rely on its own extras.
		shadowOf(activity).receiveResult(request, resultCode, null);
		assertTrue(activity.isFinishing());
		// Null here means nothing was launched after the answer.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertLaunched(ComponentName target, Intent launched) {
		assertEquals(target, launched.getComponent());
		assertEquals(target.getPackageName(), launched.getStringExtra("EXTRA_PACKAGE_NAME"));
		assertEquals(target.getClassName(), launched.getStringExtra("EXTRA_ACTIVITY_NAME"));
		// The target must be started in a new task rather than in the finishing trampoline's.
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void emailShortcutLaunchesAfterActivation() {
		ComponentName target = new ComponentName(EMAIL, "com.android.email.activity.Welcome");
		assertLaunched(target, open(ShortcutRunEmailActivity.class, shortcut(EMAIL, target.getClassName()), Activity.RESULT_OK, 1));
	}

	@Test
	public void mobileDeskShortcutLaunchesAfterActivation() {
		ComponentName target = new ComponentName(DESK, "com.sds.mobiledesk.main.MainMenuUI");
		assertLaunched(target, open(ShortcutRunMobileDeskActivity.class, shortcut(DESK, target.getClassName()), Activity.RESULT_OK, 1));
	}

	@Test
	public void appShortcutLaunchesAfterActivation() {
		ComponentName target = new ComponentName(DESK, "com.sds.mobiledesk.main.MainMenuUI");
		// The generic trampoline also launches the desk main class when asked directly; only its
		// request code differs.
		assertLaunched(target, open(ShortcutRunShortCutActivity.class, shortcut(DESK, target.getClassName()), Activity.RESULT_OK, 991));
	}

	@Test
	public void recordedFailureShowsAgentMessageInsteadOfLaunching() throws Exception {
		Resources own = app.getResources();
		// ShadowPackageManager.resources supplies the Resources returned for a package, so the
		// agent's strings exist without installing the agent. This fake resolves only
		// password_check_system_failure, to a nonzero id, and returns the same text for any id.
		ShadowPackageManager.resources.put("com.sec.knox.containeragent",
				new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String type, String pkg) {
						return name.equals("password_check_system_failure") ? 0x7f0a0001 : 0;
					}

					@Override
					public String getString(int id) {
						return "Agent: password check failed";
					}
				});
		// ContainerAgentResource keeps the agent's resources in a static field. Clearing it makes
		// the next lookup fetch this fake instead of a value cached by an earlier test.
		forgetAgentResources();

		// With error code 71 recorded, the toast text comes from the agent's
		// password_check_system_failure string. With 5, further down, it is a built-in
		// unauthorized message.
		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.failed").putExtra("errorCode", 71));
		shadowOf(Looper.getMainLooper()).idle();
		// Even with RESULT_OK, a recorded failure stops the launch.
		assertNull(open(ShortcutRunEmailActivity.class, shortcut(EMAIL, "com.android.email.activity.Welcome"), Activity.RESULT_OK, 1));
		assertEquals("Agent: password check failed", ShadowToast.getTextOfLatestToast());
		assertNull(open(ShortcutRunShortCutActivity.class, shortcut(CONTACTS, "com.android.contacts.Main"), Activity.RESULT_OK, 991));
		assertEquals("Agent: password check failed", ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.failed").putExtra("errorCode", 5));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(open(ShortcutRunMobileDeskActivity.class, shortcut(DESK, "com.sds.mobiledesk.main.MainMenuUI"), Activity.RESULT_OK, 1));
		assertEquals("Device is unauthorized to access Knox Container.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAgentShowsBuiltInMessage() throws Exception {
		// With the agent package gone its resources can't be found, so code 71 falls back to the
		// app's own text.
		shadowOf(app.getPackageManager()).removePackage("com.sec.knox.containeragent");
		forgetAgentResources();
		app.sendBroadcast(new Intent("com.sec.knox.containeragent.activation.failed").putExtra("errorCode", 71));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(open(ShortcutRunEmailActivity.class, shortcut(EMAIL, "com.android.email.activity.Welcome"), Activity.RESULT_OK, 1));
		assertEquals("Password check system failure.", ShadowToast.getTextOfLatestToast());
	}

	private static void forgetAgentResources() throws Exception {
		// The field is private and static, so it is reached by reflection and set with a null
		// instance.
		Field cached = ContainerAgentResource.class.getDeclaredField("knoxContainerAgentResources");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void unknownUnexportedOrOwnTargetsAreNotLaunched() {
		// Three refusals: a target in the launcher's own package, a class absent from the package
		// manager, and an activity that exists but is not exported.
		assertNull(open(ShortcutRunEmailActivity.class, shortcut(PKG, "com.android.knoxlauncher.Secure_Activity"), Activity.RESULT_OK, 1));
		assertNull(open(ShortcutRunMobileDeskActivity.class, shortcut(DESK, "com.sds.mobiledesk.Missing"), Activity.RESULT_OK, 1));
		assertNull(open(ShortcutRunShortCutActivity.class, shortcut("com.sec.knox.containeragent", "com.sec.knox.containeragent.Agent"), Activity.RESULT_OK, 991));
		// None of these targets is contacts or calendar, so no bridge broadcast may be sent
		// either.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void cancelledActivationLaunchesNothing() {
		// A cancelled answer stops every trampoline, whatever its request code.
		assertNull(open(ShortcutRunEmailActivity.class, shortcut(EMAIL, "com.android.email.activity.Welcome"), Activity.RESULT_CANCELED, 1));
		assertNull(open(ShortcutRunMobileDeskActivity.class, shortcut(DESK, "com.sds.mobiledesk.main.MainMenuUI"), Activity.RESULT_CANCELED, 1));
		assertNull(open(ShortcutRunShortCutActivity.class, shortcut(CONTACTS, "com.android.contacts.Main"), Activity.RESULT_CANCELED, 991));
	}

	@Test
	public void containerAppsOpenWithoutActivator() {
		ComponentName target = new ComponentName(APPS, "com.sec.android.app.knoxapps.Main");
		// The container apps package skips the activator: its target is the first and only started
		// activity, and the trampoline finishes without waiting for any result.
		Activity activity = Robolectric.buildActivity(ShortcutRunShortCutActivity.class, shortcut(APPS, target.getClassName())).setup().get();
		assertLaunched(target, shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contactsAndCalendarGetBridgeBroadcastFirst() {
		// Calendar is installed only here, so it resolves for this test alone.
		installActivity(CALENDAR, "com.android.calendar.Main", true);
		open(ShortcutRunShortCutActivity.class, shortcut(CONTACTS, "com.android.contacts.Main"), Activity.RESULT_OK, 991);
		open(ShortcutRunShortCutActivity.class, shortcut(CALENDAR, "com.android.calendar.Main"), Activity.RESULT_OK, 991);
		// No other broadcast comes before them, so the contacts bridge action is first and
		// calendar's second, in the order the shortcuts were opened.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.sec.knox.containeragent.bridge.shortcut_contacts", sent.get(0).getAction());
		assertEquals("com.sec.knox.containeragent.bridge.shortcut_calendar", sent.get(1).getAction());
	}

	@Test
	public void switchModeAsksContainerSettings() {
		// The mode switch needs no extras; during setup it is expected to broadcast the change
		// with the mode flag true and then finish.
		Activity activity = Robolectric.buildActivity(Secure_Activity.class).setup().get();
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.sec.knox.containersettings.changemode", sent.getAction());
		assertTrue(sent.getBooleanExtra("com.sec.knox.containersettings.knox.mode", false));
		assertTrue(activity.isFinishing());
	}
}
