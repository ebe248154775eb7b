package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void mainScreenShowsTheLayoutHandsTheViewThePointerAndStartsAndBindsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Device.createService(HealthService.class);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();

        HealthView view = activity.findViewById(R.id.main);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals("LayoutEngineView.Mouse(1, 0, 10, 20)", trace.calls("LayoutEngineView.Mouse").get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.edittext).getVisibility());
        assertEquals("LayoutEngineActivity.OnActivated(1, HealthActivity)", trace.calls("LayoutEngineActivity.OnActivated").get(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.ACTION_START, started.getAction());
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, trace.calls("Logger.log(\"HealthActivity::HealthServiceConnection::onServiceConnected()").size());
    }
}
