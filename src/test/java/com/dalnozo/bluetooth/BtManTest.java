/*
 * Robolectric tests for BtMan's static control of the adapter: a queue of turn-on and turn-off
 * operations guarded by a protection timer, the broadcasts it sends, outside state changes
 * reported to the core, and its port and state helpers. The shadow adapter changes state without
 * broadcasting, so the tests send ACTION_STATE_CHANGED themselves through stateChanged.
 * stateChanged also drains the main looper so the receivers run before the assertions.
 */
package com.dalnozo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belsavex.ichoice.diary.NativeTrace;
import com.dalnozo.logger.HealthBroadcastEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BtManTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The adapter's state broadcast, as Android sends it when Bluetooth turns on or off. */
    static void stateChanged(int previous, int current) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, current));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks every 10 ms until the condition holds or the time runs out, then asserts it, so a
     * timeout fails the test rather than returning quietly.
     */
    static void await(BooleanSupplier condition, long nMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + nMillis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private long events(String action) {
        // Counts every intent with this action that the application has broadcast so far in the
        // test.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    @Test
    public void turningOnQueuesTheEnableAndAnnouncesItsOnChangeAndOutsideChangesReachTheCore() throws Exception {
        BtMan.TurnBluetooth(true, false);
        await(adapter::isEnabled, 2000);
        // The adapter is already on, but the turn-on event is announced only once the state-change
        // broadcast arrives.
        assertEquals(0, events(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT));
        stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        assertEquals(1, events(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT));

        BtMan.TurnBluetooth(true, false);
        // Turning on an adapter that is already on announces at once, making the count 2.
        assertEquals(2, events(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT));

        shadowOf(adapter).setEnabled(false);
        stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        // An off change that BtMan did not ask for reaches the core as
        // OnOutsideBluetoothChange(false).
        assertEquals("[BtMan.OnOutsideBluetoothChange(false)]", trace.calls("BtMan.OnOutsideBluetoothChange").toString());

        // the user turns it on again: now it is the user's, and a non-forced off leaves it on
        shadowOf(adapter).setEnabled(true);
        stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        BtMan.TurnBluetooth(false, false);
        Thread.sleep(100);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void turningOffLeavesTheUsersBluetoothUnlessForced() throws Exception {
        shadowOf(adapter).setEnabled(true);
        stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        assertEquals("[BtMan.OnOutsideBluetoothChange(true)]", trace.calls("BtMan.OnOutsideBluetoothChange").toString());

        // A non-forced off leaves a user-enabled adapter on; only the forced call turns it off,
        // and the off event is announced once after the broadcast.
        BtMan.TurnBluetooth(false, false);
        Thread.sleep(100);
        assertTrue(adapter.isEnabled());
        BtMan.TurnBluetooth(false, true);
        await(() -> !adapter.isEnabled(), 2000);
        stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertEquals(1, events(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT));
    }

    @Test
    public void anOperationThatNeverCompletesTimesOutAndTheNextRuns() throws Exception {
        BtMan.TurnBluetooth(true, false);
        // The forced off is queued behind the on, which never completes because no state broadcast
        // is sent.
        BtMan.TurnBluetooth(false, true);
        await(adapter::isEnabled, 2000);
        // After 9 s the off still has not run; it runs within the next 4 s, so the protection
        // timer fires between those bounds and announces one timeout.
        Thread.sleep(9000);
        assertTrue(adapter.isEnabled());

        await(() -> !adapter.isEnabled(), 4000);
        assertEquals(1, events(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT));
        // Sends the off broadcast for the disable that the timeout let run.
        stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
    }

    @Test
    public void aTimeoutThatFiresAsTheHeadCompletesNeitherDeadlocksNorCompletesTwice() throws Exception {
        BtMan.TurnBluetooth(true, false);
        await(adapter::isEnabled, 2000);
        // The private queue and its timer task are taken by reflection so the test can run the
        // task on its own thread.
        Object queue = ReflectionHelpers.getStaticField(BtMan.class, "m_BluetoothEventsQueue");
        Thread timeout = new Thread(ReflectionHelpers.<TimerTask>getField(queue, "m_protectionTimerTask"));
        // This thread holds the queue's lock, waits until the timer thread is blocked on that
        // lock, and only then completes the head operation.
        Thread completing = new Thread(() -> {
            synchronized (queue) {
                timeout.start();
                try {
                    await(() -> timeout.getState() == Thread.State.BLOCKED, 2000);
                } catch (InterruptedException e) {
                    return;
                }
                ReflectionHelpers.callInstanceMethod(queue, "onOperationComplete");
            }
        });
        completing.start();
        completing.join(3000);
        timeout.join(1000);

        // Both threads end, so there is no deadlock, and no timeout is announced because the head
        // had already completed.
        assertFalse(completing.isAlive() || timeout.isAlive());
        assertEquals(0, events(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT));
    }

    @Test
    public void portsKeepTheThreeLatestDistinctOnesAndAdapterStatesMapToOneToFour() {
        // After pushing 9, 7, 5 and 7, the ports read 7, 5 and the filler -1, and the stored
        // channel 1 holds 5.
        for (int port : new int[] {9, 7, 5, 7})
            BtMan.pushPort(port);
        assertEquals("[7, 5, -1]", Arrays.toString(BtMan.getPorts()));
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt(BtMan.PROP_BT_CHANNEL_1, 0));

        int[] states = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF};
        // OFF, TURNING_ON, ON and TURNING_OFF map to 1 through 4 in that order.
        for (int i = 0; i < states.length; i++) {
            shadowOf(adapter).setState(states[i]);
            assertEquals(i + 1, BtMan.GetBluetoothAdapterState());
        }
    }
}
