/*
 * Stand-in for the camera vendor's P2P SDK (com.tutk.IOTC), which no package registry serves.
 * There is no native AV library here, so the version it reports is 0.
 */
package com.tutk.IOTC;

public class AVAPIs {
	public static int avGetAVApiVer() {
		return 0;
	}
}
