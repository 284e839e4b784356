/*
 * Handles several unrelated broadcasts in one onReceive, each action compared case-insensitively.
 * Install and uninstall requests for container apps become standard launcher shortcut broadcasts
 * whose target is one of this app's trampoline activities. Activation results from the container
 * agent are stored in the "pref" preferences that ShortcutRunEmailActivity reads later. A
 * badge-service request or boot completion either starts ShortcutBadgeUpdateService or, if it is
 * already running, reloads badges directly.
 */
package com.android.knoxlauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ShortcutLauncherShortCutReceiver extends BroadcastReceiver
{
	private static String TAG = "ShortcutLauncherShortCutReceiver: ";
	
	@Override
	public void onReceive(Context context, Intent recv) 
	{
		LOG.i(TAG + "Receive broadcast: " + recv.getAction());
		ComponentName target = null;
		
		if(recv.getAction().equalsIgnoreCase("knoxlauncher.com.android.launcher.action.INSTALL_SHORTCUT")){
		
			target = recv.getParcelableExtra("EXTRA_COMPONENT_NAME");
			String pkgName = target.getPackageName();
			String className = target.getClassName();
			if(pkgName == null || className == null) {
				return;
			} 
			
			ComponentName cn = null;
			// Mobile desk MainMenuUI maps to the MobileDesk activity, email Welcome to the Email
			// activity, anything else to the generic shortcut activity; the real target travels in
			// the two extras below so the trampoline can launch it.
			if(pkgName.equals("sec_container_1.com.sds.mobiledesk") && className.equals("com.sds.mobiledesk.main.MainMenuUI")) {
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunMobileDeskActivity");
			} else if(pkgName.equals("sec_container_1.com.android.email") && className.equals("com.android.email.activity.Welcome")) {
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunEmailActivity");
			} else {
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunShortCutActivity");
			}

			// The shortcut is an ACTION_MAIN intent to one of this app's activities, not to the
			// container component itself.
			Intent shortCut = new Intent(Intent.ACTION_MAIN).setComponent(cn);

			shortCut.putExtra("EXTRA_PACKAGE_NAME", target.getPackageName());
			shortCut.putExtra("EXTRA_ACTIVITY_NAME", target.getClassName());
			
			String title = recv.getStringExtra("EXTRA_SHORTCUT_NAME");
			Bitmap iconBitmap = recv.getParcelableExtra("EXTRA_SHORTCUT_ICON");
			
			LOG.i(TAG + "CONTAINER_ADD_SHORTCUT_INTENT_FROM_KNOXLAUNCHER : " + title);
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCut);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			
			sendShortcutBroadcast(context, addIntent);
		}
		else if(recv.getAction().equalsIgnoreCase("knoxlauncher.com.android.launcher.action.UNINSTALL_SHORTCUT"))
		{

			String shortcutPkg = recv.getStringExtra("EXTRA_PACKAGE_NAME");
			if(shortcutPkg == null) {
				return;
			} 
			ComponentName cn = null;
			// Matches on package only, whereas install also checks the class; the rebuilt shortcut
			// intent holds only the component, without the target extras added at install.
			if(shortcutPkg.equals("sec_container_1.com.sds.mobiledesk")) {
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunMobileDeskActivity");
			} else if(shortcutPkg.equals("sec_container_1.com.android.email")){
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunEmailActivity");
			} else {
				cn = new ComponentName("com.sec.android.app.knoxlauncher", "com.android.knoxlauncher.ShortcutRunShortCutActivity");
			}
			

			Intent shortCut = new Intent(Intent.ACTION_MAIN).setComponent(cn);
			String shortcutName = recv.getStringExtra("EXTRA_SHORTCUT_NAME");
			
			// Without a name no uninstall broadcast is sent at all.
			if(shortcutName == null) {
				return;
			} 
			
			Intent removeIntent = new Intent();
			removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCut);
			removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			sendShortcutBroadcast(context, removeIntent);
		}


		// container_isfailure is stored false on failure and true on success;
		// ShortcutRunEmailActivity treats false as a failed activation and a missing key as
		// success.
		if(recv.getAction().equalsIgnoreCase("com.sec.knox.containeragent.activation.failed")) {
			// An intent lacking errorCode is recorded as 71, so the password-check message is
			// shown later.
			int errorCode = recv.getIntExtra("errorCode", 71); // 71 : CE_PASSWORD_CHECK_SYSTEM_FAILURE
			SharedPreferences pref = context.getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("container_isfailure", false);			
			editor.putInt("errorCode", errorCode);
			// commit writes synchronously, so the value is saved before onReceive returns.
			editor.commit();
		} else if(recv.getAction().equalsIgnoreCase("com.sec.knox.containeragent.activation.success")) {
			SharedPreferences pref = context.getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("container_isfailure", true);
			editor.commit();
		}
		
		if(recv.getAction().equalsIgnoreCase("com.android.knoxlauncher.ShortcutBadgeUpdateService") || recv.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
			// While the service runs, mResolver is already set, so the direct reloadBadges call
			// can use it.
			if(!ShortcutBadgeUpdateService.isServiceRunning()) {
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.android.knoxlauncher.ShortcutBadgeUpdateService.start");
				// setPackage makes the service intent explicit to this app.
				serviceIntent.setPackage(context.getPackageName());
				context.startService(serviceIntent);				
			} else {
				ShortcutBadgeUpdateService.reloadBadges();
			}
		}				
	}

	// Sends the launcher broadcast from a background task after a short delay
	private synchronized void sendShortcutBroadcast(final Context context, final Intent intent) {
		// The 100 ms sleep runs on a background thread, so onReceive returns before the launcher
		// broadcast goes out.
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				context.sendBroadcast(intent);
				return null;
			}
		};
		task.execute();
	}

}
