/*
 * Stand-in for the camera vendor's P2P SDK (com.tutk.IOTC), which no package registry serves.
 * Not the vendor's code: it holds only what this app calls, so that the app builds and runs.
 */
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;

public class Camera {
	/**
	 * The stub only keeps listeners in this list and never calls them back, unlike the vendor's
	 * Camera, which passes its registered listeners frame, session and channel events.
	 */
	private final List<IRegisterIOTCListener> mIOTCListeners = new ArrayList<IRegisterIOTCListener>();

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		mIOTCListeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mIOTCListeners.remove(listener);
	}
}
