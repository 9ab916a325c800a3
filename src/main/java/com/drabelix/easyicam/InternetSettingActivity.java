/*
 * Lets the user pick a Wi-Fi network and password for a device, then stores the choice in
 * Utility's static internet_* fields and finishes with RESULT_OK. onCreate finds the device in
 * MainActivity's shared lists, parses its firmware string and wires the views. onStart calls
 * scan_wifi, whose worker fills the static m_wifiList and posts message 0 to m_Handler, which
 * builds the spinner. Each list entry is a comma-separated record whose fields 0, 1, 3 and 4 are
 * read as channel, SSID, security and signal percent. Builds at or above
 * SHOW_INTERNET_CHECKING_VERSION also get an Analysis button that opens InternetActivity.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class InternetSettingActivity extends Activity {
	
	/**
	 * Firmware build numbers below this hide the Analysis button and skip the uplink check in
	 * onStart.
	 */
	private final static int SHOW_INTERNET_CHECKING_VERSION = 18000;
	
	private MyCamera		mCamera = null;
	private DeviceInfo		mDevice = null;
	
	private Spinner spinWiFiSSID = null;
	private EditText edtWiFiPassword = null;
	private CheckBox showPassCheckBox = null;
	private Button btnOK = null;
	private Button btnCancel = null;	
	private Button btnScan = null;
	private Button btnAnalysis = null;
	private TextView txtWiFiSignal = null;
	private TextView txtWiFiSecurity = null;
	
	private AlertDialog dlg = null;
	
	private static final int REQUEST_CODE_ADVANCED = 0;
	/**
	 * Replaced by worker threads and read on the UI thread by the handler, the spinner listener
	 * and OK; spinner positions index straight into it.
	 */
	private static List<String> m_wifiList;
	/**
	 * Toggled by the scan button: true asks for a fresh scan, false for a no-scan read. onStart
	 * passes the current value, so coming back to the screen repeats the last mode.
	 */
	private boolean scan_on_ipcam = false;
	/**
	 * This flag and login_p2p are set only in onStart, for builds at or above the threshold, and
	 * decide only the reminder dialog there.
	 */
	private boolean already_setup = false;
	private boolean login_p2p = false;
	
	private String m_model = "";
	private int m_svnver = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.dialog_EditCamera));
		setContentView(R.layout.internet_setting);

        Bundle bundle = this.getIntent().getExtras();

        String	dev_uuid = bundle.getString("dev_uuid");
        String	dev_uid = bundle.getString("dev_uid");

		for (DeviceInfo deviceInfo : MainActivity.DeviceList) {			
			if (dev_uuid.equalsIgnoreCase(deviceInfo.UUID)
				&& dev_uid.equalsIgnoreCase(deviceInfo.UID)) 
			{
				mDevice = deviceInfo;
				break;
			}
		} 
		if (mDevice == null) { // a restored process has no devices
			finish();
			return;
		}

		// A missing camera leaves mCamera null; OK then still finishes with RESULT_OK but stores
		// nothing in Utility.
		for (MyCamera camera : MainActivity.CameraList) {			
			if (dev_uuid.equalsIgnoreCase(camera.getUUID()) 
				&& dev_uid.equalsIgnoreCase(camera.getUID())) 
			{
				mCamera = camera;
				break;
			}
		} 

		spinWiFiSSID = (Spinner) findViewById(R.id.spinWiFiSSID);
		txtWiFiSignal = (TextView) findViewById(R.id.txtWiFiSignal);
		txtWiFiSecurity = (TextView) findViewById(R.id.txtWiFiSecurity);
		edtWiFiPassword = (EditText) findViewById(R.id.edtWiFiPassword);
		showPassCheckBox = (CheckBox) findViewById(R.id.chbShowHiddenPassword);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnScan = (Button) findViewById(R.id.btnAPScan);
		btnAnalysis = (Button) findViewById(R.id.btnAnalysis);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnScan.setOnClickListener(btnScanOnClickListener);
		btnAnalysis.setOnClickListener(btnAnalysisOnClickListener);
		
		// m_fw_ver is split at the first dash: "ABC-18000" gives m_model "ABC" and m_svnver 18000.
		// A tail that is not a number gives 0. With no dash, or a dash at index 0, the fallback is
		// "VMI110" and 0.
		int pos = mDevice.m_fw_ver.indexOf("-");
		
		if (pos > 0)
		{
			m_model = mDevice.m_fw_ver.substring(0, pos);
			String sSvnver = mDevice.m_fw_ver.substring(pos+1, mDevice.m_fw_ver.length());
			
			try
			{
				m_svnver = Integer.valueOf(sSvnver);
				
			}	
			catch	(NumberFormatException e1) 
			{
				m_svnver = 0;
			}
		}
		else
		{
			m_model = "VMI110";
			m_svnver = 0;
		}
		
		// Firmware text with no dash gives build 0, so the button is hidden in that case.
		if (m_svnver < SHOW_INTERNET_CHECKING_VERSION)
		{
			btnAnalysis.setVisibility(View.GONE);
		}
		
		spinWiFiSSID.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Fields are read by position: an entry "6,Home,x,WPA2,80" shows security "WPA2"
				// and signal "80 %".
				String[] wifi = m_wifiList.get(position).split(",");
				txtWiFiSecurity.setText(wifi[3]);
				txtWiFiSignal.setText(wifi[4] + " %");
				
				((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// density turns 5 dp into pixels: at density 2.0 the left padding grows by 10 px.
		float scale = getResources().getDisplayMetrics().density;
		showPassCheckBox.setPadding(showPassCheckBox.getPaddingLeft() + (int) (5.0f * scale),				
				showPassCheckBox.getPaddingTop(),
				showPassCheckBox.getPaddingRight(),
				showPassCheckBox.getPaddingBottom());
		
		showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}else{
					edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				}

			}
		});
		// If the box is already checked, setChecked fires no change event, so the next line sets
		// plain-text display directly.
		showPassCheckBox.setChecked(true);
		edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // Created in onCreate, before onStart's scan_wifi worker can post to it.
        m_Handler = new Handler() {
            public void handleMessage(Message msg) {            
            	
            	// Trailing spaces are stripped from both names before comparing: "Cam  " becomes
            	// "Cam".
            	String current_ssid = Utility.getCurrentSsid(InternetSettingActivity.this);
            	
            	//trim trailing spaces
            	int cursor = current_ssid.length();
            	int trailing_spaces = 0;
            	
            	// Walks back from the end while it finds spaces, counting them; leading and inner
            	// spaces stay, and an all-space name becomes empty.
            	while ((cursor - 1) >= 0)
            	{
            		if (current_ssid.charAt(cursor - 1) == ' ')
            		{
            			cursor = cursor - 1;            			
            			trailing_spaces = trailing_spaces + 1;
            		}            		            			            		
            		else
            			break;            		
            	}            	
            	
            	current_ssid = current_ssid.substring(0, current_ssid.length() - trailing_spaces);            	

            	String device_ssid = mDevice.NickName;
            	
            	//trim trailing spaces
            	cursor = device_ssid.length();
            	trailing_spaces = 0;
            	
            	while ((cursor - 1) >= 0)
            	{
            		if (device_ssid.charAt(cursor - 1) == ' ')
            		{
            			cursor = cursor - 1;            			
            			trailing_spaces = trailing_spaces + 1;
            		}            		            			            		
            		else
            			break;            		
            	}
            	
            	device_ssid = device_ssid.substring(0, device_ssid.length() - trailing_spaces);
            	
            	// When the phone's current Wi-Fi name differs from the device nickname, a worker
            	// waits 10 s and replaces the list by a no-scan read, then sends message 1, which
            	// fills the spinner without this check.
            	if (msg.what == 0 && !current_ssid.equalsIgnoreCase(device_ssid))
            	{
            		// Only message 0 takes this path, so each scan gets at most one 10 s retry;
            		// the scanning dialog stays up until the message 1 run dismisses it.
            		new Thread() { public void run() {
            		try {
						Thread.sleep(10000);
						m_wifiList = Utility.getLocalWifiAPnoScan();            		
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}
            		// Sent even after an interrupt; the spinner is then built from the list
            		// already held.
            		m_Handler.sendEmptyMessage(1);
            		}}.start();
            		return;
            	}
            	
            	// Only field 1, the SSID, of each entry goes into the spinner, in list order, so
            	// spinner position i matches entry i of m_wifiList.
            	String[] array_SSID = new String[m_wifiList.size()];
	            	
	            for (int i=0; i<m_wifiList.size(); i++) {
	            	String[] wifi = m_wifiList.get(i).split(",");
	            	array_SSID[i] = wifi[1];
	            }
	            
	            // With no networks every input is disabled and a reminder is shown; OK stays
	            // disabled, so its listener cannot index the empty list.
	            if (m_wifiList.size() == 0)
	            {
	            	spinWiFiSSID.setEnabled(false);
	        		btnOK.setEnabled(false);
	        		showPassCheckBox.setEnabled(false);
	        		edtWiFiPassword.setEnabled(false);
	        		
	        		txtWiFiSecurity.setText("");
	        		txtWiFiSignal.setText("");
	            	
	            	AlertDialog.Builder nowifi_dlg = new AlertDialog.Builder(InternetSettingActivity.this);	
            		nowifi_dlg.setIcon(android.R.drawable.ic_dialog_alert);
            		nowifi_dlg.setTitle(InternetSettingActivity.this.getText(R.string.tipReminder));
            		nowifi_dlg.setMessage(InternetSettingActivity.this.getText(R.string.txtNoWIFI));
            		nowifi_dlg.setPositiveButton(InternetSettingActivity.this.getText(R.string.ok), new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
						}			
					});
            					
            		// Non-cancelable, so only its OK button closes it, and that button's listener
            		// does nothing else.
            		nowifi_dlg.setCancelable(false);
            		nowifi_dlg.show();            		
            	}
	            else
	            {
	            	spinWiFiSSID.setEnabled(true);
	        		btnOK.setEnabled(true);
	        		showPassCheckBox.setEnabled(true);
	        		edtWiFiPassword.setEnabled(true);
	            }
	            
	            // The adapter is rebuilt on every message, even from an empty array, so the
	            // spinner always shows the latest list.
	            ArrayAdapter<String> adapterSSID = new ArrayAdapter<String>(InternetSettingActivity.this, R.layout.myspinner, array_SSID);
	        	adapterSSID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	spinWiFiSSID.setAdapter(adapterSSID);   
        		
	            // Closes the scanning dialog opened by scan_wifi now that the list is on screen.
	            if (dlg != null)
	            {
	            	dlg.dismiss();
	            	dlg = null;
	            }
            }
        };
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
			
		//scan wifi
		scan_wifi(scan_on_ipcam);
		
		
		// Runs on every onStart, including a return from InternetActivity, so the reminder can
		// show again each time.
		if (m_svnver >= SHOW_INTERNET_CHECKING_VERSION)
		{			
			String apCliSSID = Utility.getTag("ApCliSsid");
			
			// Empty or the literal text "null" means no uplink; login_p2p then keeps its earlier
			// value.
			if (apCliSSID.equalsIgnoreCase("") || apCliSSID.equalsIgnoreCase("null"))
			{
				already_setup = false;
			}
			else
			{
				already_setup = true;
			
				if (Utility.getFileTag("/tmp/tutk_login.cfg", "LOGIN").equalsIgnoreCase("YES"))
				{
					login_p2p = true;
				}
				else
				{
					login_p2p = false;
				}
				
				// already_setup is always true in this branch, so the dialog depends only on the
				// login flag.
				if (already_setup && !login_p2p)
				{
					AlertDialog.Builder analysis_dlg = new AlertDialog.Builder(this);
					analysis_dlg.setIcon(android.R.drawable.ic_dialog_alert);
					analysis_dlg.setTitle(this.getText(R.string.tipReminder));
					analysis_dlg.setMessage(this.getText(R.string.txtAnalysisReminder));
					analysis_dlg.setPositiveButton(super.getText(R.string.ok), new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
						}			
					});
										
					analysis_dlg.setCancelable(false);
					analysis_dlg.show();
				}
			}
		}
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit( false );
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_ADVANCED: {
			data.getExtras();
			switch (resultCode) {
			case RESULT_OK: {

				break;
			}
			case RESULT_CANCELED: {

				break;
			}

			default:
				break;
			}
			break;
		}
		default:
			break;
		} // switch (requestCode)
	}
	
	private View.OnClickListener btnOKOnClickListener	= new View.OnClickListener() {

		public void onClick(View v) {
			// The password is taken exactly as typed and may be empty.
			String password = edtWiFiPassword.getText().toString();
			
			// The selected position indexes m_wifiList directly because the spinner was built from
			// it in order.
			int position = spinWiFiSSID.getSelectedItemPosition();
			String[] wifi = m_wifiList.get(position).split(",");
			
			// split always returns an array, so only a missing camera stops the fields from being
			// stored; RESULT_OK is returned either way.
			if(mCamera!=null && wifi != null)
			{
				Utility.internet_ssid = wifi[1];
				Utility.internet_channel = wifi[0];
				Utility.internet_security = wifi[3];
				Utility.internet_password = password;
			}			
			quit( true );    
		}

	}; 
	
	private View.OnClickListener btnCancelOnClickListener	= new View.OnClickListener() {

		public void onClick(View v) {
			
			quit( false );    
		}

	}; 
	
	private void quit(boolean isPressOK){
		
		if(isPressOK){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		else{
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	
	Handler m_Handler = null;
	
	private View.OnClickListener btnScanOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Each press flips the mode; since the field starts false, the first press does a full
			// scan and later presses alternate.
			scan_on_ipcam = !scan_on_ipcam;			
			scan_wifi(scan_on_ipcam);			
		}

	};
	
	private View.OnClickListener btnAnalysisOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Bundle extras = new Bundle();
			// InternetActivity uses these same two extras to find this device again; it is started
			// without asking for a result.
			extras.putString("dev_uuid", mDevice.UUID);
			extras.putString("dev_uid", mDevice.UID);						
			Intent intent = new Intent();
			intent.putExtras(extras);				
			intent.setClass(InternetSettingActivity.this, InternetActivity.class);
			startActivity(intent);			
		}

	};
	
	/**
	 * This shows a non-cancelable dialog and reads the list on a worker thread. A call before the
	 * previous one finishes closes the previous dialog first, so one stays up.
	 */
	private void scan_wifi(boolean isScan)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(InternetSettingActivity.this);
		builder.setTitle(InternetSettingActivity.this.getText(R.string.tipReminder));
		builder.setMessage(InternetSettingActivity.this.getText(R.string.dlgScanAllAP));
		builder.setCancelable(false);
		if (dlg != null)
			dlg.dismiss();
		dlg = builder.create();
		dlg.show();
		
		new Thread() {
    		public void run() {  
    			// 讀取 WiFi Info清單   			
    			if (isScan)
    			{
    				m_wifiList = Utility.getLocalWifiAP();
    			}
    			else
    			{
    				m_wifiList = Utility.getLocalWifiAPnoScan();
    			}
    			// Message 0 makes the handler run its name check and build the spinner on the UI
    			// thread from the list just stored.
    			m_Handler.sendEmptyMessage(0);	        		
    		}
    	}.start();
	}
}
