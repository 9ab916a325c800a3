/*
 * Shows a read-only checklist of how one device's internet setup is going. onCreate finds the
 * device and camera entries in MainActivity's shared lists by the UUID and UID passed as extras
 * and sets every status row to "checking". It then starts a worker that waits one second and posts
 * a single message. The handler fills the six rows from values read through Utility: the ApCli
 * SSID, a try-fail count, a LAN IP address, and YES flags for internet, TUTK and TUTK login. The
 * OK button and the back key close the screen.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InternetActivity extends Activity {

	private Button btnOK = null;
	private Button btnCancel = null;
	private TextView txtDeviceName = null;
	private TextView txtAlreadySetupInternetStatus = null;
	private TextView txtCheckWIFIPasswordStatus = null;
	private TextView txtConnectAPStatus = null;	
	private TextView txtConnectInternetStatus = null;
	private TextView txtP2PServerStatus = null;
	private TextView txtLoginP2PServerStatus = null;		

	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	
	private int wifi_fail = 0;
	
	private Handler m_Handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtInternetInformation));
		setContentView(R.layout.internet_information);

        Bundle bundle = this.getIntent().getExtras();
        String	dev_uuid = bundle.getString("dev_uuid");
        String	dev_uid = bundle.getString("dev_uid");
        bundle.getString("app_version"); 

		// Both ids must match, ignoring case, and the first match wins. If nothing matches (a
		// restored process has no devices), the screen closes.
		for (DeviceInfo deviceInfo : MainActivity.DeviceList) {			
			if (dev_uuid.equalsIgnoreCase(deviceInfo.UUID)
				&& dev_uid.equalsIgnoreCase(deviceInfo.UID)) 
			{
				mDevice = deviceInfo;
				break;
			}
		} 
		if (mDevice == null) {
			finish();
			return;
		}

		// The camera lookup uses the same matching rule, but a missing camera leaves mCamera null
		// and the screen still opens.
		for (MyCamera camera : MainActivity.CameraList) {			
			if (dev_uuid.equalsIgnoreCase(camera.getUUID()) 
				&& dev_uid.equalsIgnoreCase(camera.getUID())) 
			{
				mCamera = camera;
				break;
			}
		} 		

		btnOK = (Button) findViewById(R.id.btnOK);
		txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);		
		txtAlreadySetupInternetStatus = (TextView) findViewById(R.id.txtAlreadySetupInternetStatus);
		txtCheckWIFIPasswordStatus = (TextView) findViewById(R.id.txtCheckWIFIPasswordStatus);
		txtConnectAPStatus = (TextView) findViewById(R.id.txtConnectAPStatus);		
		txtConnectInternetStatus = (TextView) findViewById(R.id.txtConnectInternetStatus);
		txtP2PServerStatus = (TextView) findViewById(R.id.txtP2PServerStatus);		
		txtLoginP2PServerStatus = (TextView) findViewById(R.id.txtLoginP2PServerStatus);
		
		txtDeviceName.setText(mDevice.NickName);
		
		// All six rows start as "checking" so they show something until the handler's one refresh,
		// about a second later.
		txtAlreadySetupInternetStatus.setText(R.string.txtChecking);
		txtCheckWIFIPasswordStatus.setText(R.string.txtChecking);
		txtConnectAPStatus.setText(R.string.txtChecking);
		txtConnectInternetStatus.setText(R.string.txtChecking);
		txtP2PServerStatus.setText(R.string.txtChecking);
		txtLoginP2PServerStatus.setText(R.string.txtChecking);
		
		btnOK.setOnClickListener(btnOKOnClickListener);
		 
        // The handler is built on the UI thread, so handleMessage runs there and may set the
        // views; it ignores the message content and rereads every value each time.
        m_Handler = new Handler() {
            public void handleMessage(Message msg) {  
            	
            	//is setup internet?
        		String apCliSSID = Utility.getTag("ApCliSsid");
            	// An empty value or the literal text "null" both count as no uplink; the password
            	// row is then marked wrong without reading the try-fail count.
            	if (apCliSSID.equalsIgnoreCase("") || apCliSSID.equalsIgnoreCase("null"))
            	{    				
    				txtAlreadySetupInternetStatus.setText(R.string.No);
    				txtCheckWIFIPasswordStatus.setText(R.string.txtWrong);   				
    			}
            	else
            	{
            		txtAlreadySetupInternetStatus.setText(R.string.Yes);
            		//check wifi password
    				String strTryFail = Utility.getFileTag("/proc/rt2880/wireless_led", "TRY_FAIL");				
    				// Starting at 20 sends any value that does not parse as an integer to the
    				// "wrong" branch: an empty string keeps 20, which is at least 10.
    				int try_fail = 20;
    				
    				try
    				{
    					try_fail = Integer.valueOf(strTryFail);					
    				}
    				catch (NumberFormatException e1) 
    				{
    				}
    				    					
    				// Ten or more counts as a wrong password: "3" shows correct, "10" shows wrong.
    				if (try_fail >= 10)
    				{
    					txtCheckWIFIPasswordStatus.setText(R.string.txtWrong);
    				}
    				else
    				{
    					txtCheckWIFIPasswordStatus.setText(R.string.txtCorrect);
    				}    					
            	}
            	
				//connect AP status
				String connectAPStatus = Utility.getFileTag("/var/curr_network_settings", "LAN_IP_ADDRESS");
				
				// Any non-empty LAN_IP_ADDRESS value counts as connected to the access point.
				if (connectAPStatus.equalsIgnoreCase(""))
				{				
					txtConnectAPStatus.setText(R.string.No);	        
				}
				else
				{
					txtConnectAPStatus.setText(R.string.Yes);	      
				}
				
				String strInternetStatus = Utility.getFileTag("/tmp/internet.cfg", "INTERNET");
				// This row and the two below show Yes only for the value YES, in any letter case;
				// any other value, including empty, shows No.
				if (strInternetStatus.equalsIgnoreCase("YES"))
				{
					txtConnectInternetStatus.setText(R.string.Yes);
				}
				else
					txtConnectInternetStatus.setText(R.string.No);
				
				String tutk_result = Utility.getFileTag("/tmp/tutk.cfg", "TUTK");
				if (tutk_result.equalsIgnoreCase("YES"))
				{
					txtP2PServerStatus.setText(R.string.Yes);
				}
				else
					txtP2PServerStatus.setText(R.string.No);
				
				String tutk_login_result = Utility.getFileTag("/tmp/tutk_login.cfg", "LOGIN");
				if (tutk_login_result.equalsIgnoreCase("YES"))
				{
					txtLoginP2PServerStatus.setText(R.string.Yes);
				}
				else
				{
					txtLoginP2PServerStatus.setText(R.string.No);
				}				
            }  
        };  
        new Thread(new clockThread()).start();  			

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override
	protected void onStart() {
		super.onStart();
    }

	@Override
	protected void onStop() {
		// The loop checks this flag only before each sleep, so a worker that is already sleeping
		// still posts its one message.
		start_clock_thread = false;
		super.onStop();
	}
	
	/**
	 * Set true when the worker starts and false after its first message or in onStop; the loop
	 * runs only while it is true and the thread is not interrupted.
	 */
	private boolean start_clock_thread;
	// Waits one second, then asks the handler to refresh the status once
	class clockThread implements Runnable {

		public void run() {
			start_clock_thread = true;
			// The flag is cleared right after sending, so the body runs once; an interrupt during
			// the sleep restores the interrupt status, and the loop then ends without posting.
			while (!Thread.currentThread().isInterrupted() && start_clock_thread) {
				try {
					Thread.sleep(1000);
					Message msg = m_Handler.obtainMessage();
					m_Handler.sendMessage(msg);
					
					start_clock_thread = false;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}		
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back reports RESULT_CANCELED through quit before the default key handling runs.
			quit( false );
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
	/**
	 * Both branches set an empty result Intent and finish; only the result code differs.
	 */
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
	
	private View.OnClickListener btnOKOnClickListener	= new View.OnClickListener() {

		public void onClick(View v) {
			// OK finishes without setting a result, unlike the back key.
			finish();
		}

	}; 	
	
	private View.OnClickListener btnCancelOnClickListener	= new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}

	}; 	
}
