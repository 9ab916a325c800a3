/*
 * Checks the six status rows of InternetActivity against the camera's state. setUp stores one
 * device and starts MainActivity on the camera's Wi-Fi. analysis() then takes the user's path
 * through EditDeviceActivity and InternetSettingActivity to InternetActivity, letting the app's
 * threads run in real time after each screen so their posted results reach the views. tearDown
 * destroys MainActivity before stopping the camera.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class InternetActivityTest {
	/**
	 * Order matters: entry i here is compared with entry i of each expected array in
	 * rowsFollowTheCamerasTags.
	 */
	private static final int[] ROWS = { R.id.txtAlreadySetupInternetStatus, R.id.txtCheckWIFIPasswordStatus,
			R.id.txtConnectAPStatus, R.id.txtConnectInternetStatus, R.id.txtP2PServerStatus, R.id.txtLoginP2PServerStatus };

	private StandInCamera camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
		main = StandInSupport.startMain(camera, "VMI200-18500");
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		camera.stop();
	}

	/** The six rows of the analysis, opened from the internet setting screen as the app opens it. */
	private String[] analysis() {
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnInternetSetting).performClick();
		InternetSettingActivity setting = StandInSupport.next(edit, InternetSettingActivity.class).get();
		// Gives the setting screen 1.5 s to settle before its analysis button is pressed.
		StandInSupport.run(1500);
		setting.findViewById(R.id.btnAnalysis).performClick();
		InternetActivity analysis = StandInSupport.next(setting, InternetActivity.class).get();
		StandInSupport.run(3000);
		String[] rows = new String[ROWS.length];
		for (int i = 0; i < ROWS.length; i++)
			rows[i] = ((TextView) analysis.findViewById(ROWS[i])).getText().toString();
		return rows;
	}

	@Test
	public void rowsFollowTheCamerasTags() {
		assertArrayEquals(new String[] { "No", "Wrong", "No", "No", "No", "No" }, analysis());

		Utility.setInternetConnection("HomeNet", "6", "WPA2PSK", "homepass");
		assertArrayEquals(new String[] { "Yes", "Correct", "Yes", "Yes", "Yes", "Yes" }, analysis());

		// With the wrong key the first row still reads Yes, while the password row says Wrong and
		// every later row stays No.
		Utility.setInternetConnection("HomeNet", "6", "WPA2PSK", "wrongpass");
		assertArrayEquals(new String[] { "Yes", "Wrong", "No", "No", "No", "No" }, analysis());
	}

	@Test
	public void closesWhenItsDeviceIsNotKnown() {
		// No listed device has the UUID "restored", so the screen is already finishing right after
		// create.
		Intent intent = new Intent(main.get(), InternetActivity.class).putExtra("dev_uuid", "restored")
				.putExtra("dev_uid", "TFCAM0000000000000001");
		assertTrue(Robolectric.buildActivity(InternetActivity.class, intent).create().get().isFinishing());
	}
}
