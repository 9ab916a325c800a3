/*
 * Shared steps for the Robolectric tests: start the StandInCamera and point Utility at it, put the
 * phone on the camera's Wi-Fi, store a device, start MainActivity, move from screen to screen and
 * let time pass. startCamera must run before joinWifi or startMain, because the DHCP lease is
 * built from Utility.camera_address. run() is what lets work from the app's threads and delayed
 * posts on the main looper take effect between steps.
 */
package com.drabelix.easyicam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInCamera;

/** Puts the app in front of the stand-in camera on a loopback address, as the phone on the camera's Wi-Fi. */
final class StandInSupport {
	/**
	 * Any 127.x.x.x address is loopback, so the camera listens on the test machine itself.
	 */
	static final String ADDRESS = "127.0.0.2";

	private StandInSupport() {
	}

	static StandInCamera startCamera() throws IOException {
		// Set before the camera starts, so AWT classes work without a display.
		System.setProperty("java.awt.headless", "true");
		StandInCamera camera = new StandInCamera(InetAddress.getByName(ADDRESS), StandInCamera.load("stubs/camera.properties"));
		camera.start(false);
		Utility.camera_address = ADDRESS;
		return camera;
	}

	/**
	 * The phone is on the named Wi-Fi, with the DHCP lease the locator reads: the camera's /24, so the
	 * discovery query goes to its broadcast address (in the tests 127.0.0.255, which stays on loopback).
	 */
	static void joinWifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo lease = new DhcpInfo();
		String[] octets = Utility.camera_address.split("\\.");
		for (int k = 0; k < 4; k++)
			lease.ipAddress |= Integer.parseInt(octets[k]) << (8 * k);
		lease.netmask = 0x00FFFFFF;
		shadowOf(wifi).setDhcpInfo(lease);
	}

	/**
	 * Stores the camera as a device the way discovery does (unless fwVer is null), puts the phone on
	 * the camera's Wi-Fi, then starts MainActivity, which lists what is stored.
	 */
	static ActivityController<MainActivity> startMain(StandInCamera camera, String fwVer) {
		if (fwVer != null) {
			DeviceInfo dev = new DeviceInfo();
			dev.UID = camera.state.getProperty("UID");
			dev.m_mac = camera.state.getProperty("MAC");
			dev.m_fw_ver = fwVer;
			dev.m_sensor = "50HZ";
			// The nickname is the camera's SSID1, the same network that joinWifi joins below.
			dev.NickName = camera.state.getProperty("SSID1");
			dev.m_enable_vox = true;
			dev.m_vox_level = 1975;
			new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(dev);
		}
		joinWifi(camera.state.getProperty("SSID1"));
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Selects the first device, as a tap on the list does, unless one is, and opens EditDeviceActivity for it. */
	static EditDeviceActivity edit(MainActivity main) {
		// A selection is made only when the list has none, so a second edit() keeps the earlier
		// choice.
		if (((ListView) main.findViewById(R.id.lstDevices)).getCheckedItemPosition() == ListView.INVALID_POSITION)
			select(main);
		main.findViewById(R.id.btnEdit).performClick();
		return next(main, EditDeviceActivity.class).get();
	}

	/** Selects the first device, as a tap on the list does. */
	static void select(MainActivity main) {
		ListView list = main.findViewById(R.id.lstDevices);
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	/** Waits in real time while the main looper runs what the app's threads post. */
	static void run(long millis) {
		// Time passes in 100 ms steps, so millis rounds up to the next multiple: run(150) waits
		// 200 ms and run(0) not at all.
		for (long waited = 0; waited < millis; waited += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// The real sleep lets background threads progress. idleFor then advances the main
			// looper's clock by the same 100 ms and runs whatever has become due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Creates the screen that the given activity started last, with its intent. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Names the class actually started, so a test that opens the wrong screen fails here.
		if (!intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Hands a finished screen's result back to the activity that started it. */
	static void returnResult(Activity from, Activity screen) {
		// Robolectric matches the screen's intent against the requests from made, then delivers
		// the result code and data to from's onActivityResult.
		shadowOf(from).receiveResult(screen.getIntent(),
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}
