/*
 * Defines broadcast action names, each ending in a random UUID chosen once when the class loads.
 * Because the suffix changes on every process start, senders and receivers must take the names
 * from these fields rather than from literals, and only code in the same process sees matching
 * values.
 */
package com.dalnozo.logger;

import java.util.UUID;

public class HealthBroadcastEvents
{
    public static final String BLUETOOTH_TURN_ON_INTENT = "com.dalnozo.Intent_BluetoothTurnOn" + UUID.randomUUID();
    public static final String BLUETOOTH_TURN_OFF_INTENT = "com.dalnozo.Intent_BluetoothTurnOff" + UUID.randomUUID();
    public static final String REGISTER_FOREGROUND_ACTIVITY_INTENT = "com.dalnozo.Intent_RegisterForegroundActivity" + UUID.randomUUID();
    public static final String UNREGISTER_FOREGROUND_ACTIVITY_INTENT = "com.dalnozo.Intent_UnregisterForegroundActivity" + UUID.randomUUID();

    //broadcast on bluetooth errors
    public static final String BLUETOOTH_OPERATION_ERROR = "com.dalnozo.Intent_BluetoothOperationError" + UUID.randomUUID();

    // broadcast when a bluetooth operation times out
    public static final String BLUETOOTH_OPERATION_TIMEOUT = "com.dalnozo.Intent_BluetoothOperationTimeout" + UUID.randomUUID();
}
