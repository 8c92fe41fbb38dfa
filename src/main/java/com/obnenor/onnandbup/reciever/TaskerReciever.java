/*
 * Forwards a plug-in fire-setting broadcast to AutoBackupService, passing the plug-in bundle as
 * the "data" extra; without a bundle nothing starts.
 */
package com.obnenor.onnandbup.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnenor.onnandbup.service.AutoBackupService;

public class TaskerReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equalsIgnoreCase(intent.getAction()))
        {
            if (intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE") != null)
            {
                Bundle data = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                Intent i = new Intent(context,AutoBackupService.class);
                // The service treats a non-null "data" bundle as a plug-in run: it skips the
                // charging gate and reads every setting from the bundle.
                i.putExtra("data",data);
                context.startService(i);
            }
        }
    }
}
