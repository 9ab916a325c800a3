/*
 * Runs MainActivity against the StandInCamera from end to end. It covers live view and vox,
 * discovery of the camera, the info dialog, and the two setting screens. Results from those
 * screens travel back through EditDeviceActivity to MainActivity before anything reaches the
 * camera. Tests that need a known device store one through StandInSupport.startMain with a
 * firmware version, while the discovery test starts with none. tearDown destroys MainActivity only
 * if the test started it.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StandInCamera camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
	}

	@After
	public void tearDown() {
		if (main != null)
			main.pause().stop().destroy();
		camera.stop();
	}

	@Test
	public void liveViewShowsFramesAndVoxTripsOnLoudToneOnly() {
		// The camera's TONE property is 500 here and the vox text must stay empty; at 2500 it must
		// start with "Vox tripped".
		camera.state.setProperty("TONE", "500");
		main = StandInSupport.startMain(camera, "VMI200-18500");
		StandInSupport.select(main.get());
		StandInSupport.run(3000);
		TextView frames = main.get().findViewById(R.id.txtFrames);
		TextView vox = main.get().findViewById(R.id.txtVox);
		// The assertion message is the shown text, so a failure prints it; the frame count must be
		// a positive number.
		assertTrue(frames.getText().toString(), frames.getText().toString().matches("Frames shown: [1-9][0-9]*"));
		assertEquals("", vox.getText().toString());

		camera.state.setProperty("TONE", "2500");
		StandInSupport.run(3000);
		assertTrue(vox.getText().toString(), vox.getText().toString().startsWith("Vox tripped"));
	}

	@Test
	public void discoveryStoresAndListsTheFoundCamera() throws Exception {
		// A null firmware stores no device, so the list can only fill through discovery. The loop
		// sends up to 50 answers 200 ms apart, about 10 s in all, and stops once a device is
		// listed.
		main = StandInSupport.startMain(camera, null);
		for (int i = 0; i < 50 && MainActivity.DeviceList.isEmpty(); i++) {
			camera.answer(InetAddress.getLoopbackAddress());
			StandInSupport.run(200);
		}
		assertEquals(1, MainActivity.DeviceList.size());
		DeviceInfo dev = MainActivity.DeviceList.get(0);
		// The discovered DeviceInfo and the camera entry share one UUID. The same fields must
		// appear both in memory and in the database.
		assertEquals(MainActivity.CameraList.get(0).getUUID(), dev.UUID);
		List<DeviceInfo> stored = new DatabaseManager(main.get()).getAllDevices();
		assertEquals(1, stored.size());
		for (DeviceInfo d : new DeviceInfo[] { dev, stored.get(0) }) {
			assertEquals("TFCAM0000000000000001", d.UID);
			assertEquals("00:1A:2B:3C:4D:5E", d.m_mac);
			assertEquals("VMI200-18500", d.m_fw_ver);
			assertEquals("50HZ", d.m_sensor);
			assertEquals("EasyiCam-4D5E", d.NickName);
			assertTrue(d.m_enable_vox);
			assertEquals(1975, d.m_vox_level);
		}
		// List entries read "NickName (UID)".
		assertEquals("EasyiCam-4D5E (TFCAM0000000000000001)",
				((ListView) main.get().findViewById(R.id.lstDevices)).getItemAtPosition(0));
	}

	@Test
	public void infoShowsTheDeviceFields() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		StandInSupport.select(main.get());
		main.get().findViewById(R.id.btnInfo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog instanceof DeviceInfoDialog);
		// Each pair is the expected text and the name of the view in the dialog; the ids are
		// looked up by name at run time.
		String[][] shown = { { "EasyiCam-4D5E", "txtDeviceName" }, { "00:1A:2B:3C:4D:5E", "txtMacAddress" },
				{ "VMI200-18500", "txtVersion" }, { "50HZ", "txtSensor" }, { "TFCAM0000000000000001", "txtUID" },
				{ "1.0", "txtAppVersion" } };
		for (String[] row : shown) {
			int id = main.get().getResources().getIdentifier(row[1], "id", main.get().getPackageName());
			assertEquals(row[1], row[0], ((TextView) dialog.findViewById(id)).getText().toString());
		}
	}

	@Test
	public void cameraWifiChosenInItsScreenReachesTheCamera() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnWifiSetting).performClick();
		WifiSettingActivity wifi = StandInSupport.next(edit, WifiSettingActivity.class).get();
		EditText name = wifi.findViewById(R.id.edtWiFiSSID);
		assertEquals("EasyiCam-4D5E", name.getText().toString());
		// An empty SSID is refused with a toast and the screen stays open.
		name.setText("");
		wifi.findViewById(R.id.btnOK).performClick();
		assertEquals(wifi.getString(R.string.txtEmptySSID), ShadowToast.getTextOfLatestToast());
		assertTrue(!wifi.isFinishing());
		name.setText("NewCamNet");
		((EditText) wifi.findViewById(R.id.edtWiFiPassword)).setText("newkey99");
		wifi.findViewById(R.id.btnOK).performClick();
		// Results are handed back screen by screen, from Wi-Fi to edit to main. The camera's SSID1
		// and apKey are checked only after both steps.
		StandInSupport.returnResult(edit, wifi);
		StandInSupport.returnResult(main.get(), edit);

		assertEquals("NewCamNet", camera.state.getProperty("SSID1"));
		assertEquals("newkey99", camera.state.getProperty("apKey"));
		assertTrue(!Utility.set_wifi);
		DeviceInfo stored = new DatabaseManager(main.get()).getAllDevices().get(0);
		// The stored device takes the new SSID as its nickname and the new key as View_Password.
		assertEquals("NewCamNet", stored.NickName);
		assertEquals("newkey99", stored.View_Password);
	}

	@Test
	public void internetChoiceReachesTheCamera() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnInternetSetting).performClick();
		InternetSettingActivity internet = StandInSupport.next(edit, InternetSettingActivity.class).get();
		// HomeNet is the first access point and is selected on opening, so only the key needs
		// entering.
		StandInSupport.run(1500);
		((EditText) internet.findViewById(R.id.edtWiFiPassword)).setText("homepass");
		internet.findViewById(R.id.btnOK).performClick();
		StandInSupport.returnResult(edit, internet);
		StandInSupport.returnResult(main.get(), edit);

		assertEquals("HomeNet", camera.state.getProperty("ApCliSsid"));
		assertEquals("DHCP", camera.state.getProperty("wanConnectionMode"));
		// Besides the SSID, the camera ends with DHCP mode and LOGIN YES, and Utility.set_internet
		// is cleared.
		assertEquals("YES", camera.state.getProperty("LOGIN"));
		assertTrue(!Utility.set_internet);
	}
}
