package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		camera.state.setProperty("TONE", "500");
		main = StandInSupport.startMain(camera, "VMI200-18500");
		StandInSupport.select(main.get());
		StandInSupport.run(3000);
		TextView frames = main.get().findViewById(R.id.txtFrames);
		TextView vox = main.get().findViewById(R.id.txtVox);
		assertTrue(frames.getText().toString(), frames.getText().toString().matches("Frames shown: [1-9][0-9]*"));
		assertEquals("", vox.getText().toString());

		camera.state.setProperty("TONE", "2500");
		StandInSupport.run(3000);
		assertTrue(vox.getText().toString(), vox.getText().toString().startsWith("Vox tripped"));
	}
}
