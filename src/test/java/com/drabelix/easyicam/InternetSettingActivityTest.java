/*
 * Drives InternetSettingActivity against the StandInCamera: the screen lists the access points the
 * camera sees and hands the chosen one back. Most tests reach it through open(), which starts
 * MainActivity once and then opens EditDeviceActivity and the setting screen again on each call.
 * Later calls therefore share the stored device and MainActivity.DeviceList. lastListRequest()
 * reads the camera's request log to tell which list page the screen fetched. tearDown assumes each
 * test has set main, either through open() or directly.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class InternetSettingActivityTest {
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
	 * main is started only on the first call, so fwVer matters only then. Later calls such as
	 * open(null) reuse the stored device and see any firmware change made in DeviceList.
	 */
	private InternetSettingActivity open(String fwVer) {
		if (main == null)
			main = StandInSupport.startMain(camera, fwVer);
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnInternetSetting).performClick();
		InternetSettingActivity internet = StandInSupport.next(edit, InternetSettingActivity.class).get();
		StandInSupport.run(1500);
		return internet;
	}

	/**
	 * Requests are logged as "port path". The last one whose path contains .asp is the most recent
	 * list page fetched, or null if none was.
	 */
	private String lastListRequest() {
		String last = null;
		for (String request : camera.requests.toArray(new String[0]))
			if (request.contains(".asp"))
				last = request;
		return last;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheCamerasAccessPointsAndHandsTheChoiceBack() {
		InternetSettingActivity internet = open("VMI200-18500");
		assertEquals("80 /utility/apcliNoScan.asp", lastListRequest());
		Spinner ssid = internet.findViewById(R.id.spinWiFiSSID);
		// Two access points are listed; the first, HomeNet, is selected on opening and fills the
		// security and signal fields.
		assertEquals(2, ssid.getCount());
		assertEquals("HomeNet", ssid.getItemAtPosition(0));
		assertEquals("WPA2PSK", text(internet, R.id.txtWiFiSecurity));
		assertEquals("80 %", text(internet, R.id.txtWiFiSignal));
		ssid.setSelection(1);
		StandInSupport.run(100);
		assertEquals("NONE", text(internet, R.id.txtWiFiSecurity));
		assertEquals("45 %", text(internet, R.id.txtWiFiSignal));

		EditText password = internet.findViewById(R.id.edtWiFiPassword);
		CheckBox show = internet.findViewById(R.id.chbShowHiddenPassword);
		// The show-password box starts checked, so the key is shown in plain text; unchecking it
		// masks the key.
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.setChecked(true);
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);

		// The first press asks for a fresh scan (apcli.asp); after the second press the last list
		// request is apcliNoScan.asp again.
		internet.findViewById(R.id.btnAPScan).performClick();
		StandInSupport.run(1500);
		assertEquals("80 /utility/apcli.asp", lastListRequest());
		internet.findViewById(R.id.btnAPScan).performClick();
		StandInSupport.run(1500);
		assertEquals("80 /utility/apcliNoScan.asp", lastListRequest());

		ssid.setSelection(1);
		StandInSupport.run(100);
		password.setText("any");
		internet.findViewById(R.id.btnOK).performClick();
		// OK hands the choice back through Utility's static fields, with the channel taken from
		// the chosen access point: CoffeeShop on channel 11 without security.
		assertEquals(Activity.RESULT_OK, shadowOf(internet).getResultCode());
		assertEquals("CoffeeShop", Utility.internet_ssid);
		assertEquals("11", Utility.internet_channel);
		assertEquals("NONE", Utility.internet_security);
		assertEquals("any", Utility.internet_password);
	}

	@Test
	public void offTheCamerasWifiItReadsTheListAgainLaterWithoutHoldingTheScreen() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		// The phone joins a Wi-Fi other than the camera's after MainActivity starts and before the
		// setting screen opens.
		StandInSupport.joinWifi("OtherNet");
		edit.findViewById(R.id.btnInternetSetting).performClick();
		InternetSettingActivity internet = StandInSupport.next(edit, InternetSettingActivity.class).get();
		long started = System.nanoTime();
		StandInSupport.run(1500);
		// run(1500) itself takes about 1.5 s, so more than 5 s means the main thread was held
		// while the list was awaited.
		assertTrue("the UI thread waited", System.nanoTime() - started < 5_000_000_000L);
		AlertDialog scanning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(scanning.isShowing());
		int requests = camera.requests.size();
		// Within 11 s the scanning dialog closes and the no-scan list has been fetched again, now
		// showing both access points.
		StandInSupport.run(11000);
		assertFalse(scanning.isShowing());
		assertTrue(camera.requests.subList(requests, camera.requests.size()).contains("80 /utility/apcliNoScan.asp"));
		assertEquals(2, ((Spinner) internet.findViewById(R.id.spinWiFiSSID)).getCount());
	}

	@Test
	public void aSecondScanOnReturnLeavesNoScanningDialogUp() {
		main = StandInSupport.startMain(camera, "VMI200-18500");
		EditDeviceActivity edit = StandInSupport.edit(main.get());
		edit.findViewById(R.id.btnInternetSetting).performClick();
		// Leaving and returning to the screen starts its scan a second time; after 3 s no dialog
		// from either scan may still be showing.
		StandInSupport.next(edit, InternetSettingActivity.class).pause().stop().restart().start().resume();
		StandInSupport.run(3000);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void anEmptyListDisablesTheInputsAndSaysSo() {
		InternetSettingActivity internet = open("VMI200-18500");
		// Removing both access point entries from the camera's state empties the list that the
		// next scan returns.
		camera.state.remove("AP.1");
		camera.state.remove("AP.2");
		internet.findViewById(R.id.btnAPScan).performClick();
		StandInSupport.run(1500);
		assertEquals(0, ((Spinner) internet.findViewById(R.id.spinWiFiSSID)).getCount());
		for (int id : new int[] { R.id.spinWiFiSSID, R.id.btnOK, R.id.chbShowHiddenPassword, R.id.edtWiFiPassword })
			assertFalse(internet.findViewById(id).isEnabled());
		assertEquals(internet.getText(R.string.txtNoWIFI), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void fromFirmware18000OnItOffersAnalysisAndRemindsWhenSetUpButNotLoggedIn() {
		// With an internet SSID set on the camera but LOGIN NO, the latest dialog is the analysis
		// reminder.
		camera.state.setProperty("ApCliSsid", "HomeNet");
		camera.state.setProperty("LOGIN", "NO");
		InternetSettingActivity internet = open("VMI200-18000");
		assertEquals(View.VISIBLE, internet.findViewById(R.id.btnAnalysis).getVisibility());
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(internet.getText(R.string.txtAnalysisReminder), shadowOf(reminder).getMessage());
		internet.findViewById(R.id.btnAnalysis).performClick();
		assertEquals(InternetActivity.class.getName(), shadowOf(internet).getNextStartedActivity().getComponent().getClassName());

		camera.state.setProperty("LOGIN", "YES");
		// With LOGIN YES no reminder follows, and the latest dialog is the scan-all message.
		open(null);
		assertEquals(internet.getText(R.string.dlgScanAllAP), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		camera.state.setProperty("LOGIN", "NO");
		// At 17999, changed only in the in-memory list, the analysis button is gone and no
		// reminder appears even with LOGIN NO.
		MainActivity.DeviceList.get(0).m_fw_ver = "VMI200-17999";
		internet = open(null);
		assertEquals(View.GONE, internet.findViewById(R.id.btnAnalysis).getVisibility());
		assertEquals(internet.getText(R.string.dlgScanAllAP), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
