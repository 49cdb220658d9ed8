/*
 * Lets the user pick a port type with a radio group. Choosing Bluetooth hides the Ethernet fields
 * and launches BluetoothDeviceList, whose returned address is kept and shown; choosing Ethernet
 * shows the IP and port fields. The OK button validates the current choice and returns
 * EXTRA_PORT_TYPE, EXTRA_DEVICE_ADDRESS and, for Ethernet, EXTRA_PORT_NUMBER. Invalid input shows
 * a toast and keeps the screen open.
 */
package com.gprinter.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.command.GpCom;
import com.gprinter.tools.R;
import com.hf.a11.utils.Utils;

/**
 * Chooses a printer's port: a Bluetooth device from BluetoothDeviceList, or an Ethernet IP and
 * port number. Returns the port type, the address and the port number.
 */
public class PortConfigurationActivity extends Activity {
    /**
     * These extra keys are shared with BluetoothDeviceList, which returns EXTRA_DEVICE_ADDRESS,
     * and with PrinterConnectDialog, which reads all three.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_PORT_TYPE = "port_type";
    public static final String EXTRA_PORT_NUMBER = "port_number";
    /**
     * onActivityResult accepts a result only for this request code together with RESULT_OK.
     */
    private static final int REQUEST_BLUETOOTH_DEVICE = 1;

    private RadioGroup mRgPort;
    private TextView mTvPortInfo;
    private LinearLayout mLlEthernet;
    private EditText mEtIpAddress;
    private EditText mEtPortNumber;
    /**
     * Set only by a BluetoothDeviceList result. It stays set if the user switches to Ethernet and
     * back.
     */
    private String mBluetoothAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_port_configuration);
        mRgPort = (RadioGroup) findViewById(R.id.rgPort);
        mTvPortInfo = (TextView) findViewById(R.id.tvPortInfo);
        mLlEthernet = (LinearLayout) findViewById(R.id.llEthernet);
        mEtIpAddress = (EditText) findViewById(R.id.etIpAddress);
        mEtPortNumber = (EditText) findViewById(R.id.etPortNumber);
        mEtPortNumber.setText(R.string.default_port_number);
        mRgPort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The device list opens each time Bluetooth becomes checked. Returning to
                // Bluetooth after another choice reopens it, but a tap on the already checked
                // button does not fire this listener.
                if (checkedId == R.id.rbBluetooth) {
                    mLlEthernet.setVisibility(View.GONE);
                    Intent intent = new Intent(PortConfigurationActivity.this, BluetoothDeviceList.class);
                    startActivityForResult(intent, REQUEST_BLUETOOTH_DEVICE);
                } else {
                    mLlEthernet.setVisibility(View.VISIBLE);
                }
            }
        });
        Button btOk = (Button) findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okClicked();
            }
        });
    }

    private void okClicked() {
        Intent data = new Intent();
        // Bluetooth is accepted only after a device has been chosen. No port number is added, so
        // the reader falls back to its default.
        if (mRgPort.getCheckedRadioButtonId() == R.id.rbBluetooth && !TextUtils.isEmpty(mBluetoothAddress)) {
            data.putExtra(EXTRA_PORT_TYPE, GpCom.PORT_BLUETOOTH);
            data.putExtra(EXTRA_DEVICE_ADDRESS, mBluetoothAddress);
        } else if (mRgPort.getCheckedRadioButtonId() == R.id.rbEthernet
                && Utils.isIP(mEtIpAddress.getText().toString())
                && mEtPortNumber.getText().toString().matches("\\d{1,5}")
                && Integer.parseInt(mEtPortNumber.getText().toString()) <= 65535) {
            // Reached only when Utils.isIP accepts the IP and the port is 1 to 5 digits and no
            // more than 65535. So "9100" passes and "65536" fails the range check. "123456" fails
            // the digit pattern first, which also keeps parseInt away from input it cannot parse.
            data.putExtra(EXTRA_PORT_TYPE, GpCom.PORT_ETHERNET);
            data.putExtra(EXTRA_DEVICE_ADDRESS, mEtIpAddress.getText().toString());
            data.putExtra(EXTRA_PORT_NUMBER, Integer.parseInt(mEtPortNumber.getText().toString()));
        } else {
            // With no radio button checked, getCheckedRadioButtonId returns -1 and both branches
            // fail, so this toast appears as well.
            Toast.makeText(this, R.string.port_parameters_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled device list leaves the previous address, if any, in place.
        if (requestCode == REQUEST_BLUETOOTH_DEVICE && resultCode == RESULT_OK) {
            mBluetoothAddress = data.getStringExtra(EXTRA_DEVICE_ADDRESS);
            mTvPortInfo.setText(mBluetoothAddress);
        }
    }
}
