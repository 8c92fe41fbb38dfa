/*
 * Starts ScriptUpdateService each time the alarm broadcast registered at boot arrives with the
 * matching ACTION; any other action is ignored.
 */
package com.obnenor.onnandbup.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnenor.onnandbup.service.ScriptUpdateService;

public class UpdateCheckReciever extends BroadcastReceiver {

    /**
     * OnBootReciever builds its alarm intent from this constant, so both sides always use the same
     * string.
     */
    public static final String ACTION = "com.obnenor.onbackup.updatecheck";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("zzz","Update Chceck Reciverc on");

        if(action.equalsIgnoreCase(ACTION)){
            Intent i = new Intent(context,ScriptUpdateService.class);
            context.startService(i);
        }

    }
}
