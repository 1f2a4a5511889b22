/*
 * Drives the app end to end under Robolectric. Each test starts from a resumed MainActivity on a
 * phone given an accelerometer, a playable default ringtone and ring volume 5. Tests work the
 * screen's rows and start button through small helpers, then read results back from the shadowed
 * alarm, notification, vibrator, sensor and preference services. armAndStart joins screen and
 * service: it arms from the screen, then starts AlarmService with the exact intent the scheduled
 * alarm holds, so move can feed accelerometer readings to the service's listener.
 */
package com.raltalin.dnt.touch.my.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, through MainActivity and the AlarmService that its alarm starts. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> screen;
	/**
	 * Stays null until armAndStart or a test builds the service, so ringing() may only be called
	 * after one of them.
	 */
	private ServiceController<AlarmService> service;

	@Before
	public void setUp() {
		// The host's part: the phone's accelerometer, default ringtone and ring volume.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Registering media info for the default ringtone URI lets the shadow media player accept
		// that source, so the service's ringtone can actually play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// setup() takes the activity through create, start and resume, so every test begins with a
		// live screen whose receivers are registered.
		screen = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		screen.get().findViewById(id).performClick();
	}

	private int buttonImage() {
		return shadowOf(((ImageView) screen.get().findViewById(R.id.imgAction)).getDrawable())
				.getCreatedFromResId();
	}

	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
	}

	private Notification[] notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().toArray(new Notification[0]);
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	private boolean ringing() {
		// Reads the service's private ringtone field by reflection, so a rename of that field
		// breaks this helper rather than the app.
		return ((Ringtone) ReflectionHelpers.getField(service.get(), "ringtone")).isPlaying();
	}

	/** Taps a row, checks its dialog and picks an item, returning what the row shows then. */
	private String choose(int row, String title, int item, int shownId) {
		tap(row);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, dialog.getTitle());
		dialog.clickOnItem(item);
		// The dialog must close itself after a pick, and the row must already show the new choice
		// when it is read.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return text(shownId);
	}

	/**
	 * A stored value of -1 means the key was never written; the relaunch replaces screen so the
	 * shown text can only come from stored preferences.
	 */
	private void assertStoredAndRelaunched(String key, int item, int shownId, String shown) {
		assertEquals(item, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1));
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(shown, text(shownId));
	}

	/** Arms the alarm and starts the service as the alarm would, from its PendingIntent. */
	private AlarmService armAndStart() {
		tap(R.id.imgAction);
		// The alarm's PendingIntent keeps the intent that would start the service; startCommand(0,
		// 1) passes flags 0 and start id 1, as a first start would.
		Intent intent = shadowOf(alarm().operation).getSavedIntent();
		service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	private void move(float x, float y, float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Every event carries timestamp 1, so the service can only tell readings apart by their
		// values.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(1).build());
	}

	@Test
	public void launchShowsFreshChoices() {
		assertEquals("Melody And Vibration", text(R.id.txtAlarmType));
		assertEquals("After 10 seconds", text(R.id.txtStart));
		assertEquals("After 10 seconds", text(R.id.txtStop));
		assertEquals(R.drawable.start, buttonImage());
	}

	@Test
	public void alarmTypeIsChosenAndStored() {
		assertEquals("Vibration", choose(R.id.alarmtype, "Alarm Type", 1, R.id.txtAlarmType));
		// The latest dialog is still reachable after dismissal; its item list shows that the alarm
		// type row offers three choices.
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertStoredAndRelaunched("ALARMTYPE", 1, R.id.txtAlarmType, "Vibration");
	}

	@Test
	public void startDelayIsChosenAndStored() {
		assertEquals("After 5 minutes", choose(R.id.start_time, "Start After", 3, R.id.txtStart));
		assertStoredAndRelaunched("START", 3, R.id.txtStart, "After 5 minutes");
	}

	@Test
	public void stopDelayIsChosenAndStoredAndEndlessHasNoAfter() {
		// Picking the stop delay twice checks that the row is rewritten each time, and that item 3
		// shows plain "Endless" with no "After".
		assertEquals("After 1 minutes", choose(R.id.stop_time, "Stop After", 2, R.id.txtStop));
		assertEquals("Endless", choose(R.id.stop_time, "Stop After", 3, R.id.txtStop));
		assertStoredAndRelaunched("STOP", 3, R.id.txtStop, "Endless");
	}

	@Test
	public void armSetsWakeUpAlarmThatStartsTheService() {
		choose(R.id.start_time, "Start After", 1, R.id.txtStart);
		choose(R.id.alarmtype, "Alarm Type", 0, R.id.txtAlarmType);
		// Reading the clock before and after the tap brackets the trigger time, which tolerates
		// any time spent inside the click.
		long before = System.currentTimeMillis();
		tap(R.id.imgAction);
		long after = System.currentTimeMillis();

		assertEquals(R.drawable.stop, buttonImage());
		assertEquals("Phone Alarm is running",
				notifications()[0].extras.getString(Notification.EXTRA_TITLE));
		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= after + 30000);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		// The extras carry the chosen list indexes, not milliseconds: START is 1 as picked, and
		// STOP is 0, its default.
		assertEquals(1, intent.getIntExtra("START", -1));
		assertEquals(0, intent.getIntExtra("STOP", -1));
		assertEquals(0, intent.getIntExtra("ALARMTYPE", -1));
	}

	/**
	 * A disarmed state must show all four signs together: start image, no pending alarm, a
	 * recorded stop of AlarmService, and no notification.
	 */
	private void assertDisarmed() {
		assertEquals(R.drawable.start, buttonImage());
		assertNull(alarm());
		assertEquals(AlarmService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, notifications().length);
	}

	@Test
	public void tapAgainOrLeavingDisarms() {
		tap(R.id.imgAction);
		tap(R.id.imgAction);
		assertDisarmed();
		tap(R.id.imgAction);
		// A pause and resume cycle must leave exactly one status receiver, so resuming may not
		// register a second one.
		screen.pause().resume();
		assertEquals(1, statusReceivers());
		screen.pause().stop().destroy();
		assertDisarmed();
		assertEquals(0, statusReceivers());
	}

	private long statusReceivers() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver() instanceof MainActivity.ServiceStatusReceiver)
				.count();
	}

	@Test
	public void firstMovementSoundsBothAndStopsListening() {
		AlarmService alarmService = armAndStart();
		// A steady reading of 9.8 on y only sets the starting point; it sounds nothing by itself.
		move(0, 9.8f, 0);
		assertFalse(vibrating() || ringing());
		// A change of 2.5 on y from 9.8 to 12.3 triggers both outputs: a vibration pattern of 0,
		// 400, 500 ms repeating from index 0, and the ringtone.
		move(0, 12.3f, 0);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(vibrating());
		assertArrayEquals(new long[] { 0, 400, 500 }, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		assertTrue(ringing());
		// After the first trigger the service must unregister its listener, so later readings
		// change nothing.
		assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.hasListener(alarmService.listener));
	}

	@Test
	public void smallChangesAndZAloneSoundNothingButNoiseOnXDoes() {
		armAndStart();
		move(0, 9.8f, 0);
		// Changes of 1.5 on x and y, together with a change of 30 on z, still sound nothing, which
		// shows z is ignored.
		move(1.5f, 11.3f, 30);
		assertFalse(vibrating() || ringing());
		move(3.5f, 11.3f, 30);
		assertTrue(vibrating() && ringing());
	}

	@Test
	public void alarmTypeChoosesRingtoneOrVibration() {
		choose(R.id.alarmtype, "Alarm Type", 0, R.id.txtAlarmType);
		armAndStart();
		move(0, 0, 0);
		move(5, 0, 0);
		assertTrue(ringing());
		assertFalse(vibrating());
		// Destroying the first service silences it before the second round builds a new one.
		service.destroy();

		choose(R.id.alarmtype, "Alarm Type", 1, R.id.txtAlarmType);
		// The button is still armed from the first round, so this tap disarms; armAndStart then
		// taps again to arm.
		tap(R.id.imgAction);
		armAndStart();
		move(0, 0, 0);
		move(5, 0, 0);
		assertTrue(vibrating());
		assertFalse(ringing());
	}

	@Test
	public void timedStopSilencesAndTellsTheScreen() throws InterruptedException {
		AlarmService alarmService = armAndStart();
		move(0, 0, 0);
		move(0, 5, 0);
		// At one second the sound must still be running, well before the default stop delay of
		// "After 10 seconds" ends.
		Thread.sleep(1000);
		assertTrue(vibrating() && !shadowOf(alarmService).isStoppedBySelf());
		// Polls for at most 150 × 100 ms = 15 s for the service to stop itself, which leaves
		// margin over the 10 s delay.
		for (int i = 0; i < 150 && !shadowOf(alarmService).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(alarmService).isStoppedBySelf());
		assertFalse(vibrating() || ringing());
		Intent status = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MAIN, status.getAction());
		assertFalse(status.getBooleanExtra("SERVICE_STATUS", true));

		// The status broadcast only reaches the screen's receiver once the main looper runs; only
		// then must the screen show disarmed and accept a new arm.
		shadowOf(Looper.getMainLooper()).idle();
		assertDisarmed();
		tap(R.id.imgAction);
		assertEquals(R.drawable.stop, buttonImage());
	}

	@Test
	public void endlessSoundsUntilDestroyed() {
		choose(R.id.stop_time, "Stop After", 3, R.id.txtStop);
		AlarmService alarmService = armAndStart();
		move(0, 0, 0);
		move(0, 5, 0);
		// With "Endless" chosen no stop timer is created, so the sound lasts until the service is
		// destroyed.
		assertNull(ReflectionHelpers.getField(alarmService, "mTimer"));
		assertTrue(vibrating() && ringing());
		service.destroy();
		assertFalse(vibrating() || ringing());

		// A sticky restart hands no intent; stopped before any movement, it stops listening.
		service = Robolectric.buildService(AlarmService.class).create();
		// Calling onStartCommand directly with a null intent and start id 2 mimics a restart; the
		// service must still listen and must unregister on destroy even though no movement
		// arrived.
		service.get().onStartCommand(null, 0, 2);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(service.get().listener));
		service.destroy();
		assertFalse(shadowOf(sensors).hasListener(service.get().listener));
	}
}
