/*
 * Prefills the SSID and password from the dev_nickname and view_pwd extras and lets the user edit
 * them, with the password shown or hidden. On OK it hands the values back through the static
 * Utility.m_nickname and Utility.m_password, not through the result Intent, which carries no
 * extras. MainActivity's onActivityResult reads those statics when Utility.set_wifi is set. Cancel
 * and Back return RESULT_CANCELED and leave the statics as they were.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the Wi-Fi name and password of the camera's own access point. On OK, the two are stored in
 * Utility.m_nickname and Utility.m_password for the caller.
 */
public class WifiSettingActivity extends Activity {

	private EditText edtWiFiSSID = null;
	private EditText edtWiFiPassword = null;
	private CheckBox showPassCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.btnWifiSetting));
		setContentView(R.layout.wifi_setting);

		Bundle bundle = this.getIntent().getExtras();

		edtWiFiSSID = (EditText) findViewById(R.id.edtWiFiSSID);
		edtWiFiPassword = (EditText) findViewById(R.id.edtWiFiPassword);
		showPassCheckBox = (CheckBox) findViewById(R.id.chbShowHiddenPassword);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		edtWiFiSSID.setText(bundle.getString("dev_nickname"));
		edtWiFiPassword.setText(bundle.getString("view_pwd"));

		// Checked shows the password as plain text; unchecked masks it.
		showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});
		// Called after the listener is set, so if the box was off, turning it on runs the listener
		// and the password starts visible.
		showPassCheckBox.setChecked(true);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String ssid = edtWiFiSSID.getText().toString();
			// An empty SSID is refused with a toast and the screen stays open; an empty password
			// is accepted.
			if (ssid.length() == 0) {
				Toast.makeText(WifiSettingActivity.this, R.string.txtEmptySSID, Toast.LENGTH_SHORT).show();
				return;
			}
			Utility.m_nickname = ssid;
			Utility.m_password = edtWiFiPassword.getText().toString();
			quit(true);
		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(false);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit(boolean isPressOK) {
		setResult(isPressOK ? RESULT_OK : RESULT_CANCELED, new Intent());
		finish();
	}
}
