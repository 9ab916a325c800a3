/*
 * Calls Utility's camera commands against the StandInCamera and reads back what the camera
 * recorded: register values, pan and tilt, request paths, system commands and tags. A second test
 * covers tag reads under delay, from two threads at once, and with an oversized value. A third
 * covers helpers that need no camera: MAC text, hex, UTF-8, URL-style encoding, file reading and
 * joining a Wi-Fi network.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private StandInCamera camera;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	@Test
	public void cameraCommandsReachTheCamera() {
		// Each set is followed by a get. The gets go out as read commands on port 8088 with value
		// 0.
		Utility.setI2C(5, 77);
		Utility.getI2C(5, 0);
		Utility.setIpassion(3, 9);
		Utility.getIpassion(3, 0);
		// Axis 1 with 1 moves pan by +10, and axis 2 with 0 moves tilt by -4, as the asserts
		// expect.
		Utility.setIpassionPanTile(1, 1, 10);
		Utility.setIpassionPanTile(2, 0, 4);
		assertEquals(Integer.valueOf(77), camera.i2c.get(5));
		assertEquals(Integer.valueOf(9), camera.ipassion.get(3));
		assertEquals(10, camera.pan);
		assertEquals(-4, camera.tilt);
		assertTrue(camera.requests.contains("8088 /?action=command&command=readi2c&reg=5&value=0"));
		assertTrue(camera.requests.contains("8088 /?action=command&command=readipassion&reg=3&value=0"));

		assertEquals("EasyiCam-4D5E", Utility.getTag("SSID1"));
		// setFileTag returns the value it wrote, which getFileTag then reads back.
		assertEquals("night mode", Utility.setFileTag("/tmp/sysconfig/user.cfg", "MODE", "night mode"));
		assertEquals("night mode", Utility.getFileTag("/tmp/sysconfig/user.cfg", "MODE"));
		assertTrue(Utility.getUpTime().matches("[0-9]+"));
		Utility.setSystemCommand("killall monitor");
		// The camera logged exactly one system command.
		assertEquals(Arrays.asList("killall monitor"), camera.commands);

		// Each entry reads channel, SSID, MAC, security and signal, and all three list calls
		// return the same two entries.
		List<String> aps = Arrays.asList("6,HomeNet,00:11:22:33:44:01,WPA2PSK,80", "11,CoffeeShop,00:11:22:33:44:02,NONE,45");
		assertEquals(aps, Utility.getLocalWifiAP());
		assertEquals(aps, Utility.getLocalWifiAPnoScan());
		assertEquals(aps, Utility.getLocalWifiAPnoScan2());
	}

	@Test
	public void tagReadsWaitForASlowCameraTakeTurnsAndEndOnAValueCutShort() throws Exception {
		// With each answer delayed 300 ms, two reads at once must each get their own tag rather
		// than the other's.
		camera.state.setProperty("DELAY_MS", "300");
		assertEquals("EasyiCam-4D5E", Utility.getTag("SSID1"));
		String[] got = new String[2];
		Thread other = new Thread(() -> got[1] = Utility.getTag("UID"));
		other.start();
		got[0] = Utility.getTag("SSID1");
		other.join();
		assertArrayEquals(new String[] { "EasyiCam-4D5E", "TFCAM0000000000000001" }, got);

		camera.state.setProperty("DELAY_MS", "0");
		// A 5000-character value is cut short, and the read must end within 5 s and return empty.
		// The thread is a daemon, so a hang cannot keep the JVM from exiting.
		camera.state.setProperty("NOTE", "x".repeat(5000));
		Thread cut = new Thread(() -> got[0] = Utility.getTag("NOTE"));
		cut.setDaemon(true);
		cut.start();
		cut.join(5000);
		assertFalse(cut.isAlive());
		assertEquals("", got[0]);
	}

	@Test
	public void localNetworkHelpers() throws Exception {
		NetworkInterface nic = null;
		// The last interface with a six-byte hardware address is kept. Its bytes are formatted as
		// upper-case hex joined by colons.
		for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (candidate.getHardwareAddress() != null && candidate.getHardwareAddress().length == 6)
				nic = candidate;
		assertNotNull("an interface with a hardware address", nic);
		StringBuilder mac = new StringBuilder();
		for (byte b : nic.getHardwareAddress())
			mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
		assertEquals(mac.toString(), Utility.getMACAddress(nic.getName()));

		assertEquals("00A5FF", Utility.bytesToHex(new byte[] { 0, (byte) 0xA5, (byte) 0xFF }));
		assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, Utility.getUTF8Bytes("é"));
		assertEquals("a%20b%20c", Utility.encodeHTML("a b c"));
		File file = File.createTempFile("bom", ".txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A UTF-8 byte order mark comes first, and loadFileAsString leaves it out of the
			// returned text.
			out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			out.write("Kamera ü".getBytes("UTF-8"));
		}
		assertEquals("Kamera ü", Utility.loadFileAsString(file.getPath()));
		file.delete();

		Context context = RuntimeEnvironment.getApplication();
		Utility.WifiConnect(context, "HomeNet", "homepass");
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		// SSID and key are stored in double quotes, and the new network is the one last enabled.
		assertEquals("\"HomeNet\"", joined.SSID);
		assertEquals("\"homepass\"", joined.preSharedKey);
		assertEquals(Integer.valueOf(joined.networkId), shadowOf(wifi).getLastEnabledNetwork().first);
	}
}
