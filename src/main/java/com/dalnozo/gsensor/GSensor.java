/*
 * Streams accelerometer readings to native code. Start creates and registers one static instance,
 * and Stop unregisters it and drops it. Each sensor event with at least three axis values is
 * scaled to whole thousandths of g and passed to the native onGSensorData with a millisecond
 * timestamp.
 */
package com.dalnozo.gsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GSensor implements SensorEventListener {
	
	private SensorManager m_sensorManager=null;
	private Sensor m_accelerometer=null;

	/**
	 * Holds the single instance between Start and Stop; Start does nothing while it is set, so
	 * repeated calls never register a second listener.
	 */
	private static GSensor g_instance = null;

	//-------------------------------------------------
	public GSensor(Context context) {
		m_accelerometer = null;
		m_sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		if(null!=m_sensorManager) {
			m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}
	
	//-------------------------------------------------
	static void Start(Context context) {
		if (g_instance == null) {
			g_instance = new GSensor(context);
			g_instance.Resume();
		}
	}
	
	//-------------------------------------------------
	static void Stop() {
		if (g_instance != null) {
			g_instance.Suspend();
			g_instance = null;
		}
	}
	
	//-------------------------------------------------
	public void Resume() {
		if(null!=m_sensorManager) {
			m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	//-------------------------------------------------
	public void Suspend() {
		if(null!=m_sensorManager) {
			m_sensorManager.unregisterListener(this);
		}
	}

	//-------------------------------------------------
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events with fewer than three values are dropped rather than indexed past the end of the
		// array.
		if(event.values.length>=3) {
			float mul = 101.97162F; // m/s^2 to thousandths of g
			// The cast truncates toward zero: standard gravity 9.80665 times 101.97162 gives about
			// 1000.0, while 0.0098 gives 0.9993 and becomes 0.
			int nX = (int)(event.values[0]*mul);
			int nY = (int)(event.values[1]*mul);
			int nZ = (int)(event.values[2]*mul);
			// SensorEvent.timestamp is in nanoseconds, so dividing by 1,000,000 gives
			// milliseconds; 2,500,000,000 ns becomes 2500.
			onGSensorData(nX, nY, nZ, event.timestamp/1000000L);
		}
	}
	
	//-------------------------------------------------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//-------------------------------------------------
    static native void onGSensorData(int gX, int gY, int gZ, long nTimestamp);

}
