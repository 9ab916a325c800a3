/*
 * Each of the 30 rounds waits one second through StandInSupport.run and selects the first device
 * once one is listed and none is checked. It then prints one line with the list entries and the
 * frame and vox text.
 */
package com.drabelix.easyicam;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInCamera;

/**
 * Not a test: the app's start under Robolectric, run by stubs/start.sh (mvn test -Dtest=StartApp,
 * camera.address pointing at the stand-in camera). The phone is on the camera's Wi-Fi; MainActivity
 * finds the camera, the first one listed is selected as a user would, and for about 30 s it prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		// Only the SSID is read from the properties file. No camera is started and no device
		// stored here, so the list fills only through discovery.
		StandInSupport.joinWifi(StandInCamera.load("stubs/camera.properties").getProperty("SSID1"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView devices = main.get().findViewById(R.id.lstDevices);
		for (int second = 1; second <= 30; second++) {
			StandInSupport.run(1000);
			// Selecting only while nothing is checked keeps the first choice in later rounds.
			if (devices.getCount() > 0 && devices.getCheckedItemPosition() == ListView.INVALID_POSITION)
				StandInSupport.select(main.get());
			StringBuilder listed = new StringBuilder();
			for (int i = 0; i < devices.getCount(); i++)
				listed.append(i > 0 ? ", " : "").append(devices.getItemAtPosition(i));
			System.out.println("[screen " + second + " s] devices: [" + listed + "] | "
					+ ((TextView) main.get().findViewById(R.id.txtFrames)).getText() + " | "
					+ ((TextView) main.get().findViewById(R.id.txtVox)).getText());
		}
		main.pause().stop().destroy();
	}
}
