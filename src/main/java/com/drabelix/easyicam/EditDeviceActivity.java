/*
 * Lets the user edit one camera entry: it finds the DeviceInfo, and the live MyCamera if there is
 * one, whose UUID and UID match the intent extras, then shows the nickname and a VOX level slider.
 * It hides the advanced section for certain model names and the sensor button outside the Japanese
 * locale. Buttons open the Wi-Fi, Internet, sensor and advanced screens with the device's
 * identifiers, and onActivityResult reacts to what they return; a successful Wi-Fi or Internet
 * result closes this screen as accepted. Once set up, the screen closes through quit: OK writes
 * the slider value to the database, while Cancel or Back only sets RESULT_CANCELED. A Handler
 * created in onCreate receives the message that reboot_ap sends later, and then checks whether the
 * phone has rejoined the network named after the device nickname.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class EditDeviceActivity extends Activity implements IRegisterIOTCListener {
	
	/**
	 * Request codes tell the child screens apart in onActivityResult, which acts only on ADVANCED,
	 * WIFI_SETTING and INTERNET_SETTING results, so a return from the sensor screen changes
	 * nothing here.
	 */
	private static final int REQUEST_CODE_ADVANCED = 0;
	private static final int REQUEST_CODE_WIFI_SETTING = 100;
	private static final int REQUEST_CODE_INTERNET_SETTING = 101;
	private static final int REQUEST_CODE_SENSOR_SETTING = 102;

	private Button btnOK;
	private Button btnCancel;
	
	private Button btnAdvanced;
	private Button btnInternetSetting;
	private Button btnWifiSetting;
	private Button btnSensorSetting;
	
	/**
	 * Stays null when MainActivity.CameraList holds no matching camera, so onDestroy and
	 * receiveChannelInfo check it before use.
	 */
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	private TextView edtNickName;
	private EditText edtSecurityCode;
	private EditText edtUID;
	/**
	 * Kept from the intent so that quit can update the VOX level by UID.
	 */
	private String devUID;

	private String m_model;
	/**
	 * Static, so it is shared by every instance of this activity. Each entry is a comma-separated
	 * record that internet_dialog2 reads by index: field 1 fills the spinner, fields 3 and 4 fill
	 * the security and signal labels, and fields 0, 1 and 3 are passed on when OK is pressed.
	 */
	private static List<String> m_wifiList;

	
	/**
	 * Taken from the advanced screen's need_reconnect extra when that screen returns RESULT_OK.
	 */
	private boolean mIsModifyAdvancedSettingAndNeedReconnect = false;
	
	private OnClickListener btnInternetSettingOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			internet_dialog();
		}
	};

	private OnClickListener btnWifiSettingOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			wifi_dialog();
		}
	};
	
	private OnClickListener btnSensorSettingOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sensor screen gets the same uuid/uid pair that was used to look up the device
			// here.
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid", mDevice.UUID);
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(EditDeviceActivity.this, VideoSettingActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SENSOR_SETTING);
		}
	};
	
	private OnClickListener btnAdvancedOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid", mDevice.UUID);
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, AdvancedTfSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ADVANCED);
		}
	};

	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(true);
		}
	};

	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(false);
		}
	};

	private SeekBar mVoxSeekBar;
	/**
	 * The slider stores the level as an offset from VOX_MIN, so progress 0 means 850. A stored
	 * level of 2000 is shown as progress 1150, and quit adds the 850 back.
	 */
	private static final int VOX_MIN = 850;
	private static final int VOX_MAX = 3100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.dialog_EditCamera));
		setContentView(R.layout.edit_device_tranwo);

		// The extras must carry dev_uuid, dev_uid and modal, because each one is later used as the
		// receiver of equalsIgnoreCase.
		Bundle bundle = this.getIntent().getExtras();
		String devUUID = bundle.getString("dev_uuid");
		devUID = bundle.getString("dev_uid");

		// retrieve device by UUID & UID
		for (DeviceInfo device : MainActivity.DeviceList) {
			// Matching ignores case on both UUID and UID. Without a device in
			// MainActivity.DeviceList (a restored process has none), the screen closes.
			if (devUUID.equalsIgnoreCase(device.UUID) && devUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}
		if (mDevice == null) {
			finish();
			return;
		}
		
		// retrieve camera by UUID & UID
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		edtNickName = (TextView) findViewById(R.id.edtNickName);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnAdvanced = (Button) findViewById(R.id.btnAdvanced);
		
		// Set Vox SeekBar
		mVoxSeekBar = (SeekBar)findViewById(R.id.VOXBar);
		// The model name comes from the "modal" key, and only the model check below uses it.
		m_model = bundle.getString("modal");
		
		// fall back to a default vox level when the stored one is out of range
		int vox_default = mDevice.m_vox_level;
		// VOX_DEFAULT, 1975, is the midpoint of the range, (850 + 3100) / 2.
		if (vox_default > VOX_MAX || vox_default < VOX_MIN)
			vox_default = MainActivity.VOX_DEFAULT;
			
		// Converts the level into slider progress. For example, a stored 900 becomes progress 50,
		// and an out-of-range value such as 0 first falls back to the default.
		mVoxSeekBar.setProgress(vox_default-VOX_MIN);
		
		// The listener does nothing; the slider value is read only when quit(true) saves it.
		mVoxSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		btnInternetSetting = (Button) findViewById(R.id.btnInternetSetting);
		btnWifiSetting = (Button) findViewById(R.id.btnWifiSetting);
		btnSensorSetting = (Button) findViewById(R.id.btnSensorSetting);
		
		// For each listed model, compared ignoring case, the advanced section and its button are
		// hidden.
		if(m_model.equalsIgnoreCase("VMI110") || m_model.equalsIgnoreCase("VMI111") || m_model.equalsIgnoreCase("VMI111A") || m_model.equalsIgnoreCase("VMI111B") || m_model.equalsIgnoreCase("VMI112") || m_model.equalsIgnoreCase("VMI113") || m_model.equalsIgnoreCase("VM2503P") || m_model.equalsIgnoreCase("D8492")|| m_model.equalsIgnoreCase("ABIBQQ") || m_model.equalsIgnoreCase("ABSNAK"))
		{
			LinearLayout advancedSetting = (LinearLayout)findViewById(R.id.advancedSetting);
			advancedSetting.setVisibility(View.GONE);
			btnAdvanced.setVisibility(View.GONE);
		}
		edtNickName.setText(mDevice.NickName);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnAdvanced.setOnClickListener(btnAdvancedOnClickListener);

		btnInternetSetting.setOnClickListener(btnInternetSettingOnClickListener);
		btnWifiSetting.setOnClickListener(btnWifiSettingOnClickListener);
		btnSensorSetting.setOnClickListener(btnSensorSettingOnClickListener);
		// sensor setting is only shown for the Japanese locale
		Locale l = Locale.getDefault();
		if (l.getLanguage().equalsIgnoreCase("ja") == false) {
			btnSensorSetting.setVisibility(View.GONE);
		}
		// Keeps the soft keyboard closed when the screen opens, even though it contains text
		// fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The Handler is created here on the UI thread, so the message that reboot_ap posts from
		// its Timer thread is handled on the main thread. reboot_ap must not run before onCreate
		// has set this field.
		m_Handler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				if(msg.what == MESSAGE_REBOOT){
					String ssid = Utility.getCurrentSsid(EditDeviceActivity.this);
					// Strips trailing spaces only (not tabs, and not leading spaces) by counting
					// them from the end. For "Cam  ", n becomes 2 and the result is "Cam". An
					// empty string skips the loop and stays empty.
					int n=0, i=0;
					i = ssid.length()-1;
					while (i>=0) {
						if (ssid.charAt(i) != ' ')
							break;
						n++;
						i--;
					}
					ssid = ssid.substring(0, ssid.length()-n);
					// The SSID the phone is expected to be on is the device nickname, trimmed the
					// same way, and the two are compared ignoring case.
					String new_wifi_AP = mDevice.NickName;
					
					n = 0;
					i = 0;
					i = new_wifi_AP.length()-1;
					while (i>=0) {
						if (new_wifi_AP.charAt(i) != ' ')
							break;
						n++;
						i--;
					}
					new_wifi_AP = new_wifi_AP.substring(0, new_wifi_AP.length()-n);
					
					// On a mismatch it checks once more 10 seconds later, without holding the UI
					// thread, so a reconnect that finishes during the wait raises no dialog.
					if (!ssid.equalsIgnoreCase(new_wifi_AP)) {
						// The delayed check runs on this same Handler, so
						// removeCallbacksAndMessages in onDestroy also cancels it.
						m_Handler.postDelayed(new Runnable() { public void run() {
							
							//check wifi AP again
							String ssid2 = Utility.getCurrentSsid(EditDeviceActivity.this);
							// Reads the current SSID and the nickname again at check time and
							// trims both in the same way as above.
							int n=0, i=0;
							i = ssid2.length()-1;
							while (i>=0) {
								if (ssid2.charAt(i) != ' ')
									break;
								n++;
								i--;
							}
							ssid2 = ssid2.substring(0, ssid2.length()-n);
							
							String new_wifi_AP = mDevice.NickName;
							n=0; i=0;
							i = new_wifi_AP.length()-1;
							while (i>=0) {
								if (new_wifi_AP.charAt(i) != ' ')
									break;
								n++;
								i--;
							}
							new_wifi_AP = new_wifi_AP.substring(0, new_wifi_AP.length()-n);
							
							if (!ssid2.equalsIgnoreCase(new_wifi_AP)) {
								// The reminder cannot be dismissed by Back; its only button opens
								// Utility's Wi-Fi dialog.
								AlertDialog.Builder dlg = new AlertDialog.Builder(EditDeviceActivity.this);
								dlg.setIcon(android.R.drawable.ic_dialog_alert);
								dlg.setTitle(getText(R.string.tipReminder));
								dlg.setMessage(getText(R.string.dlg_wifi));
								dlg.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Utility.showWifiDialog(EditDeviceActivity.this);
									}
								});
								dlg.setCancelable(false);
								dlg.show();
							}
						}}, 10*1000);
					}
				}
			}
		};
	}

	Handler m_Handler;
	@Override
	protected void onDestroy() {
		// Unregisters so that the camera stops delivering callbacks to this finished activity.
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		if (m_Handler != null)
			m_Handler.removeCallbacksAndMessages(null); // a pending Wi-Fi check needs a live screen
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CANCELED and finishes through quit before the default key handling
		// runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	private static final int MESSAGE_SENSOR = 100;
	/**
	 * MESSAGE_REBOOT is the only message code the Handler acts on, and only reboot_ap sends it.
	 */
	private static final int MESSAGE_REBOOT = 101;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// For the advanced screen, its extras are read only on RESULT_OK.
		if (requestCode == REQUEST_CODE_ADVANCED) {
			Bundle bundle = data.getExtras();
			switch (resultCode) {
			case RESULT_OK: {
				mIsModifyAdvancedSettingAndNeedReconnect = bundle.getBoolean("need_reconnect");
				bundle.getBoolean("change_password");
				bundle.getString("new_password");
				break;
			}
			}
		} else if(requestCode == REQUEST_CODE_WIFI_SETTING) {
			switch (resultCode) {
			case RESULT_OK: {
				// Sets the shared Utility flag, then quit(true) saves the VOX level and closes
				// with RESULT_OK.
				Utility.set_wifi = true;
				quit(true);
				break;
			}
			}
		} else if(requestCode == REQUEST_CODE_INTERNET_SETTING) {
			switch (resultCode) {
			case RESULT_OK: {
				// The same pattern as for Wi-Fi, but it sets the Internet flag.
				Utility.set_internet = true;
				quit(true);
				
				break;
			}
			}
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and waits 20000 ms on a Timer thread. It then
	 * dismisses the dialog, cancels the timer so its thread ends, and posts MESSAGE_REBOOT so that
	 * the SSID check runs on the UI thread.
	 */
	public void reboot_ap(final String sSSID, final String sPassword){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.tipReminder));
		builder.setMessage(getText(R.string.dlgReconnectAP));
		builder.setCancelable(false);

		final AlertDialog dlg = builder.create();
		dlg.show();
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				dlg.dismiss();
				t.cancel();
				Message msg = m_Handler.obtainMessage();
				msg.what = MESSAGE_REBOOT;
				m_Handler.sendMessage(msg);			
			}
		}, 20000);
	}
	
	/**
	 * Connects to Utility.camera_address and uploads the raw resource fw as root_uImage into /tmp.
	 * An exception skips the rest of the steps and is only printed, so the caller gets no sign
	 * that the upload failed.
	 */
	private void ftpupdate() {
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.connect(InetAddress.getByName(Utility.camera_address));
			ftpClient.login("admin", "admin");
			ftpClient.changeWorkingDirectory("/tmp");
			// Binary mode stops the FTP transfer from rewriting line endings in the image bytes.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			InputStream inputStream = getResources().openRawResource(R.raw.fw); 
			BufferedInputStream buffIn = new BufferedInputStream(inputStream);
			// Passive mode makes the client open the data connection, and it must be set before
			// storeFile.
			ftpClient.enterLocalPassiveMode();
			ftpClient.storeFile("root_uImage", buffIn);
			buffIn.close();
			
			ftpClient.logout();
			ftpClient.disconnect();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the Wi-Fi screen the account, password, nickname, channel and database id, as well as
	 * the identifiers. A RESULT_OK return closes this screen through onActivityResult.
	 */
	void wifi_dialog(){
		Bundle bundle = new Bundle();
		bundle.putLong("db_id", mDevice.DBID);
		bundle.putString("dev_uuid", mDevice.UUID);
		bundle.putString("dev_uid", mDevice.UID);
		bundle.putString("view_acc", mDevice.View_Account);
		bundle.putString("view_pwd", mDevice.View_Password);
		bundle.putString("dev_nickname", mDevice.NickName);
		bundle.putInt("camera_channel", mDevice.ChannelIndex);
		
		Intent i = new Intent();
		i.putExtras(bundle);
		i.setClass(EditDeviceActivity.this, com.drabelix.easyicam.WifiSettingActivity.class);
		startActivityForResult(i, REQUEST_CODE_WIFI_SETTING);
	}
	
	void internet_dialog(){
		Bundle bundle = new Bundle();
		bundle.putString("dev_uuid", mDevice.UUID);
		bundle.putString("dev_uid", mDevice.UID);
		Intent i = new Intent();
		i.putExtras(bundle);
		i.setClass(EditDeviceActivity.this, com.drabelix.easyicam.InternetSettingActivity.class);
		startActivityForResult(i, REQUEST_CODE_INTERNET_SETTING);
	}
	
	/**
	 * Builds an in-app dialog that lists nearby access points from Utility. OK passes the selected
	 * record's fields and the typed password to Utility.setInternetConnection, then starts the
	 * reboot_ap wait.
	 */
	void internet_dialog2(){

		final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog));
		final AlertDialog dlg = builder.create();
		dlg.setTitle("Internet Setting");
		dlg.setIcon(android.R.drawable.ic_menu_more);

		LayoutInflater inflater = dlg.getLayoutInflater();
		View view = inflater.inflate(R.layout.manage_device_wifi, null, false);
		
		dlg.setView(view);
		final Spinner spinWiFiSSID = (Spinner) view.findViewById(R.id.spinWiFiSSID);
		final TextView txtWiFiSignal = (TextView) view.findViewById(R.id.txtWiFiSignal);
		final TextView txtWiFiSecurity = (TextView) view.findViewById(R.id.txtWiFiSecurity);
		final EditText edtWiFiPassword = (EditText) view.findViewById(R.id.edtWiFiPassword);
		final CheckBox showPassCheckBox = (CheckBox) view.findViewById(R.id.chbShowHiddenPassword);
		final Button btnOK = (Button) view.findViewById(R.id.btnOK);
		final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		final Button btnScan = (Button) view.findViewById(R.id.btnAPScan);
		// Fills the list with a scan through getLocalWifiAP; the Rescan button later uses
		// getLocalWifiAPnoScan instead.
		m_wifiList = Utility.getLocalWifiAP();
		String[] arySSID = new String[m_wifiList.size()];
		for (int i = 0; i < m_wifiList.size(); i++) {
			arySSID[i] = m_wifiList.get(i).split(",")[1];
		}
		// With an empty list the controls are disabled, so OK cannot look up a position in an
		// empty list.
		if (m_wifiList.size() == 0) {
			spinWiFiSSID.setEnabled(false);
			btnOK.setEnabled(false);
			showPassCheckBox.setEnabled(false);
			edtWiFiPassword.setEnabled(false);
		}
		
		// The box starts checked, so the password begins as plain text; unchecking it masks the
		// password.
		showPassCheckBox.setChecked(true);
		edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arySSID);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWiFiSSID.setAdapter(adapter);
		spinWiFiSSID.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes m_wifiList directly, which works because the adapter array
				// was built from the same list in the same order.
				final String[] wifi = m_wifiList.get(position).split(",");
				txtWiFiSecurity.setText(wifi[3]);
				txtWiFiSignal.setText(wifi[4] + " %");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// extra left padding so the checkbox label does not overlap the box
		float scale = getResources().getDisplayMetrics().density; 
		// Adds 5 dp of left padding converted to pixels; at a density of 2.0 that is 10 extra
		// pixels.
		showPassCheckBox.setPadding(showPassCheckBox.getPaddingLeft()+(int)(5.0f*scale), showPassCheckBox.getPaddingTop(),
				showPassCheckBox.getPaddingRight(), showPassCheckBox.getPaddingBottom());
		
		showPassCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});
		
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = edtWiFiPassword.getText().toString();
				// Reads the selected record before dismissing the dialog. Rescan replaces both the
				// list and the adapter, so the position still matches the record.
				final String[] wifi = m_wifiList.get(spinWiFiSSID.getSelectedItemPosition()).split(",");
				dlg.dismiss();
				// The setting is sent, and the reconnect wait started, only when a live camera was
				// found in onCreate.
				if (mCamera != null && wifi != null) {
					Utility.setInternetConnection(wifi[1], wifi[0], wifi[3], pwd);
					reboot_ap(mCamera.getName(), mCamera.getPassword());
				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		btnScan.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Rebuilds the spinner from the current list without a new scan. An empty result
				// disables the inputs and clears the labels; otherwise the inputs are enabled
				// again.
				m_wifiList = Utility.getLocalWifiAPnoScan();
				String[] arySSID = new String[m_wifiList.size()];
				for (int i = 0; i < m_wifiList.size(); i++) {
					final String[] wifi = m_wifiList.get(i).split(",");
					arySSID[i] = wifi[1];
				}
				if (m_wifiList.size() == 0) {
					spinWiFiSSID.setEnabled(false);
					btnOK.setEnabled(false);
					showPassCheckBox.setEnabled(false);
					edtWiFiPassword.setEnabled(false);
					txtWiFiSecurity.setText("");
					txtWiFiSignal.setText("");
				} else {
					spinWiFiSSID.setEnabled(true);
					btnOK.setEnabled(true);
					showPassCheckBox.setEnabled(true);
					edtWiFiPassword.setEnabled(true);
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditDeviceActivity.this, android.R.layout.simple_spinner_item, arySSID);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinWiFiSSID.setAdapter(adapter);
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Every button and Back path closes the screen here; only isPressOK true touches the database.
	 */
	private void quit(boolean isPressOK) {
		if (isPressOK == false) {
			Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();
		} else {
			DatabaseManager manager = new DatabaseManager(this);

			// save the chosen vox level
			mDevice.m_vox_level = mVoxSeekBar.getProgress() + VOX_MIN;
			// The update is keyed by the UID from the intent, which matched mDevice.UID ignoring
			// case.
			manager.updateDeviceVoxLevelByUID(devUID, mDevice.m_vox_level);
			
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * The remaining IRegisterIOTCListener callbacks are required by the interface and do nothing
	 * here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Enables the advanced button only when this screen's own camera reports channel result
		// code 2; callbacks from other cameras are ignored.
		if (mCamera == camera && resultCode == 2) {
			btnAdvanced.setEnabled(true);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

}
