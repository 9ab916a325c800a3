/*
 * Wraps the IOTC Camera with one device's name, UID and login, plus a random UUID made when the
 * object is built, so every load gives the device a new UUID.
 */
package com.drabelix.easyicam;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * The P2P camera of one device; its UUID is made here and given to the device's DeviceInfo.
 */
public class MyCamera extends Camera {
	private final String mName;
	private final String mUID;
	private final String mAccount;
	private final String mPassword;
	private final String mUUID = UUID.randomUUID().toString();

	public MyCamera(String name, String uid, String account, String password) {
		mName = name;
		mUID = uid;
		mAccount = account;
		mPassword = password;
	}

	public String getName() {
		return mName;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	public String getPassword() {
		return mPassword;
	}
}
