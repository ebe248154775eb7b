/*
 * Installs a process-wide uncaught exception handler that writes the exception, its stack and
 * every chained cause to Logger. When an Activity is registered, the handler schedules that
 * Activity to relaunch about one second later and halts the process. Otherwise it passes the
 * exception to whichever default handler was in place when it was constructed. installHandler must
 * run before a crash to take effect, and repeated calls reuse the existing instance.
 */
package com.dalnozo.logger;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SpbExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler 
{
	/**
	 * Previous default handler, captured at construction and used for delegation when no restart
	 * target is set.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Activity restartActivity;

	public SpbExceptionHandler()
	{
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.restartActivity = null;
	}

	public SpbExceptionHandler(Activity thisAct)
	{
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.restartActivity = thisAct;
	}
	
	private void logExceptionInfo(Throwable e)
	{
		if(e != null)
		{
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			for(StackTraceElement ste : stackTraceElements)
			{
				Logger.str(ste.toString());
			}
		}
		
	}
	
	/**
	 * Walks the getCause chain recursively, logging a marker line and the stack of each cause.
	 */
	private void causeException(Throwable cause)
	{
		if(cause != null)
		{
			Logger.str("Caused by: ");
			logExceptionInfo(cause);
			causeException(cause.getCause());
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) 
	{
		logException(throwable);
		if(this.restartActivity != null)
		{
			Logger.str("SpbExceptionHandler: planning to restart activity");
			Intent intent = new Intent(this.restartActivity, this.restartActivity.getClass());
			// NEW_TASK is required to start an Activity from a non-Activity context, and CLEAR_TOP
			// together with CLEAR_TASK makes the relaunch begin on a fresh task.
			int flags = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP 
					     | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(flags);

			Context ctx = this.restartActivity.getApplication().getBaseContext();
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, intent.getFlags());
			AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			// The alarm fires 1000 ms from now; halt(2) then ends the process immediately without
			// running shutdown hooks, so the relaunch depends on the alarm the system holds.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1*1000, pendingIntent);
			Runtime.getRuntime().halt(2);
		}
		else
		{
			this.defaultUEH.uncaughtException(thread, throwable);
		}
	}

	
	private void logException(Throwable e)
	{
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		Logger.str("SpbApp unhandled exception trace --**-- start");
		Logger.str(e.getMessage());
		Logger.str(e + "");
		for(StackTraceElement ste : stackTraceElements)
		{
			Logger.str(ste.toString());
		}
		causeException(e.getCause());
		Logger.str("SpbApp unhandled exception trace --**-- end");
	}
    
    public static void installHandler()
    {
		final Thread.UncaughtExceptionHandler curHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(curHandler instanceof SpbExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler());
    }
    
    /**
     * If a handler of this class is already installed, only its restart target is replaced, so
     * handlers never stack; the no-argument overload leaves an existing target unchanged.
     */
    public static void installHandler(Activity thisAct)
    {
		final Thread.UncaughtExceptionHandler curHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(curHandler instanceof SpbExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler(thisAct));
		else
			((SpbExceptionHandler)Thread.getDefaultUncaughtExceptionHandler()).restartActivity = thisAct;
    }
}
