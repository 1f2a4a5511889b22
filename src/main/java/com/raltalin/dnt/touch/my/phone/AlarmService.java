/*
 * Sounds an alarm when the phone is moved after the service starts. onStartCommand reads the STOP
 * and ALARMTYPE extras, picks the outputs and registers the accelerometer listener. The listener's
 * first reading sets a baseline, and a later change above the noise threshold on X or Y calls
 * soundAlarm. soundAlarm stops listening, starts vibration and/or the default ringtone and, for a
 * timed stop, schedules StopServiceTask. On its second run that task silences everything,
 * broadcasts ACTION_MAIN with SERVICE_STATUS false and stops the service, while onDestroy undoes
 * whatever is still active.
 */
package com.raltalin.dnt.touch.my.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	private float mLastX;
	private float mLastY;
	private float mLastZ;

	private boolean mInitialized;
	private Timer mTimer = null;

	private Vibrator vibe;
	private Ringtone ringtone;
	private boolean isVibrate;
	private boolean isRingtone;
	private boolean isFirst;

	/**
	 * Index into stopIntervals; 0 to 2 give a timed stop, while ENDLESS_STOP or higher sounds
	 * until the service is stopped from outside.
	 */
	private int stop;
	private int alarmType;

	/**
	 * A per-axis change below this is treated as no movement.
	 */
	private final float NOISE = 2.0f;
	private final int ENDLESS_STOP = 3;

	/**
	 * Milliseconds, indexed by stop: 10, 30 and 60 seconds.
	 */
	final int[] stopIntervals = {10000,30000,60000};

	@Override
	public void onCreate() {
		isVibrate = true;
		isRingtone = true;
		isFirst = true;
		mInitialized = false;
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	@Override
	public void onStart(Intent intent, int startid) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart hands no intent, which reads as missing extras.
		if (intent == null)
			intent = new Intent();
		stop = intent.getIntExtra("STOP", ENDLESS_STOP);
		alarmType = intent.getIntExtra("ALARMTYPE", 2);

		// Case 2 changes nothing, so both outputs keep the values from onCreate or from an earlier
		// start command.
		switch (alarmType) {
		case 0:
			isVibrate = false;
			isRingtone = true;
			break;
		case 1:
			isVibrate = true;
			isRingtone = false;
			break;
		case 2:
			break;
		}
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(listener, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stopped before any movement, the service is still listening.
		mSensorManager.unregisterListener(listener);
		if (mTimer != null)
			mTimer.cancel();
		vibe.cancel();
		if (ringtone.isPlaying())
			ringtone.stop();
		stopSelf();
	}

	SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			final float x, y, z;

			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			if (mInitialized) {
				float deltaX = Math.abs(mLastX - x);
				float deltaY = Math.abs(mLastY - y);
				float deltaZ = Math.abs(mLastZ - z);

				// Example: X moves from 1.0 to 4.5 and Y from 0.5 to 0.8, so deltaX 3.5 stays,
				// deltaY becomes 0 and the alarm sounds; if both are zeroed they are equal and
				// nothing happens.
				if (deltaX < NOISE)
					deltaX = 0.0f;
				if (deltaY < NOISE)
					deltaY = 0.0f;
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				if (deltaX > deltaY) {
					soundAlarm();
				} else if (deltaY > deltaX) {
					soundAlarm();
				}
			} else {
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				mInitialized = true;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void soundAlarm() {
		// Stops further events, so the alarm fires once and the timer is not rescheduled.
		mSensorManager.unregisterListener(listener);
		if (mTimer != null) {
			mTimer.cancel();
		}

		// No delay, then 400 ms on and 500 ms off; repeat index 0 loops it until vibe.cancel().
		long[] pattern = { 0, 400, 500 };
		if (isVibrate)
			vibe.vibrate(pattern, 0);
		if (isRingtone && !ringtone.isPlaying())
			ringtone.play();

		// Example: stop 1 runs the task at 0 and at 30000 ms, so the alarm sounds for about 30
		// seconds.
		if (stop < ENDLESS_STOP) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new StopServiceTask(), 0,
					stopIntervals[stop]);
		}
	}

	// The first run fires immediately; the next one, an interval later, stops the alarm.
	class StopServiceTask extends TimerTask {
		@Override
		public void run() {
			if (isFirst) {
				isFirst = false;
			} else {
				// Reset so a later alarm in this instance again skips its first run.
				isFirst = true;
				mTimer.cancel();
				vibe.cancel();
				if (ringtone.isPlaying())
					ringtone.stop();

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.putExtra("SERVICE_STATUS", false);
				sendBroadcast(intent);
				AlarmService.this.stopSelf();
				AlarmService.this.stopSelf();
			}
		}
	}
}
