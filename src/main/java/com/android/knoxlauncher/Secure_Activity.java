/*
 * Blurred, untitled activity that fires a broadcast asking container settings to switch into
 * container mode, then closes at once.
 */
package com.android.knoxlauncher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class Secure_Activity extends Activity {


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        Intent mIntent = new Intent();
        mIntent.setAction("com.sec.knox.containersettings.changemode");
        mIntent.putExtra("com.sec.knox.containersettings.knox.mode", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with these.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent();
        try {
            this.startIntentSender(pi.getIntentSender(), i, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Called right after sending, so the activity never shows content of its own.
        this.finish();
    }
}
