/*
 * Finds the launcher activity by resolving a MAIN/LAUNCHER intent in the app's own package. It
 * then builds that class with the same intent, makes it visible, and prints the three choice rows.
 * It asserts nothing, so it fails only if no activity matches or a row is missing.
 */
package com.raltalin.dnt.touch.my.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher does, with Robolectric standing in for the phone:
 * mvn -q test -Dtest=PhoneLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo;
		Activity screen = Robolectric.buildActivity(
				Class.forName(info.name).asSubclass(Activity.class), launch).setup().visible().get();
		for (int id : new int[] { R.id.txtAlarmType, R.id.txtStart, R.id.txtStop }) {
			System.out.println(((TextView) screen.findViewById(id)).getText());
		}
	}
}
