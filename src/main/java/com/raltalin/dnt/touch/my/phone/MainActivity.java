/*
 * Lets the user choose an alarm type, a start delay and a stop duration, and toggles the movement
 * alarm with one image button. Each choice is a list index saved to the default SharedPreferences
 * under ALARMTYPE, START and STOP and shown in its text view. Starting posts a notification and
 * schedules AlarmService through AlarmManager after the chosen delay. Stopping by button, by the
 * service's broadcast or by destroying the activity goes through stopAlarmService, which cancels
 * the schedule, stops the service and clears the notification. Banner and interstitial ads load in
 * onCreate, and interstitials are shown on stop and on resume.
 */
package com.raltalin.dnt.touch.my.phone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class MainActivity extends Activity {

	private ImageView imgAction;
	private TextView txtStart;
	private TextView txtStop;
	private TextView txtAlarmType;

	/**
	 * Indexes into startTimes/startIntervals and stopTimes; stop is also passed to AlarmService,
	 * where the last index means endless.
	 */
	private int start;
	private int stop;

	final CharSequence[] startTimes = { "10 seconds", "30 seconds",
			"1 minute", "5 minutes" };
	/**
	 * The last entry, index 3, matches AlarmService's ENDLESS_STOP; the first three match its
	 * stopIntervals.
	 */
	final CharSequence[] stopTimes = { "10 seconds", "30 seconds",
			"1 minutes", "Endless" };
	final CharSequence[] alarmTypes = { "Melody", "Vibration",
			"Melody And Vibration" };
	/**
	 * Seconds, parallel to startTimes: 10, 30, 60 and 300.
	 */
	final int[] startIntervals = {10,30,60,300};

	private Dialog dialog;
	/**
	 * Kept so stopAlarmService can cancel a start that has not fired yet.
	 */
	private PendingIntent pendingIntent;
	SharedPreferences preferences;
	private BroadcastReceiver mReceiver;
	/**
	 * True from a start click until the next stop, and decides which branch the button takes.
	 */
	private boolean started;
	private int alarmType;

	// The Interstitial Ad
	InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		started = false;

		// get saved preference values
		start = preferences.getInt("START", 0);
		// Missing keys fall back to index 0 for start and stop (10 seconds each) and to 2 for the
		// type, melody and vibration.
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);

		// Must follow the loads above, since it labels the views from these indexes.
		setOptions();

		// Create the adView.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");

		// Create ad request.
		requestNewInterstitial();

		// Reloading after each close means a later stop or resume has an ad ready to show.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Load the next interstitial.
				requestNewInterstitial();
			}
		});

		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setOnClickListener(new ActionClickListener());
		RelativeLayout alarmTypeLayout = (RelativeLayout) findViewById(R.id.alarmtype);
		alarmTypeLayout.setOnClickListener(new AlarmTypeClickListener());
		RelativeLayout startTimeLayout = (RelativeLayout) findViewById(R.id.start_time);
		startTimeLayout.setOnClickListener(new StartTimeClickListener());
		RelativeLayout stopTimeLayout = (RelativeLayout) findViewById(R.id.stop_time);
		stopTimeLayout.setOnClickListener(new StopTimeClickListener());

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		stopAlarmService();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This receives the service's ACTION_MAIN broadcast, sent when a timed stop ends the
		// alarm. It stays registered while paused, so a stop that comes then still resets the
		// screen, and is replaced here and released at destroy.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		mReceiver = new ServiceStatusReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	private void setOptions() {
		txtAlarmType = (TextView) findViewById(R.id.txtAlarmType);
		txtAlarmType.setText(alarmTypes[alarmType]);
		txtStart = (TextView) findViewById(R.id.txtStart);
		txtStart.setText("After " + startTimes[start]);
		txtStop = (TextView) findViewById(R.id.txtStop);
		// The last entry, Endless, reads without the After prefix.
		if(stop == stopTimes.length-1) {
			txtStop.setText(stopTimes[stop]);
		} else {
			txtStop.setText("After " + stopTimes[stop]);
		}
	}

	class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (started) {
				started = false;
				stopAlarmService();
			} else {
				started = true;
				imgAction.setImageResource(R.drawable.stop);
				showNotification();
				Intent intent = new Intent(MainActivity.this,
						AlarmService.class);

				// The delay is applied here by AlarmManager; the service itself reads only STOP
				// and ALARMTYPE.
				intent.putExtra("START", start);
				intent.putExtra("STOP", stop);
				intent.putExtra("ALARMTYPE", alarmType);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new start
				// replaces the extras of the previous one.
				pendingIntent = PendingIntent.getService(MainActivity.this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// Example: start 3 gives 300 seconds, so RTC_WAKEUP fires the service five minutes
				// from now and wakes the device if needed.
				calendar.add(Calendar.SECOND, startIntervals[start]);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), pendingIntent);
			}
		}
	}

	class AlarmTypeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A new dialog is built on each click, with the current index preselected.
			dialog = onCreateAlarmTypeDialog();
			dialog.show();
		}
	}

	class StartTimeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			dialog = onCreateStartTimeDialog();
			dialog.show();
		}
	}

	class StopTimeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			dialog = onCreateStopTimeDialog();
			dialog.show();
		}
	}

	/**
	 * Notification id 0 is the one cancelNotification(0) clears in stopAlarmService; tapping it
	 * reopens MainActivity.
	 */
	public void showNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle("Phone Alarm is running")
				.setTicker("Phone Alarm is starting")
				.setWhen(System.currentTimeMillis())
				.setContentIntent(
						PendingIntent.getActivity(this, 0, new Intent(this,
								MainActivity.class), 0)).setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_launcher);
		Notification notification = mBuilder.build();
		int id = 0;
		mNotificationManager.notify(id, notification);
	}

	public void cancelNotification(int id) {

		if (Context.NOTIFICATION_SERVICE != null) {
			NotificationManager nMgr = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(id);
		}

	}

	public Dialog onCreateAlarmTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alarm Type").setSingleChoiceItems(alarmTypes,
				alarmType, new AlarmTypeChoiceListener());

		return builder.create();
	}

	public Dialog onCreateStartTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Start After").setSingleChoiceItems(startTimes, start,
				new StartTimeChoiceListener());
		return builder.create();
	}

	public Dialog onCreateStopTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stop After").setSingleChoiceItems(stopTimes, stop,
				new StopTimeChoiceListener());
		return builder.create();
	}

	/**
	 * Each choice is saved and the dialog closed on the first tap, with no confirm button.
	 */
	class AlarmTypeChoiceListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			alarmType = which;
			txtAlarmType.setText(alarmTypes[alarmType]);
			updatePreferenceValue("ALARMTYPE", alarmType);
			dialog.dismiss();
		}
	}

	class StartTimeChoiceListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			start = which;
			txtStart.setText("After " + startTimes[start]);
			updatePreferenceValue("START", start);
			dialog.dismiss();
		}
	}

	class StopTimeChoiceListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			stop = which;
			// Same labeling rule as setOptions.
			if(stop == stopTimes.length-1) {
				txtStop.setText(stopTimes[stop]);
			} else {
				txtStop.setText("After " + stopTimes[stop]);
			}
			updatePreferenceValue("STOP", stop);
			dialog.dismiss();
		}
	}

	class ServiceStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The service sends false, so the button returns to its start state before
			// stopAlarmService resets the image.
			started = intent.getBooleanExtra("SERVICE_STATUS", false);
			stopAlarmService();
		}
	}

	private void updatePreferenceValue(String key, int pos) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, pos);
		// commit writes synchronously, so the value is stored before the dialog closes.
		editor.commit();
	}

	/**
	 * Shared by the button, the receiver and onDestroy; it cancels the alarm only if one was
	 * scheduled and calls stopService even if the service already ended.
	 */
	private void stopAlarmService() {
		imgAction.setImageResource(R.drawable.start);
		// show adds on start stop button
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
		stopService(new Intent(MainActivity.this, AlarmService.class));
		cancelNotification(0);
	}

	// Request new adds
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"YOUR_DEVICE_HASH").build();

		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onPostResume() {
		// Runs on every resume, so a loaded interstitial also appears when the user returns to the
		// screen.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onPostResume();
	}
}
