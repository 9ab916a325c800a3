/*
 * A plain holder passed between the activities and DatabaseManager; its strings start empty, not
 * null, until a database read fills them.
 */
package com.drabelix.easyicam;

/**
 * One stored device. DBID is its row in DatabaseManager; UUID is not stored and equals the UUID of
 * the MyCamera that MainActivity makes for it.
 */
public class DeviceInfo {
	/**
	 * Zero until DatabaseManager.addDevice or getAllDevices sets it.
	 */
	public long DBID;
	public String UUID = "";
	public String UID = "";
	public String NickName = "";
	public String View_Account = "";
	public String View_Password = "";
	public int EventNotification;
	public int ChannelIndex;
	public boolean m_enable_vox;
	public boolean m_enable_audio;
	public int m_vox_level;
	public int m_audio_level;
	public String m_mac = "";
	public String m_fw_ver = "";
	public String m_sensor = "";
}
