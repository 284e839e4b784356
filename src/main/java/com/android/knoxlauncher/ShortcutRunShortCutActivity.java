/*
 * Launches the app component named by the caller's EXTRA_PACKAGE_NAME and EXTRA_ACTIVITY_NAME
 * extras. For the knoxapps package it does this immediately; for any other package it first waits
 * for an activity answering the autoactivator action to return RESULT_OK. startShortcutActivity
 * reads a flag from the private "pref" preferences. When the flag is stored as false it shows an
 * error toast; otherwise it checks that the target is exported. For the contacts and calendar
 * packages it sends a bridge broadcast, then it starts the target through a PendingIntent.
 */
package com.android.knoxlauncher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

public class ShortcutRunShortCutActivity extends Activity {

	private final String TAG = "ShortcutRunShortCutActivity";
	/**
	 * Request code that matches the autoactivator result in onActivityResult to the request made
	 * in onCreate.
	 */
	private final int MOUNT_RESULT = 991;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The knoxapps package skips the autoactivator step, so its launch and finish both happen
        // inside onCreate and onActivityResult is never reached for it.
        if(getIntent().getStringExtra("EXTRA_PACKAGE_NAME").equals("sec_container_1.com.sec.android.app.knoxapps")) {
            startShortcutActivity();
            finish();
        } else {
            Intent intent = new Intent("com.sec.knox.containeragent.autoactivator");
            // Lets the intent reach components of packages that are in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            startActivityForResult(intent, MOUNT_RESULT);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOG.i(TAG, "onActivityResult resultCode = -1");
		if (requestCode == MOUNT_RESULT && resultCode == RESULT_OK) {
			startShortcutActivity();
		}
		// Runs for any result, including cancellation or another request code, so this activity
		// never stays open.
		finish();
	}

	private void startShortcutActivity() {
		try {
            SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
            // A missing key reads as true and takes the launch branch, so only an explicitly
            // stored false shows a toast.
            boolean isFailure = pref.getBoolean("container_isfailure", true);
            if (!isFailure) {
                int errorCode = pref.getInt("errorCode", 71);
                // Initialized before the message fields below are read.
                ContainerAgentResource.init(getApplicationContext());
                // 71 is the default for a missing code and selects the password-check message;
                // any other value gives the unauthorized-device message.
                if(errorCode == 71)
                    Toast.makeText(getApplicationContext(), ContainerAgentResource.FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), ContainerAgentResource.FEATURE_UNAUTHORIZED_DEVICE_MESSAGE, Toast.LENGTH_SHORT).show();
                finish();
            } else {
    			Intent intentData = this.getIntent();
    			String packageName = intentData.getStringExtra("EXTRA_PACKAGE_NAME");
    			String activityName = intentData.getStringExtra("EXTRA_ACTIVITY_NAME");
    			ComponentName cn = new ComponentName(packageName, activityName);
                // A component that is not exported, or that cannot be found, is not launched, and
                // no bridge broadcast is sent.
                if (!isExportedActivity(cn)) {
                    LOG.e(TAG, "error! start to launch container apps");
                    return;
                }
    
                // For contacts and calendar a package-specific bridge broadcast goes out before
                // the launch. Any other package sends no broadcast, and in every case the launch
                // follows.
                if (packageName.equals("sec_container_1.com.android.contacts")) {
                    Intent contactsIntent = new Intent("com.sec.knox.containeragent.bridge.shortcut_contacts");
                    contactsIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(contactsIntent);
                } else if (packageName.equals("sec_container_1.com.android.calendar")) {
                    Intent calendarIntent = new Intent("com.sec.knox.containeragent.bridge.shortcut_calendar");
                    calendarIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(calendarIntent);
                }
    
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(cn);
    
                intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
                intent.putExtra("EXTRA_ACTIVITY_NAME", activityName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    
                LOG.i(TAG, "Starting Application : " + packageName);
                // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent
                // is reused, with its extras replaced by these.
                PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent fillInIntent = new Intent();
                try {
                     // Mask and value are both NEW_TASK, so that flag stays set on the launch, and
                     // the empty fill-in intent adds nothing.
                     startIntentSender(pi.getIntentSender(), fillInIntent,
                             Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
                } catch (Exception e) {
                     e.printStackTrace();
                }
            }
        } catch (Exception e) {
			// Any other failure in the lookup, broadcasts or setup is only logged, and the launch
			// does not happen.
			LOG.e(TAG, "error! start to launch container apps");
		}
	}

	private boolean isExportedActivity(ComponentName cn) {
		try {
			// Flags 0 is enough because only the exported field is read; an unknown component
			// yields false.
			return getPackageManager().getActivityInfo(cn, 0).exported;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
