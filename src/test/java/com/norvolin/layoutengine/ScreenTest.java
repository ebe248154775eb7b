/*
 * Drives HealthActivity under Robolectric and checks, through the calls the NativeTrace rule
 * records, that lifecycle steps, a timer, touches, the options menu and back presses are passed on
 * as the expected calls. It also checks that the activity's LayoutEngineView opens, configures,
 * reports and closes its EditText edit box. setUp creates the HealthService, then builds and
 * resumes the activity, and keeps the view and edit box the tests act on. The trace's answer
 * method sets what a traced call returns, and the back test uses it to choose whether the activity
 * finishes.
 */
package com.norvolin.layoutengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belsavex.ichoice.diary.Device;
import com.belsavex.ichoice.diary.HealthActivity;
import com.belsavex.ichoice.diary.HealthService;
import com.belsavex.ichoice.diary.NativeTrace;
import com.belsavex.ichoice.diary.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private ActivityController<HealthActivity> controller;
    private HealthActivity activity;
    private LayoutEngineView view;
    private EditText edit;

    @Before
    public void setUp() {
        // Runs before buildActivity, so the service already exists for the whole create, start and
        // resume run that setup() drives.
        Device.createService(HealthService.class);
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.main);
        edit = activity.findViewById(R.id.edittext);
    }

    @Test
    public void lifecycleTimerAndTouchesReachTheCore() throws Exception {
        // The activity is started once during setUp, so exactly one OnActivated is expected here.
        assertEquals(1, trace.calls("LayoutEngineActivity.OnActivated(1, HealthActivity)").size());
        // Waits on the real clock and then runs the main looper's pending tasks. At least one
        // OnTimer must have been made by then, and the test leaves the exact count open.
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trace.calls("LayoutEngineActivity.OnTimer(1)").isEmpty());

        // Android's action codes pass through unchanged (DOWN 0, UP 1, MOVE 2), so the expected
        // list reads 0, 2, 1 in dispatch order, each with its own event's coordinates. The leading
        // 1 is the same in every call the test expects.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 7, 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 10, 0));
        assertEquals("[LayoutEngineView.Mouse(1, 0, 5, 6), LayoutEngineView.Mouse(1, 2, 7, 8), LayoutEngineView.Mouse(1, 1, 9, 10)]",
                trace.calls("LayoutEngineView.Mouse").toString());

        // Counted first, since setUp may already have made OnMenu calls; opening the menu must add
        // exactly one.
        int menus = trace.calls("LayoutEngineActivity.OnMenu(1)").size();
        activity.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(menus + 1, trace.calls("LayoutEngineActivity.OnMenu(1)").size());

        ((LayoutEngineActivity) activity).setFullscreen(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ((LayoutEngineActivity) activity).setFullscreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Pausing alone must give exactly one OnDeactivated.
        controller.pause();
        assertEquals(1, trace.calls("LayoutEngineActivity.OnDeactivated(1)").size());
    }

    @Test
    public void backFinishesOnlyWhenTheCoreLeavesIt() {
        // With OnBack answering true, the back press is taken over and the activity stays open.
        // With false, the activity finishes, and both presses must reach OnBack.
        trace.answer("OnBack", true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        trace.answer("OnBack", false);
        activity.onBackPressed();
        assertEquals(2, trace.calls("LayoutEngineActivity.OnBack(1)").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editBoxTakesTheRulesSendsTheTextAndCloses() {
        int number = LayoutEngineView.ECO_NUMBER | LayoutEngineView.ECO_MULTILINE;
        // The rectangle 10,20 to 110,60 must give a 100 by 40 box at left 10, with a top margin
        // one less than the top, 19. A second StartEditing while this box is open must return
        // false.
        assertTrue(view.StartEditing(10, 20, 110, 60, "4", 0xff000000, 0, number, 3));
        assertFalse(view.StartEditing(0, 0, 10, 10, "", 0, 0, 0, 0));

        assertEquals(View.VISIBLE, edit.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals("100x40 at 10,19", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
        // ECO_NUMBER with ECO_MULTILINE must map to the number class plus the multi-line flag, and
        // the last argument, 3, must become the first filter's length limit.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit.getInputType());
        assertEquals(3, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());

        // Each change must be sent at once with false. IME_ACTION_DONE must send the same text
        // again with true and hide the box.
        edit.setText("42");
        assertEquals("LayoutEngineView.SetText(1, \"42\", false)", last("LayoutEngineView.SetText"));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("LayoutEngineView.SetText(1, \"42\", true)", last("LayoutEngineView.SetText"));
        assertEquals(View.GONE, edit.getVisibility());

        assertTrue(view.StartEditing(10, 20, 110, 60, "7", 0xff000000, 0, 0, 0));
        // Back while the box is open must close it and send the text with true, and it is not
        // passed on to finish the activity.
        activity.onBackPressed();
        assertEquals("LayoutEngineView.SetText(1, \"7\", true)", last("LayoutEngineView.SetText"));
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(activity.isFinishing());

        // A later, longer limit holds the whole text; a secret number is masked as a number.
        int secretNumber = LayoutEngineView.ECO_SECURE | LayoutEngineView.ECO_NUMBER;
        assertTrue(view.StartEditing(10, 20, 110, 60, "12345", 0xff000000, 0, secretNumber, 8));
        assertEquals("12345", edit.getText().toString());
        // ECO_SECURE on a number must give the number password variation, not the text one.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
    }

    /**
     * Returns the last recorded call with this prefix. When there is none, size() - 1 is -1 and
     * get throws.
     */
    private String last(String prefix) {
        return trace.calls(prefix).get(trace.calls(prefix).size() - 1);
    }
}
