/*
 * Trampoline that a shortcut opens: it first asks the container agent to auto-activate through
 * startActivityForResult, and only on RESULT_OK reads the activation outcome stored by
 * ShortcutLauncherShortCutReceiver. A recorded failure shows a toast with ContainerAgentResource's
 * message for the error code; otherwise the real container activity named in the shortcut's extras
 * is launched through a PendingIntent. The activity finishes as soon as the result arrives.
 */
package com.android.knoxlauncher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class ShortcutRunEmailActivity extends Activity {
	private final String TAG = "ShortcutRunEmailActivity";
	private final int MOUNT_RESULT = 1;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = new Intent("com.sec.knox.containeragent.autoactivator");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			startActivityForResult(intent, MOUNT_RESULT);
		}

	@Override
		protected void onActivityResult (int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			// A cancelled or failed activation launches nothing.
			if(requestCode == MOUNT_RESULT && resultCode == RESULT_OK) {
				startShortcutActivity();
			}
			// Runs for every result, including cancellation, so the trampoline never stays on
			// screen.
			ShortcutRunEmailActivity.this.finish();
			return;
		}

	private void startShortcutActivity() {
		try {
			SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
			// Defaults to true, so a missing activation record counts as success.
			boolean isFailure = pref.getBoolean("container_isfailure", true);
			if(!isFailure) {
				int errorCode = pref.getInt("errorCode", 71); 
				// Must run before the message fields are read; until then they are still empty
				// strings.
				ContainerAgentResource.init(this.getApplicationContext());
				if(errorCode == 71) { // CE_PASSWORD_CHECK_SYSTEM_FAILURE
					Toast.makeText(this.getApplicationContext(), ContainerAgentResource.FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show();  
				} else{
					Toast.makeText(this.getApplicationContext(), ContainerAgentResource.FEATURE_UNAUTHORIZED_DEVICE_MESSAGE, Toast.LENGTH_SHORT).show();  
				}
				this.finish();
			} else {
				Intent intentData = getIntent();
				final String packageName = intentData.getStringExtra("EXTRA_PACKAGE_NAME");
				final String activityName = intentData.getStringExtra("EXTRA_ACTIVITY_NAME");
				// Refuses a target inside this package, so a shortcut cannot point back at one of
				// this app's own activities.
				if (packageName == null || activityName == null || packageName.equals(getPackageName())) {
					LOG.e(TAG, "invalid shortcut target : " + packageName);
					return;
				}

				ComponentName cn = new ComponentName(packageName, activityName);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(cn);
				intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
				intent.putExtra("EXTRA_ACTIVITY_NAME", activityName);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				LOG.i(TAG, "Starting Application : " + packageName);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
				// replaces its extras with this launch's target.
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent i = new Intent();

				try {
					this.startIntentSender(pi.getIntentSender(), i, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			LOG.e(TAG, "error! start to launch container apps");		
		}
	}
}
