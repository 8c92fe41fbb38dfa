/*
 * Runs when boot completes and registers two alarms with AlarmManager. The first is a daily
 * inexact broadcast that triggers the script update check. The second, only when an auto backup is
 * configured, is a repeating wake-up alarm that starts AutoBackupService at the stored start time
 * and interval.
 */
package com.obnenor.onnandbup.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnenor.onnandbup.ext.keys.AutoBackup;
import com.obnenor.onnandbup.service.AutoBackupService;

public class OnBootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            init(context);
        }

    }

    private void init(Context ctx){
        Intent intent = new Intent();
        intent.setAction(UpdateCheckReciever.ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the daily check may wait until the device is next
        // awake; the first check is due at once.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, pi);

        if(AutoBackup.hasBackupSet(ctx)){
            Intent i = new Intent(ctx,AutoBackupService.class);
            pi = PendingIntent.getService(ctx,0,i,0);
            // RTC_WAKEUP wakes the device at the scheduled time, so the backup runs even while the
            // device sleeps.
            am.setRepeating(AlarmManager.RTC_WAKEUP,AutoBackup
                    .getStartTimeForBoot(ctx), AutoBackup.getInterval(ctx),pi);

        }

    }
}
