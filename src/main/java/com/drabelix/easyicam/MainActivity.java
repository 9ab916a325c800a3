/*
 * Loads every stored device into the static DeviceList and CameraList and into the list adapter,
 * and adds the new cameras the locator reports. A one-second Handler loop polls the locator's
 * change flag and refreshes the frame-rate and vox labels. Tapping an entry starts VideoWidget and
 * AudioWidget for that index. Edit opens EditDeviceActivity for the selected device, and its OK
 * result is applied here from the flags and values left in Utility. The widgets follow onStart and
 * onStop, and onDestroy ends the loop.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the stored cameras, adds the ones the locator finds, and shows the selected
 * one's live picture and vox. It also applies to the camera what EditDeviceActivity's screens chose.
 */
public class MainActivity extends Activity {

	/**
	 * Entry i of DeviceList, CameraList and mDeviceNames always describe the same device, because
	 * addDevice appends to all three together.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

	private static final int REQUEST_CODE_EDIT = 0;
	/**
	 * Vox level given to every camera added from the locator.
	 */
	static final int VOX_DEFAULT = 1975;

	private DatabaseManager mDatabase;
	private IpcamLocator mLocator;
	private VideoWidget mVideo = null;
	private AudioWidget mAudio = null;
	private DeviceInfo mDevice = null;

	private IpcamMonitor monitor;
	private ListView lstDevices;
	private CheckBox chbListen;
	private TextView txtFrames;
	private TextView txtVox;
	private ArrayAdapter<String> mDeviceNames;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		monitor = (IpcamMonitor) findViewById(R.id.monitor);
		lstDevices = (ListView) findViewById(R.id.lstDevices);
		chbListen = (CheckBox) findViewById(R.id.chbListen);
		txtFrames = (TextView) findViewById(R.id.txtFrames);
		txtVox = (TextView) findViewById(R.id.txtVox);

		mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		lstDevices.setAdapter(mDeviceNames);
		// The static lists outlive the activity, so they are emptied before reloading; otherwise a
		// re-created activity would list each device twice.
		DeviceList.clear();
		CameraList.clear();
		mDatabase = new DatabaseManager(this);
		for (DeviceInfo dev : mDatabase.getAllDevices())
			addDevice(dev);

		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startLiveView(position);
			}
		});
		chbListen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mAudio != null)
					mAudio.setMute(!isChecked);
			}
		});
		findViewById(R.id.btnEdit).setOnClickListener(btnEditOnClickListener);
		findViewById(R.id.btnInfo).setOnClickListener(btnInfoOnClickListener);

		mLocator = new IpcamLocator(this, "");
		mLocator.sendBroadcast(3);
		mHandler.postDelayed(everySecond, 1000);
	}

	private void addDevice(DeviceInfo dev) {
		MyCamera camera = new MyCamera(dev.NickName, dev.UID, dev.View_Account, dev.View_Password);
		// The device takes the camera's new UUID, which is how the settings screens match it in
		// this run's list.
		dev.UUID = camera.getUUID();
		DeviceList.add(dev);
		CameraList.add(camera);
		mDeviceNames.add(label(dev));
	}

	private static String label(DeviceInfo dev) {
		return dev.NickName + " (" + dev.UID + ")";
	}

	/** Stores each camera the locator found that is not stored yet. */
	private void addFoundCameras() {
		for (int i = 0; i < mLocator.getLength(); i++) {
			LocalCamera found = mLocator.getIpcam45(i);
			// Skips empty slots, cameras without a UID and cameras already listed, comparing UIDs
			// without case, so a camera reported again is not stored twice.
			if (found == null || found.getUID().length() == 0 || findDevice(found.getUID()) != null)
				continue;
			DeviceInfo dev = new DeviceInfo();
			dev.UID = found.getUID();
			dev.m_mac = found.getMac();
			dev.m_fw_ver = found.getVersion();
			dev.m_sensor = found.getSensor();
			dev.NickName = Utility.getTag("SSID1");
			dev.m_enable_vox = true;
			dev.m_vox_level = VOX_DEFAULT;
			// Stored first so the DBID from the insert is set before the device joins the lists.
			dev.DBID = mDatabase.addDevice(dev);
			addDevice(dev);
		}
	}

	private DeviceInfo findDevice(String uid) {
		for (DeviceInfo dev : DeviceList) {
			if (uid.equalsIgnoreCase(dev.UID))
				return dev;
		}
		return null;
	}

	private final Runnable everySecond = new Runnable() {
		public void run() {
			// The flag is cleared before scanning, so a change flagged while addFoundCameras runs
			// stays set for the next tick.
			if (mLocator.list_change) {
				mLocator.list_change = false;
				addFoundCameras();
			}
			if (mVideo != null)
				txtFrames.setText(getString(R.string.txtFrames, mVideo.GetFrameRate()));
			if (mAudio != null && mAudio.isVoxHapped())
				txtVox.setText(getString(R.string.txtVox, mAudio.m_audio_average));
			// Re-posting at the end gives one tick per second until onDestroy removes the
			// callback.
			mHandler.postDelayed(this, 1000);
		}
	};

	private void startLiveView(int position) {
		// Only one stream runs at a time: the previous device's widgets are stopped before new
		// ones replace them.
		stopLiveView();
		mDevice = DeviceList.get(position);
		MyCamera camera = CameraList.get(position);
		String address = "http://" + Utility.camera_address;
		mVideo = new VideoWidget(this, address + ":8088/?action=stream", mDevice.UID, 640, 480, 0, mDevice.m_enable_audio ? 1 : 0);
		mVideo.setMonitor(monitor, camera);
		mVideo.onStart();
		mAudio = new AudioWidget(this, address + ":8089/?action=audio", mDevice.UID, 0, mDevice.m_enable_vox, mDevice.m_vox_level);
		// The new audio starts muted unless Listen is checked, matching what the checkbox listener
		// does.
		mAudio.setMute(!chbListen.isChecked());
		mAudio.onStart();
	}

	private void stopLiveView() {
		if (mVideo != null)
			mVideo.onStop();
		if (mAudio != null)
			mAudio.onStop();
	}

	private View.OnClickListener btnEditOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mDevice == null)
				return;
			// The model is the firmware version up to its first dash: "VMI200-18500" gives
			// "VMI200"; with no dash, or a dash at index 0, "VMI110" is sent.
			int pos = mDevice.m_fw_ver.indexOf("-");
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid", mDevice.UUID);
			bundle.putString("dev_uid", mDevice.UID);
			bundle.putString("modal", pos > 0 ? mDevice.m_fw_ver.substring(0, pos) : "VMI110");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(MainActivity.this, EditDeviceActivity.class);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		}
	};

	private View.OnClickListener btnInfoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mDevice == null)
				return;
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			new DeviceInfoDialog(MainActivity.this, mDevice.UID, version).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK from the edit screen applies anything; otherwise the Utility flags are left
		// as they are.
		if (requestCode != REQUEST_CODE_EDIT || resultCode != RESULT_OK)
			return;
		if (Utility.set_wifi) {
			Utility.set_wifi = false;
			Utility.setLocalWifi(Utility.m_nickname, Utility.m_password, 1);
			// The adapter entry is removed and inserted again at the same index, so the list stays
			// aligned with DeviceList after the nickname changes.
			int position = DeviceList.indexOf(mDevice);
			mDeviceNames.remove(mDeviceNames.getItem(position));
			mDevice.NickName = Utility.m_nickname;
			mDeviceNames.insert(label(mDevice), position);
			mDevice.View_Password = Utility.m_password;
			mDatabase.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "",
					mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification,
					mDevice.ChannelIndex, mDevice.m_enable_vox, mDevice.m_enable_audio,
					mDevice.m_vox_level, mDevice.m_audio_level, mDevice.m_mac, mDevice.m_fw_ver,
					mDevice.m_sensor);
		}
		if (Utility.set_internet) {
			Utility.set_internet = false;
			Utility.setInternetConnection(Utility.internet_ssid, Utility.internet_channel,
					Utility.internet_security, Utility.internet_password);
		}
		// The edit screens may have changed the device's vox level, so a running audio widget gets
		// the current value.
		if (mAudio != null)
			mAudio.setVoxLevel(mDevice.m_vox_level);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the last selected device's widgets when the activity becomes visible again;
		// before any selection both are null.
		if (mVideo != null)
			mVideo.onStart();
		if (mAudio != null)
			mAudio.onStart();
	}

	@Override
	protected void onStop() {
		stopLiveView();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(everySecond);
		mLocator.onStop();
		super.onDestroy();
	}
}
