/*
 * Tests EditDeviceActivity as opened from MainActivity: what it shows for the first device, which
 * parts appear for a firmware model or locale, and which screens its buttons open. It also covers
 * when its Advanced button is enabled, how it registers with the device's camera, and what follows
 * a restart of the camera's access point. Each test starts MainActivity with the version string it
 * needs, and tearDown closes it and stops the camera.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tutk.IOTC.Camera;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest {
	private StandInCamera camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		camera.stop();
	}

	/**
	 * Reads the level back through a new DatabaseManager, so it sees only what was saved.
	 */
	private int storedVoxLevel() {
		return new DatabaseManager(main.get()).getAllDevices().get(0).m_vox_level;
	}

	@Test
	public void nicknameShowsAndVoxLevelIsKeptOnOkOnly() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		assertEquals("EasyiCam-4D5E", ((TextView) edit.findViewById(R.id.edtNickName)).getText().toString());
		SeekBar vox = edit.findViewById(R.id.VOXBar);
		// The seek bar shows the stored level minus 850, so the default 1975 appears as 1125.
		assertEquals(1975 - 850, vox.getProgress());

		// Cancel and then Back must each drop the moved bar, so the stored level stays 1975.
		vox.setProgress(2000);
		edit.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		edit = StandInSupport.edit(main.get());
		((SeekBar) edit.findViewById(R.id.VOXBar)).setProgress(2000);
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());
		assertEquals(1975, storedVoxLevel());

		edit = StandInSupport.edit(main.get());
		((SeekBar) edit.findViewById(R.id.VOXBar)).setProgress(2000);
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// OK saves progress plus 850: 2000 gives 2850, and a fresh edit screen shows 2000 again.
		assertEquals(2850, storedVoxLevel());
		assertEquals(2000, ((SeekBar) StandInSupport.edit(main.get()).findViewById(R.id.VOXBar)).getProgress());
	}

	@Test
	public void advancedPartIsHiddenForTheModelsItNames() {
		main = StandInSupport.startMain(camera, "VMI111-100");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		assertEquals(View.GONE, edit.findViewById(R.id.advancedSetting).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.btnAdvanced).getVisibility());

		// Changing the listed device's firmware version and reopening shows both parts, so the
		// screen follows the version current when it opens.
		MainActivity.DeviceList.get(0).m_fw_ver = "VMI200-18500";
		edit = StandInSupport.edit(main.get());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.advancedSetting).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btnAdvanced).getVisibility());
	}

	@Test
	public void sensorButtonShowsInJapaneseOnly() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		// The default locale is saved and restored in finally, so later tests do not run in
		// Japanese.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPANESE);
			assertEquals(View.VISIBLE, StandInSupport.edit(main.get()).findViewById(R.id.btnSensorSetting).getVisibility());
			Locale.setDefault(Locale.ENGLISH);
			assertEquals(View.GONE, StandInSupport.edit(main.get()).findViewById(R.id.btnSensorSetting).getVisibility());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void eachButtonOpensItsScreenForTheDevice() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		// Each row pairs a button with the activity it must start; every start must carry the
		// device's UUID and UID.
		Object[][] buttons = { { R.id.btnWifiSetting, WifiSettingActivity.class }, { R.id.btnInternetSetting, InternetSettingActivity.class },
				{ R.id.btnSensorSetting, VideoSettingActivity.class }, { R.id.btnAdvanced, AdvancedTfSettingActivity.class } };
		for (Object[] button : buttons) {
			edit.findViewById((Integer) button[0]).performClick();
			Intent started = shadowOf(edit).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
			assertEquals(MainActivity.DeviceList.get(0).UUID, started.getStringExtra("dev_uuid"));
			assertEquals("TFCAM0000000000000001", started.getStringExtra("dev_uid"));
		}
	}

	@Test
	public void advancedIsEnabledWhenItsOwnCameraReportsChannelResultTwo() throws Exception {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		StandInSupport.select(main.get());
		main.get().findViewById(R.id.btnEdit).performClick();
		ActivityController<EditDeviceActivity> screen = StandInSupport.next(main.get(), EditDeviceActivity.class);
		EditDeviceActivity edit = screen.get();
		View advanced = edit.findViewById(R.id.btnAdvanced);
		advanced.setEnabled(false);
		// A different MyCamera object with the same UID must not enable the button, so the UID
		// alone is not enough. From the listed camera, only a result of 2 enables it.
		edit.receiveChannelInfo(new MyCamera("other", "TFCAM0000000000000001", "", ""), 0, 2);
		assertFalse(advanced.isEnabled());
		edit.receiveChannelInfo(MainActivity.CameraList.get(0), 0, 1);
		assertFalse(advanced.isEnabled());
		edit.receiveChannelInfo(MainActivity.CameraList.get(0), 0, 2);
		assertTrue(advanced.isEnabled());

		// Reads Camera's private listener list by reflection, to see that the screen is registered
		// while open and removed once destroyed.
		Field listeners = Camera.class.getDeclaredField("mIOTCListeners");
		listeners.setAccessible(true);
		List<?> registered = (List<?>) listeners.get(MainActivity.CameraList.get(0));
		assertTrue(registered.contains(edit));
		screen.pause().stop().destroy();
		assertFalse(registered.contains(edit));
	}

	@Test
	public void reconnectCheckSendsTheUserToWifiSettingsOnlyWhenThePhoneIsStillOff() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());

		// With the phone on another network, the notice from reboot_ap must close within the first
		// 21000 of StandInSupport.run, and no new dialog may appear yet.
		StandInSupport.joinWifi("OtherNet");
		edit.reboot_ap("EasyiCam-4D5E", "");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		long started = System.nanoTime();
		StandInSupport.run(21000);
		// Real time is measured to show the wait does not hold the UI thread: 25_000_000_000 ns is
		// 25 s.
		assertTrue("the UI thread waited", System.nanoTime() - started < 25_000_000_000L);
		assertFalse(notice.isShowing());
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		// After 10000 more, a second dialog with dlg_wifi appears, and its OK must open the system
		// Wi-Fi settings.
		StandInSupport.run(10000);
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notice, reminder);
		assertEquals(edit.getText(R.string.dlg_wifi), shadowOf(reminder).getMessage());
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandInSupport.run(100);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(edit).getNextStartedActivity().getAction());

		// Once the phone is on the camera's network "EasyiCam-4D5E", the notice still closes but
		// no reminder follows.
		StandInSupport.joinWifi("EasyiCam-4D5E");
		edit.reboot_ap("EasyiCam-4D5E", "");
		notice = ShadowAlertDialog.getLatestAlertDialog();
		StandInSupport.run(21000);
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(notice.isShowing());
	}
}
