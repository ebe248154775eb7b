package com.belsavex.ichoice.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnozo.logger.Logger;

/**
 * Starts HealthService before notifying the native core, so the service is running or starting
 * whenever the core handles the alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.str("AlarmReceiver.onReceive()");
        //make sure our service is running
        context.startService(
                new Intent(HealthService.ACTION_START).setClass(context.getApplicationContext(), HealthService.class)
            );
        //notify core on alarm as well
        OnAlarm();
    }

    static native void OnAlarm();
}
