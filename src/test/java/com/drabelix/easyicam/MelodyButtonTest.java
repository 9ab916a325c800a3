/*
 * Sets each of the five melodies on a MelodyButton in turn. Its drawable state must hold the
 * attribute for that melody and none of the others. Index 4 maps to melody_r.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelodyButtonTest {
	@Test
	public void drawableStateCarriesTheChosenMelodyOnly() {
		MelodyButton button = new MelodyButton(RuntimeEnvironment.getApplication());
		int[] melodies = { R.attr.melody_0, R.attr.melody_1, R.attr.melody_2, R.attr.melody_3, R.attr.melody_r };
		for (int chosen = 0; chosen < melodies.length; chosen++) {
			button.setMelody(chosen);
			int[] state = button.getDrawableState();
			for (int i = 0; i < melodies.length; i++) {
				final int melody = melodies[i];
				assertEquals("melody " + chosen + " state " + i, i == chosen, Arrays.stream(state).anyMatch(s -> s == melody));
			}
		}
	}
}
