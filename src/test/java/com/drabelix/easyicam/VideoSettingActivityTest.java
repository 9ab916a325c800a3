/*
 * Opens VideoSettingActivity through EditDeviceActivity for a device stored with sensor 50HZ,
 * switches the environment to 60HZ, and checks the camera, database and system commands. A second
 * open then confirms that OK without a change sends no request.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoSettingActivityTest {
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

	private VideoSettingActivity open() {
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnSensorSetting).performClick();
		return StandInSupport.next(edit, VideoSettingActivity.class).get();
	}

	@Test
	public void switchingTo60HzReachesCameraAndDatabaseAndOkWithoutChangeSendsNothing() {
		VideoSettingActivity video = open();
		Spinner environment = video.findViewById(R.id.spinEnvironment);
		// Position 0 matches the stored 50HZ.
		assertEquals(0, environment.getSelectedItemPosition());
		assertEquals("60HZ", environment.getItemAtPosition(1).toString());
		environment.setSelection(1);
		video.findViewById(R.id.btnOK).performClick();
		assertTrue(video.isFinishing());
		// 60HZ reaches the camera as SENSOR 1, followed by two system commands in this order.
		assertEquals("1", camera.state.getProperty("SENSOR"));
		assertEquals("60HZ", new DatabaseManager(video).getAllDevices().get(0).m_sensor);
		assertEquals(Arrays.asList("flatfsd.sh -w", "killall monitor"), camera.commands);

		// The count taken before the second open must be unchanged after its OK, so neither
		// opening nor confirming sends a request.
		int requests = camera.requests.size();
		video = open();
		assertEquals(1, ((Spinner) video.findViewById(R.id.spinEnvironment)).getSelectedItemPosition());
		video.findViewById(R.id.btnOK).performClick();
		assertTrue(video.isFinishing());
		assertEquals(requests, camera.requests.size());
	}
}
