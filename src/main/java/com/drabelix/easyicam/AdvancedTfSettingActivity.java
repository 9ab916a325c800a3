/*
 * Finds the device named by the dev_uuid and dev_uid extras in MainActivity.DeviceList and lets
 * the user replace its View_Password through a dialog. A change that passes the checks goes at
 * once into the shared DeviceInfo and the database, so it stays even if the user then presses
 * Cancel. mChangePassword and mNewPassword only decide what an OK result reports. OK, Cancel and
 * Back all end in quit, which sets the result before finishing.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Advanced settings of one device, picked by UUID and UID: changes its security code through
 * ModifySecurityCodeDialog. OK returns need_reconnect, change_password and new_password.
 */
public class AdvancedTfSettingActivity extends Activity {

	/**
	 * The DeviceList entry itself, so a change made here is seen by every screen reading that
	 * list.
	 */
	private DeviceInfo mDevice = null;
	/**
	 * Set only after a change passed every check and was saved; it is sent as both need_reconnect
	 * and change_password.
	 */
	private boolean mChangePassword = false;
	private String mNewPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.btnAdvanced));
		setContentView(R.layout.advanced_tf_setting);

		Bundle bundle = this.getIntent().getExtras();
		String dev_uuid = bundle.getString("dev_uuid");
		String dev_uid = bundle.getString("dev_uid");

		// UUID and UID must both match, ignoring case; MainActivity makes new UUIDs each time it
		// loads its devices, so extras from an earlier load find nothing.
		for (DeviceInfo deviceInfo : MainActivity.DeviceList) {
			if (dev_uuid.equalsIgnoreCase(deviceInfo.UUID) && dev_uid.equalsIgnoreCase(deviceInfo.UID)) {
				mDevice = deviceInfo;
				break;
			}
		}
		if (mDevice == null) { // a restored process has no devices
			finish();
			return;
		}

		findViewById(R.id.btnModifySecurityCode).setOnClickListener(btnModifySecurityCodeOnClickListener);
		findViewById(R.id.btnOK).setOnClickListener(btnOKOnClickListener);
		findViewById(R.id.btnCancel).setOnClickListener(btnCancelOnClickListener);
	}

	private View.OnClickListener btnModifySecurityCodeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final ModifySecurityCodeDialog dlg = new ModifySecurityCodeDialog(AdvancedTfSettingActivity.this,
					getText(R.string.btnModifySecurityCode).toString());
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					modifySecurityCode(((EditText) dlg.findViewById(R.id.edtOldSecurityCode)).getText().toString(),
							((EditText) dlg.findViewById(R.id.edtNewSecurityCode)).getText().toString(),
							((EditText) dlg.findViewById(R.id.edtConfirmSecurityCode)).getText().toString());
				}
			});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), (DialogInterface.OnClickListener) null);
			dlg.show();
		}
	};

	private void modifySecurityCode(String oldCode, String newCode, String confirmCode) {
		// Only the first failed check is shown: a wrong old code with an empty new code reports
		// the wrong old code. An empty old code passes when the stored code is empty.
		int error = 0;
		if (!oldCode.equals(mDevice.View_Password))
			error = R.string.txtOldSecurityCodeWrong;
		else if (newCode.length() == 0)
			error = R.string.txtNewSecurityCodeEmpty;
		else if (!newCode.equals(confirmCode))
			error = R.string.txtSecurityCodeMismatch;
		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return;
		}

		mDevice.View_Password = newCode;
		// Rewrites the whole row by DBID, with dev_name and dev_pwd written as empty strings, as
		// every caller shown does.
		new DatabaseManager(this).updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "",
				mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification,
				mDevice.ChannelIndex, mDevice.m_enable_vox, mDevice.m_enable_audio,
				mDevice.m_vox_level, mDevice.m_audio_level, mDevice.m_mac, mDevice.m_fw_ver,
				mDevice.m_sensor);
		mChangePassword = true;
		mNewPassword = newCode;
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An Intent is passed even on cancel, so the caller always gets non-null result data.
	 */
	private void quit(boolean isPressOK) {
		Intent intent = new Intent();
		if (isPressOK) {
			intent.putExtra("need_reconnect", mChangePassword);
			intent.putExtra("change_password", mChangePassword);
			intent.putExtra("new_password", mNewPassword);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
}
