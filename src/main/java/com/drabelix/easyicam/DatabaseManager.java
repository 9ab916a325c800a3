/*
 * Persists devices in one SQLite table whose columns mirror DeviceInfo, one row per device keyed
 * by the autoincrement _id that callers keep as DeviceInfo.DBID. deviceValues builds the column
 * map shared by insert and full update, so both write the same columns the same way, and
 * getAllDevices reverses that mapping. Every public method opens the database through the helper,
 * runs one statement and closes the helper again. No connection outlives a call, so making a new
 * DatabaseManager for each use, as the activities do, is enough.
 */
package com.drabelix.easyicam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices: one row each in the table "device", holding every DeviceInfo field but UUID.
 * Each call opens the database and closes it again.
 */
public class DatabaseManager {
	private static final String DB_FILE = "easyicam.db";
	private static final String TABLE_DEVICE = "device";

	private final SQLiteOpenHelper mHelper;

	public DatabaseManager(Context context) {
		// Version 1 with an empty onUpgrade: the table is created only when the database file does
		// not exist yet.
		mHelper = new SQLiteOpenHelper(context, DB_FILE, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, dev_nickname TEXT, "
						+ "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER, "
						+ "enable_vox INTEGER, enable_audio INTEGER, vox_level INTEGER, audio_level INTEGER, mac TEXT, fw_ver TEXT, sensor TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Booleans go in as 1 or 0 because SQLite has no boolean column; getAllDevices reads any
	 * non-zero value back as true.
	 */
	private static ContentValues deviceValues(String uid, String nickname, String name, String pwd, String view_acc, String view_pwd,
			int event_notification, int channel, boolean enable_vox, boolean enable_audio, int vox_level, int audio_level,
			String mac, String fw_ver, String sensor) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("dev_nickname", nickname);
		values.put("dev_name", name);
		values.put("dev_pwd", pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", channel);
		values.put("enable_vox", enable_vox ? 1 : 0);
		values.put("enable_audio", enable_audio ? 1 : 0);
		values.put("vox_level", vox_level);
		values.put("audio_level", audio_level);
		values.put("mac", mac);
		values.put("fw_ver", fw_ver);
		values.put("sensor", sensor);
		return values;
	}

	/** Stores a new device and returns its DBID. */
	public long addDevice(DeviceInfo dev) {
		// SQLiteDatabase.insert returns the new _id, or -1 when the insert fails, and that value
		// is passed back unchanged as the DBID.
		long dbid = mHelper.getWritableDatabase().insert(TABLE_DEVICE, null, deviceValues(dev.UID, dev.NickName, "", "",
				dev.View_Account, dev.View_Password, dev.EventNotification, dev.ChannelIndex, dev.m_enable_vox, dev.m_enable_audio,
				dev.m_vox_level, dev.m_audio_level, dev.m_mac, dev.m_fw_ver, dev.m_sensor));
		mHelper.close();
		return dbid;
	}

	/** Every stored device, in the order they were added; UUID is left empty. */
	public List<DeviceInfo> getAllDevices() {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		// Ordering by _id gives insertion order, because AUTOINCREMENT never reuses or lowers ids.
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_DEVICE, null, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			DeviceInfo dev = new DeviceInfo();
			// dev_name and dev_pwd are not read back; the callers shown only ever write them as
			// empty strings.
			dev.DBID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			dev.UID = cursor.getString(cursor.getColumnIndexOrThrow("dev_uid"));
			dev.NickName = cursor.getString(cursor.getColumnIndexOrThrow("dev_nickname"));
			dev.View_Account = cursor.getString(cursor.getColumnIndexOrThrow("view_acc"));
			dev.View_Password = cursor.getString(cursor.getColumnIndexOrThrow("view_pwd"));
			dev.EventNotification = cursor.getInt(cursor.getColumnIndexOrThrow("event_notification"));
			dev.ChannelIndex = cursor.getInt(cursor.getColumnIndexOrThrow("camera_channel"));
			dev.m_enable_vox = cursor.getInt(cursor.getColumnIndexOrThrow("enable_vox")) != 0;
			dev.m_enable_audio = cursor.getInt(cursor.getColumnIndexOrThrow("enable_audio")) != 0;
			dev.m_vox_level = cursor.getInt(cursor.getColumnIndexOrThrow("vox_level"));
			dev.m_audio_level = cursor.getInt(cursor.getColumnIndexOrThrow("audio_level"));
			dev.m_mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
			dev.m_fw_ver = cursor.getString(cursor.getColumnIndexOrThrow("fw_ver"));
			dev.m_sensor = cursor.getString(cursor.getColumnIndexOrThrow("sensor"));
			devices.add(dev);
		}
		cursor.close();
		mHelper.close();
		return devices;
	}

	public void updateDeviceVoxLevelByUID(String uid, int vox_level) {
		ContentValues values = new ContentValues();
		values.put("vox_level", vox_level);
		// Changes every row whose dev_uid equals uid under SQLite's default comparison; when no
		// row matches, nothing changes and no error is raised.
		mHelper.getWritableDatabase().update(TABLE_DEVICE, values, "dev_uid = ?", new String[] { uid });
		mHelper.close();
	}

	public void updateDeviceInfoByDBID(long dbid, String uid, String nickname, String name, String pwd, String view_acc,
			String view_pwd, int event_notification, int channel, boolean enable_vox, boolean enable_audio, int vox_level,
			int audio_level, String mac, String fw_ver, String sensor) {
		// Replaces every column of the row with this _id; a dbid with no row, such as 0 before
		// addDevice has run, changes nothing.
		mHelper.getWritableDatabase().update(TABLE_DEVICE, deviceValues(uid, nickname, name, pwd, view_acc, view_pwd,
				event_notification, channel, enable_vox, enable_audio, vox_level, audio_level, mac, fw_ver, sensor),
				"_id = ?", new String[] { String.valueOf(dbid) });
		mHelper.close();
	}
}
