/*
 * Builds one row map for each printer id from 0 to 2 and keeps each row's text in step with that
 * printer's state. The state comes first from the CONNECT_STATUS boolean array in the intent and
 * later from ACTION_CONNECT_STATUS broadcasts. Tapping a row remembers it and opens
 * PortConfigurationActivity; the result is stored as the row's port text and passed to
 * GpService.openPort for that printer id. A row's button calls closePort for the position in its
 * tag. The GpService comes from App, so it must be set before this screen opens.
 */
package com.gprinter.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.app.App;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.settings.Constants;
import com.gprinter.tools.R;
import com.gprinter.tools.SelectPrinterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists printers 0 to 2 with their port and state. A tap opens PortConfigurationActivity for that
 * printer and opens the port it returns; a row's button closes a connected printer's port.
 */
public class PrinterConnectDialog extends Activity {
    private static final int REQUEST_PORT_CONFIGURATION = 1;
    /**
     * The array's length fixes the number of printers. Index i is both the list position and the
     * printer id passed to GpService.
     */
    private static final int[] PRINTER_NAMES = { R.string.gprinter001, R.string.gprinter002, R.string.gprinter003 };

    private GpService mGpService;
    private ListViewAdapter mListViewAdapter;
    private final List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    // kept while the app runs, so that a reopened dialog shows each port again
    private static final String[] mPortInfo = new String[PRINTER_NAMES.length];
    /**
     * The row last tapped; onActivityResult opens the port for this id.
     */
    private int mSelectedPrinter;
    /**
     * The printer id last reported as connected (state 3), or -1 if none. finish returns it to the
     * caller. A later disconnect does not reset it.
     */
    private int mConnectedPrinter = -1;

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a printer id falls back to -1 and is dropped by the range check.
            // A missing state counts as 0 and is shown as disconnected.
            int id = intent.getIntExtra(GpCom.EXTRA_PRINTER_ID, -1);
            int state = intent.getIntExtra(GpCom.EXTRA_CONNECT_STATUS, 0);
            if (id >= 0 && id < PRINTER_NAMES.length) {
                // Only 3 marks a printer as connected. This matches setRow, which shows 2 as
                // connecting and every other value as disconnected.
                if (state == 3) {
                    mConnectedPrinter = id;
                }
                setRow(id, state);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_port);
        mGpService = App.getInstance().getGpService();
        // May be null when the caller sends no array, and then every row starts as disconnected.
        // When present, it needs at least three entries.
        boolean[] state = getIntent().getBooleanArrayExtra(SelectPrinterActivity.CONNECT_STATUS);
        for (int i = 0; i < PRINTER_NAMES.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(ListViewAdapter.TITEL, getString(PRINTER_NAMES[i]));
            mList.add(map);
            // mPortInfo is static, so only the first dialog in the process fills in the default
            // text. Later dialogs keep the ports chosen before.
            if (mPortInfo[i] == null) {
                mPortInfo[i] = getString(R.string.init_port_info);
            }
            // setRow runs here before the adapter exists, so it only fills the maps; its null
            // check skips notifyDataSetChanged.
            setRow(i, state != null && state[i] ? 3 : 0);
        }
        ListView list = (ListView) findViewById(R.id.lvOperateList);
        mListViewAdapter = new ListViewAdapter(this, mList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button's tag, set by ListViewAdapter, is the row position and therefore
                    // the printer id.
                    mGpService.closePort((Integer) v.getTag());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        list.setAdapter(mListViewAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPrinter = position;
                Intent intent = new Intent(PrinterConnectDialog.this, PortConfigurationActivity.class);
                startActivityForResult(intent, REQUEST_PORT_CONFIGURATION);
            }
        });
        registerReceiver(mStatusReceiver, new IntentFilter(GpCom.ACTION_CONNECT_STATUS));
    }

    private void setRow(int id, int state) {
        // For example, state 2 shows the port text followed by the connecting string, while 0 or 1
        // show the disconnect string.
        int stateText = state == 3 ? R.string.connected : state == 2 ? R.string.connecting : R.string.disconnect;
        Map<String, Object> map = mList.get(id);
        map.put(ListViewAdapter.INFO, mPortInfo[id] + " " + getString(stateText));
        map.put(ListViewAdapter.CONNECTED, state == 3);
        if (mListViewAdapter != null) {
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PORT_CONFIGURATION && resultCode == RESULT_OK) {
            int portType = data.getIntExtra(PortConfigurationActivity.EXTRA_PORT_TYPE, GpCom.PORT_ETHERNET);
            String address = data.getStringExtra(PortConfigurationActivity.EXTRA_DEVICE_ADDRESS);
            int portNumber = data.getIntExtra(PortConfigurationActivity.EXTRA_PORT_NUMBER, 0);
            // An Ethernet result becomes the IP, a colon and the port number; a Bluetooth result
            // is just the device address. The text is stored before openPort is called, so the
            // next state update shows the new port even if opening fails.
            mPortInfo[mSelectedPrinter] = portType == GpCom.PORT_ETHERNET ? address + ":" + portNumber : address;
            try {
                int result = mGpService.openPort(mSelectedPrinter, portType, address, portNumber);
                // openPort returns an ordinal of GpCom.ERROR_CODE. Any value other than SUCCESS
                // only shows a toast; the row itself changes only through setRow.
                if (GpCom.ERROR_CODE.values()[result] != GpCom.ERROR_CODE.SUCCESS) {
                    Toast.makeText(this, R.string.str_connect_failure, Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        // Overriding finish covers both the back key and explicit closes. The caller gets
        // RESULT_OK with PRINTER_ID only if some printer reported connected while this screen was
        // open; otherwise it gets the default result.
        if (mConnectedPrinter >= 0) {
            Intent data = new Intent();
            data.putExtra(Constants.PRINTER_ID, mConnectedPrinter);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here so that status broadcasts stop reaching this destroyed activity's
        // rows.
        unregisterReceiver(mStatusReceiver);
    }
}
