/*
 * Handles boot-completed and time-zone-changed broadcasts: each starts HealthService with
 * ACTION_START and reports the event to native code. After boot, it also reopens HealthActivity
 * when kiosk mode is active.
 */
package com.belsavex.ichoice.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class SystemEventReceiver extends BroadcastReceiver {

	final static int SYSEVT_BOOT = 0;
	final static int SYSEVT_TIME_ZONE = 1;
	
	static native void OnSystemEvent (int nChange);
	
    @Override
    public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		
		if (strAction != null && ! strAction.equals("")){
			// -1 marks any other action, which is only logged.
			int nChange = -1;
			if (strAction.equals(Intent.ACTION_BOOT_COMPLETED))
				nChange = SYSEVT_BOOT;
			else if (strAction.equals(Intent.ACTION_TIMEZONE_CHANGED))
				nChange = SYSEVT_TIME_ZONE;
			
			Logger.str("SystemEventReceiver.onReceive(" + nChange + ")");
	
			if (nChange >= 0){	
				// An explicit class with ACTION_START takes the same start path in onStartCommand
				// as a normal start.
				context.startService((new Intent(HealthService.ACTION_START))
								  .setClass(context.getApplicationContext(), HealthService.class));
				
				OnSystemEvent(nChange);
				
				// A new task flag is needed because a receiver context has no activity task.
				if (nChange == SYSEVT_BOOT && HealthActivity.isKioskModeActive()){
				    Intent myIntent = new Intent(context, HealthActivity.class);
	                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(myIntent);
				}
			}
		}
    }
}
