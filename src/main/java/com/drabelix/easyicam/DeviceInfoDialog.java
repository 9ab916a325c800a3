/*
 * Builds an alert dialog showing a device's name, MAC address, firmware version, sensor, UID and
 * the given app version. The constructor inflates the layout and looks up the camera and the
 * DeviceInfo whose UID matches, ignoring case, in MainActivity's static lists. It then fills the
 * text views from the DeviceInfo record. The OK button's listener does nothing, so pressing it
 * just closes the dialog.
 */
package com.drabelix.easyicam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class DeviceInfoDialog extends AlertDialog implements DialogInterface.OnClickListener {
    Context mContext;
    String mDevUID;

    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;

    public DeviceInfoDialog(Context context, String uid, String appVersion) {
        super(context);

        mContext = context;
        mDevUID = uid;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.deviceinfo_tranwo, null);
        setView(view);

        // Case-insensitive search; mCamera stays null if nothing matches.
        for (MyCamera camera : MainActivity.CameraList) {
            if (mDevUID.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }
        // A DeviceInfo with this UID must be in MainActivity.DeviceList before construction, since
        // its fields are read below without a null check.
        for (DeviceInfo dev : MainActivity.DeviceList) {
            if (mDevUID.equalsIgnoreCase(dev.UID)) {
                mDevice = dev;
                break;
            }
        }

        setTitle("Device Information");
        TextView txtDeviceName = (TextView) view.findViewById(R.id.txtDeviceName);
        TextView txtAppVersion = (TextView) view.findViewById(R.id.txtAppVersion);
        TextView txtSensor = (TextView) view.findViewById(R.id.txtSensor);
        TextView txtMacAddress = (TextView) view.findViewById(R.id.txtMacAddress);
        TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
        TextView txtUID = (TextView) view.findViewById(R.id.txtUID);

        txtDeviceName.setText(mDevice.NickName);
        txtMacAddress.setText(mDevice.m_mac);
        txtVersion.setText(mDevice.m_fw_ver);
        txtSensor.setText(mDevice.m_sensor);
        txtUID.setText(mDevUID);
        txtAppVersion.setText(appVersion);
        setButton(context.getText(R.string.ok), this);
    }

    /**
     * Formats the IOTC library version, returned through a one-element long array and cut to 32
     * bits, as four dotted bytes from most to least significant: 0x01020304 gives 1.2.3.4.
     */
    private String getIOTCAPis() {
        byte[] bytVer = new byte[4];
        long[] lVer = new long[1];
        IOTCAPIs.IOTC_Get_Version(lVer);
        int ver = (int) lVer[0];

        StringBuffer sb = new StringBuffer();
        bytVer[3] = (byte) ver;
        bytVer[2] = (byte) (ver >>> 8);
        bytVer[1] = (byte) (ver >>> 16);
        bytVer[0] = (byte) (ver >>> 24);
        // Masking with 0xFF prints each byte as 0..255 rather than a negative number.
        sb.append(bytVer[0] & 0xFF);
        sb.append('.');
        sb.append(bytVer[1] & 0xFF);
        sb.append('.');
        sb.append(bytVer[2] & 0xFF);
        sb.append('.');
        sb.append(bytVer[3] & 0xFF);

        return sb.toString();
    }

    /**
     * Same dotted format for the AV library version, which comes back directly as an int.
     */
    private String getAVAPis() {
        byte[] bytVer = new byte[4];
        int ver = AVAPIs.avGetAVApiVer();

        StringBuffer sb = new StringBuffer();
        bytVer[3] = (byte) ver;
        bytVer[2] = (byte) (ver >>> 8);
        bytVer[1] = (byte) (ver >>> 16);
        bytVer[0] = (byte) (ver >>> 24);
        sb.append(bytVer[0] & 0xFF);
        sb.append('.');
        sb.append(bytVer[1] & 0xFF);
        sb.append('.');
        sb.append(bytVer[2] & 0xFF);
        sb.append('.');
        sb.append(bytVer[3] & 0xFF);

        return sb.toString();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
