/*
 * Shows the bonded Bluetooth devices at once and adds unbonded ones that discovery reports through
 * the ACTION_FOUND receiver, each row as name, newline, address. Both lists share one click
 * listener, which stops discovery and returns the address from the tapped row as the activity
 * result. The receiver is registered in onCreate and unregistered in onDestroy, where discovery is
 * also cancelled, so a scan does not outlive the screen.
 */
package com.gprinter.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.gprinter.tools.R;

/**
 * Lists the bonded Bluetooth devices and, after a scan, the new ones found. A tap returns the
 * device's address in PortConfigurationActivity.EXTRA_DEVICE_ADDRESS.
 */
public class BluetoothDeviceList extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mPairedDevicesAdapter;
    private ArrayAdapter<String> mNewDevicesAdapter;

    /**
     * Bonded devices are skipped here because onCreate already put them in the paired list, so the
     * new list does not repeat them.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
    };

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A running scan is stopped before returning, because the screen is about to finish
            // and the scan would otherwise keep adding rows.
            mBluetoothAdapter.cancelDiscovery();
            String info = (String) parent.getItemAtPosition(position);
            // 设备项是 "名称\n地址"，地址是最后 17 个字符
            if (!info.contains("\n")) {
                // The none_paired placeholder row has no newline, so a tap on it is ignored and
                // the screen stays open.
                return;
            }
            // An address of six two-digit hex pairs and five colons is 12 + 5 = 17 characters. For
            // a 7-character name the row is 7 + 1 + 17 = 25 characters long, so the substring
            // starts at index 8, just after the newline.
            Intent intent = new Intent();
            intent.putExtra(PortConfigurationActivity.EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_list);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mPairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item);
        mNewDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item);
        ListView pairedList = (ListView) findViewById(R.id.lvPairedDevices);
        pairedList.setAdapter(mPairedDevicesAdapter);
        pairedList.setOnItemClickListener(mDeviceClickListener);
        ListView newList = (ListView) findViewById(R.id.lvNewDevices);
        newList.setAdapter(mNewDevicesAdapter);
        newList.setOnItemClickListener(mDeviceClickListener);

        // Each bonded device is added in the same name-newline-address form that the click
        // listener parses.
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            mPairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // With no bonded devices, a single text row is shown instead, and the click listener
        // recognizes it by its missing newline.
        if (mPairedDevicesAdapter.isEmpty()) {
            mPairedDevicesAdapter.add(getString(R.string.none_paired));
        }

        // Registered before any scan can start, so no ACTION_FOUND from the first scan is missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        Button scan = (Button) findViewById(R.id.btBluetoothScan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tvNewDevices).setVisibility(View.VISIBLE);
                // Each press starts with an empty new-device list, and a scan already running is
                // cancelled so a fresh discovery begins.
                mNewDevicesAdapter.clear();
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                mBluetoothAdapter.startDiscovery();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs system-wide, so it is cancelled here or it would go on after this screen
        // closes.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }
}
