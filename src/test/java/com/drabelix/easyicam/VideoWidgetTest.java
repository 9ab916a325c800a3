/*
 * Feeds frames from the StandInCamera through a VideoWidget into a CountingMonitor and checks that
 * they arrive. showFrames runs one of the widget's loops on its own thread until three frames are
 * counted, then stops it with onStop. The reconnect test uses onStart instead and restarts the
 * camera in between. waitForFrames only waits, so every test asserts the counts itself.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoWidgetTest {
	private StandInCamera camera;

	@Before
	public void setUp() throws Exception {
		camera = StandInSupport.startCamera();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Counts the frames a VideoWidget hands it. */
	static class CountingMonitor extends IpcamMonitor {
		/**
		 * frames and last are written on the widget's thread and read on the test thread, hence
		 * volatile. Counting happens before the frame is passed on to IpcamMonitor.
		 */
		volatile int frames;
		volatile Bitmap last;

		CountingMonitor(Context context) {
			super(context);
		}

		@Override
		public void UpdateImage(Bitmap bmp) {
			last = bmp;
			frames++;
			super.UpdateImage(bmp);
		}
	}

	private interface Loop {
		void run(VideoWidget widget) throws Exception;
	}

	private static void showFrames(Loop loop) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VideoWidget widget = new VideoWidget(context, "", "TFCAM0000000000000001", 640, 480, 0, 0);
		CountingMonitor monitor = new CountingMonitor(context);
		widget.setMonitor(monitor, new MyCamera("cam", "TFCAM0000000000000001", "", ""));
		Thread worker = new Thread(() -> {
			try {
				loop.run(widget);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		waitForFrames(monitor, 3);
		widget.onStop();
		// Waits at most 5 s for the loop to end after onStop.
		worker.join(5000);
		assertTrue("frames " + monitor.frames, monitor.frames >= 3);
		assertNotNull(monitor.last);
		// The last frame must be 320 wide although the widget was made with 640, and snapshot()
		// must return that very Bitmap.
		assertEquals(320, monitor.last.getWidth());
		assertSame(monitor.last, widget.snapshot());
	}

	/**
	 * Polls every 100 ms, at most 100 times (about 10 s), and returns early once the count is
	 * reached.
	 */
	private static void waitForFrames(CountingMonitor monitor, int frames) throws InterruptedException {
		for (int i = 0; i < 100 && monitor.frames < frames; i++)
			Thread.sleep(100);
	}

	@Test
	public void liveStreamReconnectsAfterTheCameraClosesIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VideoWidget widget = new VideoWidget(context, "", "TFCAM0000000000000001", 640, 480, 0, 0);
		CountingMonitor monitor = new CountingMonitor(context);
		widget.setMonitor(monitor, new MyCamera("cam", "TFCAM0000000000000001", "", ""));
		widget.onStart();
		waitForFrames(monitor, 3);
		camera.stop();
		// The count is taken after half a second with the camera down, and three more frames must
		// arrive once the camera is back.
		Thread.sleep(500);
		int before = monitor.frames;
		camera.start(false);
		waitForFrames(monitor, before + 3);
		widget.onStop();
		assertTrue("frames " + before + " then " + monitor.frames, before >= 3 && monitor.frames >= before + 3);
	}

	@Test
	public void mjpegStreamAndSnapshotPollingBringFramesToTheMonitor() throws Exception {
		showFrames(widget -> widget.loop3(widget));
		assertTrue(camera.requests.contains("8088 /?action=stream"));
		showFrames(widget -> widget.loop2(widget));
		assertTrue(camera.requests.contains("8088 /?action=snapshot"));
	}
}
