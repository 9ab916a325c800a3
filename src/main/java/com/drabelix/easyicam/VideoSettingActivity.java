/*
 * Lets the user switch one device's environment mode between 50 Hz and 60 Hz. onCreate looks the
 * device up in MainActivity's shared static lists. initVideoSetting then presets the spinner from
 * the device's stored sensor string and records that position as the original. On OK, quit
 * compares the current position with the original. Only when they differ does it update the
 * in-memory device, write the SENSOR tag to a config file, rewrite the device's database row and
 * run two shell commands. Cancel and Back close without writing.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

public class VideoSettingActivity extends Activity {
	private SeekBar mContrastSeekBar = null;

	private SeekBar mBrightnessSeekBar = null;
  private Spinner spinVideoQuality = null;
  private Spinner spinEnvironmentMode = null;
	
	private LinearLayout pnlVideoQuality = null;
	private LinearLayout pnlEnvMode = null;
	private LinearLayout pnlVideoFlip = null;
	private int m_ori_contrast = 0;
	private int m_ori_brightness = 0;
	private int m_ori_resolution = 0;
	/**
	 * Spinner position that initVideoSetting derives from the device's stored sensor; quit
	 * compares against it, so an unchanged choice writes nothing.
	 */
	private int m_ori_sensor_type	= 0;	//0:50HZ, 1:60HZ
	private int	m_sensor_type	= 0;	//0:50HZ, 1:60HZ
	private int m_resolution = 0;
	private int m_record_full	= 0;
	private int m_record_footage	= 0;
	private int m_record_space	= 0;
	private int m_snapshot_continue	= 0;
	
  private Button btnOK = null;
	private Button btnCancel = null;
	
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.dialog_EditCamera));
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setContentView(R.layout.video_settings);

		// Both extras are required. A camera or device matches only when UUID and UID both match,
		// ignoring case; without a device (a restored process has none) the screen closes.
		String uuid = this.getIntent().getExtras().getString("dev_uuid");
		String uid = this.getIntent().getExtras().getString("dev_uid");

		// Find Camera interface
		for (MyCamera camera : MainActivity.CameraList) {
			if (uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		// Find device info
		for (DeviceInfo dev : MainActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(dev.UUID) && uid.equalsIgnoreCase(dev.UID)) {
				mDevice = dev;
				break;
			}
		}
		if (mDevice == null) {
			finish();
			return;
		}
    
    pnlEnvMode = (LinearLayout) findViewById(R.id.panelEnvironmentMode);
    btnOK = (Button)this.findViewById(R.id.btnOK);
    btnCancel = (Button)this.findViewById(R.id.btnCancel);
    spinEnvironmentMode	= (Spinner) findViewById(R.id.spinEnvironment);

    btnOK.setOnClickListener(btnOKOnClickListener);
    btnCancel.setOnClickListener(btnCancelOnClickListener);
  
    // Must run after the device check above, because it reads mDevice.m_sensor.
    initVideoSetting();
	}

	/**
	 * Reads six ints from the private "Preference" file; keys never saved fall back to the
	 * defaults given here, e.g. resolution 2 and record_footage 1.
	 */
	private void loadSettings() {
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		m_sensor_type = settings.getInt("sensor", 0); //50HZ
		m_resolution = settings.getInt("resolution", 2);
		m_record_full = settings.getInt("record_full", 0);
		m_record_footage = settings.getInt("record_footage", 1);
		m_record_space = settings.getInt("record_space", 0);
		m_snapshot_continue = settings.getInt("snapshot_continue", 1);
	}

	/**
	 * Writes the same six keys that loadSettings reads; commit writes synchronously before
	 * returning.
	 */
	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("sensor",m_sensor_type);//sensor_type 0: 50HZ,1: 60HZ
		edit.putInt("resolution", m_resolution);
		edit.putInt("record_full",m_record_full);
		edit.putInt("record_footage",m_record_footage);
		edit.putInt("record_space",m_record_space);
		edit.putInt("snapshot_continue", m_snapshot_continue);
		edit.commit();
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(true);
		}
	};

  private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(false);
		}
	};

	/**
	 * The spinner position doubles as the sensor type: quit treats position 0 as 50 Hz and any
	 * other position as 60 Hz.
	 */
	private void initVideoSetting() {
    ArrayAdapter<CharSequence> adapterEnvironment = ArrayAdapter.createFromResource(this, 
			R.array.environment_mode, R.layout.myspinner);
		adapterEnvironment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinEnvironmentMode.setAdapter(adapterEnvironment);
	
		// Any stored value other than "60HZ" (ignoring case), such as "50HZ", selects position 0.
		if (mDevice.m_sensor.equalsIgnoreCase("60HZ")) {
			m_ori_sensor_type = 1;
			spinEnvironmentMode.setSelection(1);
		} else {
			m_ori_sensor_type = 0;
			spinEnvironmentMode.setSelection(0);
		}
		spinEnvironmentMode.setEnabled(true);

	}

	/**
	 * Example: a device stored as "60HZ" starts at position 1. If the user picks position 0 and
	 * presses OK, m_sensor becomes "50HZ", the tag is set to "0", the row is rewritten and both
	 * commands run. With isPressOK false, or the same position kept, only finish runs.
	 */
	private void quit(boolean isPressOK) {
		if (isPressOK) {
			int cur_sensor_type = spinEnvironmentMode.getSelectedItemPosition();
			if ( cur_sensor_type != m_ori_sensor_type) {
				DatabaseManager db = new DatabaseManager(this);
				if (cur_sensor_type == 0) {
					mDevice.m_sensor = "50HZ";
  				Utility.setFileTag("/tmp/sysconfig/user.cfg", "SENSOR", "0");
				} else {
					mDevice.m_sensor = "60HZ";
  				Utility.setFileTag("/tmp/sysconfig/user.cfg", "SENSOR", "1");
				}
				// Rewrites the whole row by DBID, passing every device field back as it is except
				// the new m_sensor.
				db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", 
								mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification, 
								mDevice.ChannelIndex, mDevice.m_enable_vox, mDevice.m_enable_audio, 
								mDevice.m_vox_level, mDevice.m_audio_level, mDevice.m_mac, mDevice.m_fw_ver, 
								mDevice.m_sensor);
  			// Runs only after the config tag and the database row have been written.
  			Utility.setSystemCommand("flatfsd.sh -w");

				Utility.setSystemCommand("killall monitor");
			}
		}
		finish();
	}

	// Call Back methods..............................................................
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
	 @Override
	 protected void onStart(){	    	
      super.onStart();
   }
   @Override
   protected void onStop(){

   	
      super.onStop();
   }
}
