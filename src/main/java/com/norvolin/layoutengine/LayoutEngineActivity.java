/*
 * Runs a native layout engine's activity side: lifecycle, back, menu and a periodic tick are all
 * forwarded to native code addressed by m_nNativePtr. On resume a Timer thread fires every 15 ms
 * and posts DrawingTask to the handler. The volatile busy flag keeps at most one such post pending
 * until DrawingTask has run the native timer call and cleared it. On pause any open edit in the
 * view is closed, the timer is stopped if isPauseTimersOnDeactivate allows, and native code is
 * told last.
 */
package com.norvolin.layoutengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.WindowManager;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class LayoutEngineActivity extends Activity
{
    public static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 10;
    public static final int REQUEST_STORAGE_PERMISSIONS = 11;

    protected long m_nNativePtr = 0;
    protected LayoutEngineView m_view = null;
    private Timer m_timer = null;
    /**
     * Set on the timer thread and cleared on the handler's thread, so it is volatile to keep the
     * write visible across them; ticks that arrive while it is true are dropped, not queued.
     */
    private volatile boolean m_bBusy = false;
    Handler m_handler = new Handler();
    DrawingTask m_drawingTask = new DrawingTask();

    protected void onActivated() {OnActivated(m_nNativePtr,this);}
    protected void onDeactivated() {OnDeactivated(m_nNativePtr);}
    protected boolean onTimer() {return OnTimer(m_nNativePtr);}
    protected boolean onBack() {return OnBack(m_nNativePtr);}
    protected boolean onMenu() {return OnMenu(m_nNativePtr);}
    /**
     * Returning false keeps the timer running across pause, and the null check in onResume then
     * stops a second timer from being started.
     */
    protected boolean isPauseTimersOnDeactivate() {return true;} // should we stop timers on paused/resumed

    private static native void OnActivated(long nNativePtr, Object that);
    private static native void OnDeactivated(long nNativePtr);
    private static native boolean OnTimer(long nNativePtr);
    private static native boolean OnBack(long nNativePtr);
    private static native boolean OnMenu(long nNativePtr);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.str("Activity.onCreate");
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy()
    {
        Logger.str("Activity.onDestroy");
        super.onDestroy();
    }

    protected void onResume()
    {
        Logger.str("Activity.onResume, elapsedRealtime = " + SystemClock.elapsedRealtime());
        super.onResume();
        if(m_timer == null)
        {
            Logger.str("STARTING main timer");
            m_timer = new Timer("LayoutEngineActivityMainTimer");
            m_timer.schedule(new TimerTask()
            {
                @Override public void run()
                {
                    if(!m_bBusy)
                    {
                        m_bBusy = true;
                        // The native tick runs on the handler's thread rather than on the Timer
                        // thread.
                        m_handler.post(m_drawingTask);
                    }
                }
            }, 15, 15);
        }
        BtMan.resume();
        onActivated();
    }

    protected void onPause()
    {
        Logger.str("Activity.onPause, elapsedRealtime = " + SystemClock.elapsedRealtime());
        super.onPause();
        if(m_view != null)
            m_view.FinishEditing(false);
        if(isPauseTimersOnDeactivate())
        {
            Logger.str("STOPPING main timer");
            if(m_timer!=null)
                m_timer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so clearing it lets the next
            // onResume build a fresh one.
            m_timer = null;
        }
        onDeactivated();
    }

    @Override public void onBackPressed()
    {
        // The activity finishes only when neither the view (by closing an open editor) nor native
        // code claims the press; with no view, native code is not asked at all.
        if(m_view == null || (!m_view.onBack() && !onBack()))
        {
            // The OK result goes to the parent activity when this one is embedded, otherwise to
            // this activity.
            Intent intent = new Intent();
            (getParent() == null ? this : getParent()).setResult(RESULT_OK, intent);
            finish();
            super.onBackPressed();
        }
    }

    // MENU
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu key is handed to native code, and returning false means no platform menu is
        // built.
        onMenu();
        return false; // menu is not displayed in that way
    }

    // fullscreen mode
    void setFullscreen(boolean bSet)
    {
        // Only the FLAG_FULLSCREEN bit is toggled, and the attributes must be set back on the
        // window for the change to apply.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if(bSet)
            attrs.flags |=  WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
   }

    public void exit()
    {
        finish();
    }

    class DrawingTask implements Runnable
    {
        @Override public void run()
        {
            onTimer();
            m_bBusy = false;
        }
    }
}
