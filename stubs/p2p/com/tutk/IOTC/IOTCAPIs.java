/*
 * Stand-in for the camera vendor's P2P SDK (com.tutk.IOTC), which no package registry serves.
 * There is no native IOTC library here, so the version it reports is 0.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
	public static void IOTC_Get_Version(long[] version) {
		version[0] = 0;
	}
}
