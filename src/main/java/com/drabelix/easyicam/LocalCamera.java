/*
 * Holds the fields from one camera's discovery reply, plus a random UUID made at construction.
 * update replaces every field except the UUID, so the UUID stays the same across refreshes of the
 * same entry.
 */
package com.drabelix.easyicam;

import java.util.UUID;

public class LocalCamera {
	private String mVersion = "";
	private String mUID = "";
	private String mMac = "";
	private String mip = "";
	private String msensor = "";
	private UUID mUUID;
	
	public LocalCamera(String uid, String version,String mac,String ip, String sensor){
		mUUID = UUID.randomUUID();
		mVersion = version;
		mUID = uid;
		mMac = mac;
		mip = ip;
		// A sensor string starting with '1' is stored as "60HZ" and anything else as "50HZ". An
		// empty string would throw here.
		if(sensor.charAt(0)=='1'){
			msensor = "60HZ";
		}else{
			msensor = "50HZ";
		}
	}
	public void update(String uid, String version,String mac,String ip, String sensor){
		mVersion = version;
		mUID = uid;
		mMac = mac;
		mip = ip;
		if(sensor.charAt(0)=='1'){
			msensor = "60HZ";
		}else{
			msensor = "50HZ";
		}
	}
	public String getUUID(){
		return mUUID.toString();
	}
	public String getVersion(){
		return mVersion;
	}
	public String getUID(){
		return mUID;
	}
	public String getAddress(){
		return mip;
	}
	public String getMac(){
		return mMac;
	}
	public String getSensor(){
		return msensor;
	}
}
