/*
 * Configures a Bluetooth serial module over a BluetoothService link using text AT commands: it
 * reads the module's current settings into form widgets, writes edited values back, and saves or
 * loads those values as JSON profiles. After a device is picked, the module is connected and sent
 * an open string, and its "$OK,Opened$" reply triggers an AT+VER query. The +VER reply picks a
 * model-specific queue from AirPatchCommand. showView reveals the rows that queue supports and
 * builds the write list, and queuePollCommandAndSend then sends one query at a time, each reply
 * filling a widget and sending the next. Write-all copies the write list into a second queue and
 * sends one command per "OK" reply, with a 5-second silence watchdog started on every write. All
 * of this state is touched only from the main-thread handler and UI callbacks, so no locking is
 * used.
 */
package com.gprinter.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gprinter.common.BluetoothDeviceList;
import com.gprinter.common.PortConfigurationActivity;
import com.gprinter.model.AirPatchCommand;
import com.gprinter.model.BluetoothProfile;
import com.gprinter.settings.BluetoothService;
import com.gprinter.settings.Constants;
import com.hf.a11.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Screen that drives the whole read/configure/write cycle; the message callback in mHandler is the
 * state machine, and the button handlers named in the layout start each phase.
 */
public class AirPatchActivity extends Activity {

    private RelativeLayout mRlDeviceName;
    private RelativeLayout mRlDeviceType;
    private RelativeLayout mRlWorkMode;
    private RelativeLayout mRlMultiConnect;
    private RelativeLayout mRlSpeedMode;
    private RelativeLayout mRlConnectMethod;
    private RelativeLayout mRlPairCode;
    private RelativeLayout mRlShortConnection;
    private RelativeLayout mRlWechat;
    private EditText mEtDeviceName;
    private EditText mEtPairCode;
    private Spinner mSpDeviceType;
    private Spinner mSpWorkMode;
    private Spinner mSpMultiConnectMode;
    private Spinner mSpSpeedMode;
    private Spinner mSpConnectMethod;
    private Spinner mSpShortConnection;
    private Spinner mSpWechat;
    private Spinner mSpAutoconnect;
    private Button mBtnScanBluetooth;
    private String mBluetoothAddress;

    /**
     * Pending write-all commands, each a map with an "item" label shown in the dialog and a
     * "command" template; filled by btnWriteAllClicked and drained one entry per "OK" reply or per
     * watchdog timeout.
     */
    private Queue<Map<String, String>> mQueueCommand = new LinkedList<Map<String, String>>();
    /**
     * Read queue returned by AirPatchCommand for the connected model; it stays null until a +VER
     * reply arrives, and queuePollCommandAndSend empties it while reading.
     */
    private Queue<Map<String, String>> mQueue;
    /**
     * Write templates in the order showView met the set entries, which is also the order write-all
     * sends them; cleared on disconnect so a different module starts fresh.
     */
    private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    /**
     * Progress dialog built in onActivityResult when a device is chosen; the handler looks up its
     * tvInfo view and dismisses it, so a connection must be started through that path for this
     * field to be set.
     */
    private Dialog mDialog;

    /**
     * Holds the version and firmware code from +VER and the suffix flag; it is serialized on save,
     * compared against on load, and replaced by a matching loaded profile.
     */
    private BluetoothProfile mBluetoothProfile = new BluetoothProfile();

    /**
     * JSON text of the most recently loaded or selected profile, as read from the file or from
     * preferences.
     */
    private String mProfileString;
    private Button mBtnSaveProfile;
    private Button mBtnLoadNewProfile;
    private Button mBtnLoadLastProfile;
    private Button mBtnAllWrite;
    private TextView mTvVersion;
    private CheckBox mCbSuffix;
    private RelativeLayout mRlSPPAutoConn;

    /**
     * Set on every read and cleared on every write; the 5-second watchdog posted after a write
     * treats it still being false as "no answer".
     */
    private boolean mIsReceived;
    /**
     * Shared service obtained in onCreate with this activity's handler, so its state, read and
     * write events all land in mHandler.
     */
    private BluetoothService mBluetoothService;

    /**
     * Callback for every event from BluetoothService; returning false lets the Handler's own
     * handleMessage run too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // The open string is sent as soon as the link is up; its "$OK,Opened$"
                        // reply, handled under MESSAGE_READ, starts the version query.
                        case BluetoothService.STATE_CONNECTED:
                            setTitle(String.format(getString(R.string.air_patch_connect_state), getString(R.string.connected)));
                            mBtnScanBluetooth.setEnabled(true);
                            mBtnScanBluetooth.setText(R.string.str_disconnect_bluetooth);
                            mBluetoothService.write("$OpenFscAtEngine$".getBytes());
                            break;
                        // Messages come through the looper, so this runs after onActivityResult
                        // has finished creating mDialog for the connection it just started.
                        case BluetoothService.STATE_CONNECTING:
                            setTitle(String.format(getString(R.string.air_patch_connect_state), getString(R.string.connecting)));
                            mBtnScanBluetooth.setEnabled(false);
                            TextView tv = (TextView) mDialog.findViewById(R.id.tvInfo);
                            tv.setText(R.string.connecting);
                            break;
                        case BluetoothService.STATE_NONE:
                            // Clearing mData, isFirst and mCurrentWriteItem means the next
                            // connection rebuilds the write list, shows write-all again and reads
                            // silence during entry as no air patch support.
                            mData.clear();
                            isFirst = true;
                            mCurrentWriteItem = null;
                            setTitle(String.format(getString(R.string.air_patch_connect_state), getString(R.string.disconnect)));
                            // Every row is hidden so that, on the next connection, showView
                            // reveals only the rows the newly reported model supports.
                            mRlDeviceName.setVisibility(View.GONE);
                            mRlDeviceType.setVisibility(View.GONE);
                            mRlWorkMode.setVisibility(View.GONE);
                            mRlMultiConnect.setVisibility(View.GONE);
                            mRlSpeedMode.setVisibility(View.GONE);
                            mRlConnectMethod.setVisibility(View.GONE);
                            mRlPairCode.setVisibility(View.GONE);
                            mRlShortConnection.setVisibility(View.GONE);
                            mRlWechat.setVisibility(View.GONE);
                            mRlSPPAutoConn.setVisibility(View.GONE);
                            mBtnAllWrite.setVisibility(View.GONE);
                            mBtnSaveProfile.setVisibility(View.GONE);
                            mBtnLoadNewProfile.setVisibility(View.GONE);
                            mBtnLoadLastProfile.setVisibility(View.GONE);
                            mCbSuffix.setVisibility(View.GONE);
                            mTvVersion.setVisibility(View.GONE);
                            mDialog.dismiss();
                            mBtnScanBluetooth.setText(R.string.str_scan_bluetooth);
                            mBtnScanBluetooth.setEnabled(true);
                            break;
                        default:
                            break;
                    }
                    break;
                // Each read chunk is decoded with the platform charset and matched as one whole
                // reply, so a prefix only matches when the module's reply arrives in a single
                // read.
                case Constants.MESSAGE_READ:
                    mIsReceived = true;
                    byte[] readBuf = (byte[]) msg.obj;
                    int length = msg.arg1;
                    String result = new String(readBuf, 0, length);
                    // Handshake reply to the open string; the version query sent next is what
                    // selects the model and the read queue.
                    if (result.equals("$OK,Opened$")) {
                        write("AT+VER\r\n".getBytes());
                        TextView tv = (TextView) mDialog.findViewById(R.id.tvInfo);
                        tv.setText(R.string.str_enter_air_patch_success);
                    } else if (result.startsWith("\r\nOK\r\n")) {
                        TextView tv = (TextView) mDialog.findViewById(R.id.tvInfo);
                        tv.setText(String.format(getResources().getString(R.string.str_successfully), mCurrentWriteItem));
                        if (!mQueueCommand.isEmpty()) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, String> commandMap = mQueueCommand.poll();
                                    mCurrentWriteItem = commandMap.get("item");
                                    String command = commandMap.get("command");
                                    command = getItemCommand(command);
                                    writeAll(mCurrentWriteItem, command);
                                }
                            }, 300);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                }
                            }, 1500);
                        }
                    } else if (result.startsWith("\r\n+VER=")) {
                        // For a reply "\r\n+VER=V,M\r\n", split("\r\n") gives "" and "+VER=V,M",
                        // so index 1 split on "=" gives "V,M"; versionNumber is then "V" and model
                        // is "M".
                        String version = result.split("\r\n")[1].split("=")[1];
                        String versionNumber = version.split(",")[0];
                        String model = version.split(",")[1];
                        mBluetoothProfile.setVersion(versionNumber);
                        mBluetoothProfile.setFireware(buildModel(model));
                        mTvVersion.setVisibility(View.VISIBLE);
                        mTvVersion.setText(String.format(getString(R.string.str_ver), versionNumber, buildModel(model)));
                        // The speed-mode adapter must be chosen before the +HSM reply arrives,
                        // because that reply is applied as a position in this adapter.
                        initSpeedMode(model);
                        // When the version and model are not supported, the dialog closes and
                        // every settings row stays hidden.
                        boolean isSupport = AirPatchCommand.isSupportAirpatch(versionNumber, model);
                        if (isSupport) {
                            // showView runs first so the rows and write list exist before the
                            // first query's reply tries to fill a widget; queuePollCommandAndSend
                            // then sends that first query.
                            mQueue = AirPatchCommand.getVisiableView(versionNumber, model);
                            showView(mQueue);
                            queuePollCommandAndSend(mQueue);
                        } else {
                            mDialog.dismiss();
                        }
                    } else if (result.startsWith("\r\n+NAME=")) {
                        String deviceName = result.split("\r\n")[1].split("=")[1];
                        mEtDeviceName.setText(deviceName);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+COD=")) {
                        // Mirror of getItemCommand: 240404 maps to position 0, and "040680" parses
                        // as 40680 because Integer.valueOf drops the leading zero, mapping to
                        // position 1; any other value is used directly as a position.
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        if (index == 240404)
                            index = 0;
                        else if (index == 40680)
                            index = 1;
                        mSpDeviceType.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+MODE")) {
                        // Mirror of getItemCommand: mode 1 maps to position 0 and mode 3 to
                        // position 1; other values are used directly as positions.
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        if (index == 1)
                            index = 0;
                        else if (index == 3)
                            index = 1;
                        mSpWorkMode.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+CONNMODE")) {
                        // For this and the remaining numeric replies the reported value is the
                        // spinner position as-is, matching how getItemCommand writes the position
                        // back.
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpMultiConnectMode.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+HSM")) {
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpSpeedMode.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+SECURITY")) {
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpConnectMethod.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+PIN")) {
                        // The pair code is shown as raw text; it is checked for four digits only
                        // when saving or writing.
                        String pairCode = result.split("\r\n")[1].split("=")[1];
                        mEtPairCode.setText(pairCode);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+SCM")) {
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpShortConnection.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+WECHAT")) {
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpWechat.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    } else if (result.startsWith("\r\n+SPPMODE")) {
                        int index = Integer.valueOf(result.split("\r\n")[1].split("=")[1]);
                        mSpAutoconnect.setSelection(index);
                        queuePollCommandAndSend(mQueue);
                    }
                    break;
                // Every write posts a 5-second check; any read arriving before it fires marks the
                // write as answered.
                case Constants.MESSAGE_WRITE:
                    mIsReceived = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                // The check does nothing once the link has dropped, since the
                                // disconnect branch has already reset the screen.
                                if (!mIsReceived) {
                                    if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
                                        // mCurrentWriteItem is null until a write-all starts.
                                        // Silence while it is empty means the module did not
                                        // answer during entry or reading, so it is treated as not
                                        // supporting air patch.
                                        if (TextUtils.isEmpty(mCurrentWriteItem)){
                                            Toast.makeText(AirPatchActivity.this, R.string.bt_not_support_airpatch_and_tip_restart_device, Toast.LENGTH_LONG).show();
                                            mDialog.dismiss();
                                        } else {
                                            Toast.makeText(AirPatchActivity.this, String.format(getString(R.string.str_set_airpatch_item_failure), mCurrentWriteItem), Toast.LENGTH_LONG).show();
                                            // A failed item does not stop the run. The next queued
                                            // command is sent at once, without the 300 ms gap used
                                            // after an OK; after the last one the dialog closes.
                                            if (!mQueueCommand.isEmpty()) {
                                                Map<String, String> commandMap = mQueueCommand.poll();
                                                mCurrentWriteItem = commandMap.get("item");
                                                String command = commandMap.get("command");
                                                command = getItemCommand(command);
                                                writeAll(mCurrentWriteItem, command);
                                            } else
                                                mDialog.dismiss();
                                        }
                                    }
                                }
                        }
                    }, 5000);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Label of the setting currently being written. It is null until a write-all starts on the
     * current connection.
     */
    private String mCurrentWriteItem;
    /**
     * Lets the write-all button be revealed only once per connection; the disconnect branch sets
     * it back to true.
     */
    private boolean isFirst = true;

    /**
     * Maps the model reported by +VER to a short code by matching prefixes in order; the code is
     * stored as the profile's firmware and shown with the version. An unmatched model gives null,
     * so loadProfile rejects every profile for it.
     */
    private String buildModel(String model) {
        String strModel = null;
        if (model.startsWith("FSC-BT816"))
            strModel = "B144";
        else if (model.startsWith("FSC-BT826"))
            strModel = "B145";
        else if (model.startsWith("FSC-BT836"))
            strModel = "B146";
        else if (model.startsWith("FSC-BT522") || model.startsWith("FSC-BT825"))
            strModel = "B147";
        return strModel;
    }

    /**
     * Chooses the speed-mode option array by model prefix, since spinner positions are sent as the
     * HSM value; for an unmatched model the spinner keeps whatever adapter it already has.
     */
    private void initSpeedMode(String model) {
        if (model.startsWith("FSC-BT816")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.speed_mode_816s));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpSpeedMode.setAdapter(adapter);
        } else if (model.startsWith("FSC-BT825")
                || model.startsWith("FSC-BT826")
                || model.startsWith("FSC-BT522")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.speed_mode_826));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpSpeedMode.setAdapter(adapter);
        } else if (model.startsWith("FSC-BT836")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.speed_mode_836));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpSpeedMode.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_patch);
        // Passing mHandler here is what routes all connection, read and write events to the
        // callback above.
        mBluetoothService = BluetoothService.getInstance(getApplicationContext(), mHandler);
        initView();
    }

    @Override
    protected void onResume() {
        // The title is refreshed on resume because the shared service may have connected or
        // dropped while another screen was in front.
        super.onResume();
        if (mBluetoothService != null) {
            if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED)
                setTitle(String.format(getString(R.string.air_patch_connect_state), getString(R.string.disconnect)));
            else
                setTitle(String.format(getString(R.string.air_patch_connect_state), getString(R.string.connected)));
        }
    }

    /**
     * Binds every widget once; visibility and enabled states are set later by showView and by the
     * disconnect branch.
     */
    private void initView() {
        mRlDeviceName = (RelativeLayout) findViewById(R.id.rlDeviceName);
        mRlDeviceType = (RelativeLayout) findViewById(R.id.rlDeviceType);
        mRlWorkMode = (RelativeLayout) findViewById(R.id.rlWorkMode);
        mRlMultiConnect = (RelativeLayout) findViewById(R.id.rlMultiConnectMode);
        mRlSpeedMode = (RelativeLayout) findViewById(R.id.rlSpeedMode);
        mRlConnectMethod = (RelativeLayout) findViewById(R.id.rlSecurityConnectMethod);
        mRlPairCode = (RelativeLayout) findViewById(R.id.rlPairCode);
        mRlShortConnection = (RelativeLayout) findViewById(R.id.rlShortConnection);
        mRlWechat = (RelativeLayout) findViewById(R.id.rlWechat);
        mRlSPPAutoConn = (RelativeLayout) findViewById(R.id.rlSPPAutoConn);

        mEtDeviceName = (EditText) findViewById(R.id.etDeviceName);
        mEtPairCode = (EditText) findViewById(R.id.etPairCode);

        mSpDeviceType = (Spinner) findViewById(R.id.spDeviceType);
        mSpWorkMode = (Spinner) findViewById(R.id.spWorkMode);
        mSpMultiConnectMode = (Spinner) findViewById(R.id.spMultiConnectMode);
        mSpSpeedMode = (Spinner) findViewById(R.id.spSpeedMode);
        mSpConnectMethod = (Spinner) findViewById(R.id.spSecurityConnectMethod);
        mSpShortConnection = (Spinner) findViewById(R.id.spShortConnection);
        mSpWechat = (Spinner) findViewById(R.id.spWechat);
        mSpAutoconnect = (Spinner) findViewById(R.id.spAutoconnect);

        mBtnScanBluetooth = (Button) findViewById(R.id.btnScanBluetooth);
        mBtnSaveProfile = (Button) findViewById(R.id.btnSaveProfile);
        mBtnLoadNewProfile = (Button) findViewById(R.id.btnLoadNewProfile);
        mBtnLoadLastProfile = (Button) findViewById(R.id.btnLoadLastProfile);
        mBtnAllWrite = (Button) findViewById(R.id.btnAllWrite);

        mTvVersion = (TextView) findViewById(R.id.tvVersion);

        mCbSuffix = (CheckBox) findViewById(R.id.cbSuffix);

        // When suffix mode is checked, a warning appears if the name already ends with the last
        // four characters of the connected address without colons. For "00:11:22:33:AA:BB" and the
        // name "Pr_AABB", "AABB" matches; the comparison is case-sensitive.
        mCbSuffix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String deviceName = mEtDeviceName.getText().toString();
                    String suffix = "";
                    if (deviceName.length() >= 4) {
                        suffix = deviceName.substring(deviceName.length() - 4, deviceName.length());
                        if (mBluetoothAddress.replaceAll(":", "").endsWith(suffix)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(AirPatchActivity.this);
                            dialog.setTitle(R.string.str_warning);
                            dialog.setMessage(R.string.str_already_bt_address_suffix);
                            dialog.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking here fires this listener again with false, so the
                                    // stored preference and the profile are updated back as well.
                                    mCbSuffix.setChecked(false);
                                }
                            });
                            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            dialog.show();
                        }
                    }
                }
                // Each change, including the one made by the "No" button, is stored under
                // "name_with_suffix" and copied into the profile so a saved profile keeps it.
                SharedPreferences sharedPreferences = getSharedPreferences("airpatch", MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("name_with_suffix", isChecked).apply();
                mBluetoothProfile.setSuffix(isChecked);
            }
        });
    }

    /**
     * Walks the queue with an iterator, without removing entries, so queuePollCommandAndSend can
     * still consume it afterwards. Query types reveal their row; set types enable editing and
     * append a write template to mData, so mData follows queue order. Entries without a
     * command_type are skipped.
     */
    public void showView(Queue<Map<String, String>> queue) {
        Iterator<Map<String, String>> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            Map<String, String> writeEntry = new HashMap<>();
            String type = map.get("command_type");
            if (type != null) {
                switch (Integer.valueOf(type)) {
                    case AirPatchCommand.$3_2_QUERY_DEVICE_NAME:
                        mRlDeviceName.setVisibility(View.VISIBLE);
                        break;
                    case AirPatchCommand.$3_3_SET_DEVICE_NAME:
                        mEtDeviceName.setEnabled(true);
                        writeEntry.put("item", getString(R.string.str_set_device_name));
                        writeEntry.put("command", "AT+NAME=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_4_QUERY_DEVICE_TYPE:
                        mRlDeviceType.setVisibility(View.VISIBLE);
                        mSpDeviceType.setSelected(false);
                        break;
                    case AirPatchCommand.$3_5_SET_DEVICE_TYPE:
                        mSpDeviceType.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_device_type));
                        writeEntry.put("command", "AT+COD=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_7_QUERY_WORK_MODE:
                        mRlWorkMode.setVisibility(View.VISIBLE);
                        mSpWorkMode.setSelected(false);
                        break;
                    case AirPatchCommand.$3_8_SET_WORK_MODE:
                        mSpWorkMode.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_work_mode));
                        writeEntry.put("command", "AT+MODE=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_9_QUERY_MULTI_CONNECT_MODE:
                        mRlMultiConnect.setVisibility(View.VISIBLE);
                        mSpMultiConnectMode.setSelected(false);
                        break;
                    case AirPatchCommand.$3_10_SET_MULTI_CONNECT_MODE:
                        mSpMultiConnectMode.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_multi_connect_mode));
                        writeEntry.put("command", "AT+CONNMODE=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_11_QUERY_SPEED_MODE:
                        mRlSpeedMode.setVisibility(View.VISIBLE);
                        mSpSpeedMode.setSelected(false);
                        break;
                    case AirPatchCommand.$3_12_SET_SPEED_MODE:
                        mSpSpeedMode.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_speed_mode));
                        writeEntry.put("command", "AT+HSM=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_13_QUERY_CONNECT_METHOD:
                        mRlConnectMethod.setVisibility(View.VISIBLE);
                        mSpConnectMethod.setSelected(false);
                        break;
                    case AirPatchCommand.$3_14_SET_CONNECT_METHOD:
                        mSpConnectMethod.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_connect_method));
                        writeEntry.put("command", "AT+SECURITY=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    // Suffix naming adds a second name template with ",1"; btnWriteAllClicked
                    // turns it into the plain form when the checkbox is unchecked.
                    case AirPatchCommand.$3_15_SET_NAME_WITH_SUFFIX:
                        mEtDeviceName.setEnabled(true);
                        mCbSuffix.setVisibility(View.VISIBLE);
                        writeEntry.put("item", getString(R.string.str_set_device_name));
                        writeEntry.put("command", "AT+NAME=%s,1\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_16_QUERY_PAIR_CODE:
                        mRlPairCode.setVisibility(View.VISIBLE);
                        break;
                    case AirPatchCommand.$3_17_SET_PAIR_CODE:
                        mEtPairCode.setEnabled(true);
                        writeEntry.put("item", getString(R.string.str_set_pair_code));
                        writeEntry.put("command", "AT+PIN=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_18_QUERY_SHORT_CONNECTION:
                        mRlShortConnection.setVisibility(View.VISIBLE);
                        mSpShortConnection.setSelected(false);
                        break;
                    case AirPatchCommand.$3_19_SET_SHORT_CONNECTION:
                        mSpShortConnection.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_short_connection));
                        writeEntry.put("command", "AT+SCM=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_20_QUERY_WECHAT:
                        mRlWechat.setVisibility(View.VISIBLE);
                        mSpWechat.setSelected(false);
                        break;
                    case AirPatchCommand.$3_21_SET_WECHAT:
                        mSpWechat.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_wechat));
                        writeEntry.put("command", "AT+WECHAT=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    case AirPatchCommand.$3_22_QUERY_AC:
                        mRlSPPAutoConn.setVisibility(View.VISIBLE);
                        mSpAutoconnect.setSelected(false);
                        break;
                    case AirPatchCommand.$3_23_SET_AC:
                        mSpAutoconnect.setSelected(true);
                        writeEntry.put("item", getString(R.string.str_set_str_autoconn));
                        writeEntry.put("command", "AT+SPPMODE=%s\r\n");
                        mData.add(writeEntry);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the next query that expects a reply, recursing past entries that produce none. The
     * size check runs before polling, so the write-all button appears when the last entry is
     * taken. An empty queue ends reading: the dialog closes after 500 ms and the profile buttons
     * appear.
     */
    private void queuePollCommandAndSend(Queue<Map<String, String>> queue) {
        if (queue.size() == 1) {
            if (isFirst) {
                mBtnAllWrite.setVisibility(View.VISIBLE);
                isFirst = false;
            }
        }
        if (queue.isEmpty()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDialog.dismiss();
                }
            }, 500);
            mBtnSaveProfile.setVisibility(View.VISIBLE);
            mBtnLoadNewProfile.setVisibility(View.VISIBLE);
            mBtnLoadLastProfile.setVisibility(View.VISIBLE);
        } else {
            Map<String, String> map = queue.poll();
            int commandId = Integer.valueOf(map.get("command_type"));
            // Write-only entries, and the version that +VER already gave, are skipped while reading
            // the current settings
            if (commandId == AirPatchCommand.$3_3_SET_DEVICE_NAME
                    || commandId == AirPatchCommand.$3_5_SET_DEVICE_TYPE
                    || commandId == AirPatchCommand.$3_6_QUERY_SOFTWARE_VERSION
                    || commandId == AirPatchCommand.$3_8_SET_WORK_MODE
                    || commandId == AirPatchCommand.$3_10_SET_MULTI_CONNECT_MODE
                    || commandId == AirPatchCommand.$3_12_SET_SPEED_MODE
                    || commandId == AirPatchCommand.$3_14_SET_CONNECT_METHOD
                    || commandId == AirPatchCommand.$3_15_SET_NAME_WITH_SUFFIX
                    || commandId == AirPatchCommand.$3_17_SET_PAIR_CODE
                    || commandId == AirPatchCommand.$3_19_SET_SHORT_CONNECTION
                    || commandId == AirPatchCommand.$3_21_SET_WECHAT
                    || commandId == AirPatchCommand.$3_23_SET_AC) {
                // Skipped entries send nothing, so the next entry is taken at once; if only
                // skipped entries remain, the recursion reaches the empty branch and reading ends.
                queuePollCommandAndSend(queue);
            } else {
                String command = map.get("command");
                // The reply to this command is handled under MESSAGE_READ, which calls back here
                // to continue the chain.
                write(command);
            }
        }
    }

    private void write(byte[] out) {
        // Only write while connected
        if (mBluetoothService != null && mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
            mBluetoothService.write(out);
        }
    }

    private void write(String str) {
        // Only write while connected
        if (mBluetoothService != null && mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
            mBluetoothService.write(str.getBytes());
        }
    }

    /**
     * Accepts exactly four digits: "1234" passes, while "123" and "12a4" are rejected with a
     * toast.
     */
    private boolean checkBluetoothPairCode(String pairCode) {
        boolean isValid = pairCode.matches("^\\d{4}$");
        if (!isValid) {
            Toast.makeText(AirPatchActivity.this, R.string.str_must_consist_of_four_numbers, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The pair code must pass the four-digit check before anything is saved. The JSON is built
     * from the widgets before the file-name dialog opens, so edits made while that dialog is
     * showing are not included. The GpTools folder at the external storage root is created with a
     * single mkdir when missing.
     */
    public void btnSaveProfileClicked(View view) {
        String pairCode = mEtPairCode.getText().toString();
        if (!checkBluetoothPairCode(pairCode))
            return;
        String deviceName = mEtDeviceName.getText().toString();

        int typeIndex = mSpDeviceType.getSelectedItemPosition();
        int workModeIndex = mSpWorkMode.getSelectedItemPosition();
        int multiConnectIndex = mSpMultiConnectMode.getSelectedItemPosition();
        int speedModeIndex = mSpSpeedMode.getSelectedItemPosition();
        int connectMethodIndex = mSpConnectMethod.getSelectedItemPosition();

        mBluetoothProfile.setDeviceName(deviceName);
        mBluetoothProfile.setType(typeIndex);
        mBluetoothProfile.setWorkMode(workModeIndex);
        mBluetoothProfile.setMultiConnect(multiConnectIndex);
        mBluetoothProfile.setSpeedMode(speedModeIndex);
        mBluetoothProfile.setSecurityConnect(connectMethodIndex);
        mBluetoothProfile.setPairCode(pairCode);
        Gson gson = new Gson();
        final String profile = gson.toJson(mBluetoothProfile);
        final File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "GpTools");
        if (!dir.exists()) {
            boolean isCreateDirSuccess = dir.mkdir();
            if (!isCreateDirSuccess) {
                Toast.makeText(AirPatchActivity.this, "Create Gotools dir failure", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        View dialog_save_profile = View.inflate(this, R.layout.dialog_save_profile, null);
        final EditText etSaveFileName = (EditText) dialog_save_profile.findViewById(R.id.etSaveFileName);
        AlertDialog.Builder builder = new AlertDialog.Builder(AirPatchActivity.this);
        builder.setTitle(R.string.str_save);
        builder.setView(dialog_save_profile);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = etSaveFileName.getText().toString();
                // Names containing any of / \ ~ ! @ # $ % ^ & * ( ) are refused; for example "a/b"
                // shows the input error and nothing is written.
                if (fileName.matches(".*[/\\\\~!@#\\$%\\^&\\*\\(\\)].*"))
                    Toast.makeText(AirPatchActivity.this, R.string.str_input_error, Toast.LENGTH_LONG).show();
                else {
                    File profileFile = new File(dir, fileName);
                    // try-with-resources closes the stream on both success and failure; an
                    // IOException's message is shown in a toast.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(profileFile)) {
                        fileOutputStream.write(profile.getBytes());
                        Toast.makeText(AirPatchActivity.this, R.string.str_save_success, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(AirPatchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the system picker for any openable file; the result comes back in onActivityResult
     * under request code 16.
     */
    public void btnLoadNewProfile(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        this.startActivityForResult(intent, 16);
    }

    /**
     * Dispatches on request code: 16 is a picked profile file, 17 a chosen device, 19 Bluetooth
     * having been enabled. Nothing happens unless the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 16) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Both branches store the file's text, not its path, under the key
                    // "profile_path", so btnLoadProfile can parse it directly. Picking a file only
                    // stores it; the widgets change when the load-last button is pressed.
                    String path = uri.toString();
                    if (path.toLowerCase().startsWith("file://")) {
                        path = (new File(URI.create(path))).getAbsolutePath();
                        SharedPreferences sharedPreferences = getSharedPreferences("profile_path", MODE_PRIVATE);
                        mProfileString = readFile(path);
                        sharedPreferences.edit().putString("profile_path", mProfileString).apply();
                    } else if (path.toLowerCase().startsWith("content://")) {
                        mProfileString = readFileFromUri(uri);
                        SharedPreferences sharedPreferences = getSharedPreferences("profile_path", MODE_PRIVATE);
                        sharedPreferences.edit().putString("profile_path", mProfileString).apply();
                    }
                }
            } else if (requestCode == 17) {
                // A connection is started only when not already connected; the dialog is shown
                // either way and cannot be cancelled, so only the handler closes it.
                mBluetoothAddress = data.getStringExtra(PortConfigurationActivity.EXTRA_DEVICE_ADDRESS);
                if (mBluetoothService != null) {
                     if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
                        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mBluetoothAddress);
                        mBluetoothService.connect(remoteDevice, true);
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(AirPatchActivity.this);
                builder.setCancelable(false);
                View progressBar = View.inflate(AirPatchActivity.this, R.layout.dialog_progressbar, null);
                builder.setView(progressBar);
                mDialog = builder.show();
            } else if (requestCode == 19) {
                Intent intent = new Intent(AirPatchActivity.this, BluetoothDeviceList.class);
                startActivityForResult(intent, 17);
            }
        }
    }

    /**
     * Reads the whole file in 128-byte chunks into a byte buffer; any IOException returns "",
     * which btnLoadProfile treats as having no profile.
     */
    private String readFile(String path) {
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            byte[] buff = new byte[128];
            // Decoded once at the end, so a character split between chunks stays whole.
            ByteArrayOutputStream received = new ByteArrayOutputStream(128);
            while (true) {
                int hasRead = fileInputStream.read(buff);
                if (hasRead != -1) {
                    received.write(buff, 0, hasRead);
                } else
                    break;
            }
            return received.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String readFileFromUri(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            byte[] buff = new byte[128];
            ByteArrayOutputStream received = new ByteArrayOutputStream(128);
            while (true) {
                int hasRead = inputStream.read(buff);
                if (hasRead != -1) {
                    received.write(buff, 0, hasRead);
                } else
                    break;
            }
            return received.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The button's label decides its action: while it reads "scan", Bluetooth is enabled first if
     * needed (code 19) and then the device list opens (code 17); otherwise the current connection
     * is closed.
     */
    public void scanBluetoothCliecked(View v) {
        if (mBtnScanBluetooth.getText().toString().equals(getString(R.string.str_scan_bluetooth))) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 19);
            } else {
                Intent intent = new Intent(AirPatchActivity.this, BluetoothDeviceList.class);
                startActivityForResult(intent, 17);
            }
        } else {
            if (mBluetoothService != null) {
                mBluetoothService.close();
            }
        }
    }

    /**
     * Validates the pair code, then rebuilds mQueueCommand from fresh copies of mData. Only the
     * first command is sent here; the "OK" handler and the watchdog send the rest. With an empty
     * device name a toast is shown and nothing is sent.
     */
    public void btnWriteAllClicked(View view) {
        String pairCode = mEtPairCode.getText().toString();
        if (!checkBluetoothPairCode(pairCode))
            return;
        mQueueCommand.clear();
        for (Map<String, String> map : mData) {
            // A copy is queued, so mData keeps the ",1" template for the next write-all.
            map = new HashMap<>(map);
            // Only the ",1" name template is changed, to match the checkbox; the plain name
            // template passes through as it is.
            if (map.get("command").equals("AT+NAME=%s,1\r\n")) {
                if (mCbSuffix.isChecked()) {
                    map.put("command", "AT+NAME=%s,1\r\n");
                } else
                    map.put("command", "AT+NAME=%s\r\n");
            }
            mQueueCommand.offer(map);
        }
        mCurrentWriteItem = getString(R.string.str_set_device_name);
        Map<String, String> commandMap = mQueueCommand.poll();
        mCurrentWriteItem = commandMap.get("item");
        String command = commandMap.get("command");
        if (TextUtils.isEmpty(mEtDeviceName.getText().toString())) {
            Toast.makeText(AirPatchActivity.this, R.string.str_device_name_can_not_empty, Toast.LENGTH_LONG).show();
        } else
            writeAll(mCurrentWriteItem, getItemCommand(command));
    }

    /**
     * Shows the item label in the progress dialog, reopening it if an earlier step closed it, and
     * sends the command; a write while disconnected is dropped by write().
     */
    private void writeAll(String item, String command) {
        if (!mDialog.isShowing())
            mDialog.show();
        TextView tv = (TextView) mDialog.findViewById(R.id.tvInfo);
        tv.setText(item);
        write(command);
    }

    /**
     * Turns a template into the real command from the current widgets. Templates are matched by
     * exact string, so they must stay identical to those in showView; any other string returns
     * null.
     */
    public String getItemCommand(String command) {
        String realCommand = null;
        switch (command) {
            case "AT+NAME=%s\r\n":
                String deviceName = mEtDeviceName.getText().toString();
                // Names of 30 or more characters are cut to their first 29; for example a
                // 35-character name is sent as its first 29 characters.
                if (deviceName.length() >= 30) {
                    deviceName = deviceName.substring(0, 29);
                }
                realCommand = String.format("AT+NAME=%s\r\n", deviceName);
                break;
            case "AT+NAME=%s,1\r\n":
                String suffixDeviceName = mEtDeviceName.getText().toString();
                if (suffixDeviceName.length() >= 30) {
                    suffixDeviceName = suffixDeviceName.substring(0, 29);
                }
                realCommand = String.format("AT+NAME=%s,1\r\n", suffixDeviceName);
                break;
            case "AT+COD=%s\r\n":
                int index = mSpDeviceType.getSelectedItemPosition();
                // Device type positions map back to the codes the +COD reply handler recognises;
                // any position past 1 keeps the first code.
                String type = "240404";
                if (index == 0)
                    type = "240404";
                else if (index == 1)
                    type = "040680";
                realCommand = String.format("AT+COD=%s\r\n", type);
                break;
            case "AT+MODE=%s\r\n":
                // Position 0 is sent as mode 1 and position 1 as mode 3, the inverse of the +MODE
                // reply mapping; other positions are sent unchanged.
                int modeIndex = mSpWorkMode.getSelectedItemPosition();
                if (modeIndex == 0)
                    modeIndex = 1;
                else if (modeIndex == 1)
                    modeIndex = 3;
                realCommand = String.format("AT+MODE=%s\r\n", modeIndex);
                break;
            case "AT+CONNMODE=%s\r\n":
                int multiConnectIndex = mSpMultiConnectMode.getSelectedItemPosition();
                realCommand = String.format("AT+CONNMODE=%s\r\n", multiConnectIndex);
                break;
            case "AT+HSM=%s\r\n":
                int speedModeIndex = mSpSpeedMode.getSelectedItemPosition();
                realCommand = String.format("AT+HSM=%s\r\n", speedModeIndex);
                break;
            case "AT+SECURITY=%s\r\n":
                int connectMethodIndex = mSpConnectMethod.getSelectedItemPosition();
                realCommand = String.format("AT+SECURITY=%s\r\n", connectMethodIndex);
                break;
            case "AT+SCM=%s\r\n":
                int shortConnectionIndex = mSpShortConnection.getSelectedItemPosition();
                realCommand = String.format("AT+SCM=%s\r\n", shortConnectionIndex);
                break;
            case "AT+WECHAT=%s\r\n":
                int wechatIndex = mSpWechat.getSelectedItemPosition();
                realCommand = String.format("AT+WECHAT=%s\r\n", wechatIndex);
                break;
            case "AT+SPPMODE=%s\r\n":
                int autoconnectIndex = mSpAutoconnect.getSelectedItemPosition();
                realCommand = String.format("AT+SPPMODE=%s\r\n", autoconnectIndex);
                break;
            // The pair code text is sent as entered; btnWriteAllClicked has already required four
            // digits.
            case "AT+PIN=%s\r\n":
                String pairCode = mEtPairCode.getText().toString();
                realCommand = String.format("AT+PIN=%s\r\n", pairCode);
                break;
        }
        return realCommand;
    }

    /**
     * Uses the profile text last stored by the file picker; an empty or missing value shows a "no
     * last profile" toast instead of parsing.
     */
    public void btnLoadProfile(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("profile_path", MODE_PRIVATE);
        mProfileString = sharedPreferences.getString("profile_path", "");
        if (!TextUtils.isEmpty(mProfileString)) {
            loadProfile(mProfileString);
        } else
            Utils.toast(AirPatchActivity.this, R.string.str_no_last_profile);
    }

    /**
     * Parses the JSON and, when it matches the connected module, copies its values into the
     * widgets and adopts it as the current profile. Malformed JSON shows the same toast as a
     * mismatch.
     */
    private void loadProfile(String profile) {
        try {
            Gson gson = new Gson();
            BluetoothProfile localProfile = gson.fromJson(profile, BluetoothProfile.class);
            String version = localProfile.getVersion();
            String fireware = localProfile.getFireware();
            // A profile is accepted only for the same firmware and version as the connected
            // module, because spinner positions are model dependent (see initSpeedMode). Before a
            // +VER reply, or for an unknown model, the current firmware is null and every profile
            // is rejected.
            // A profile without firmware or version matches no module.
            if (fireware != null && version != null && fireware.equals(mBluetoothProfile.getFireware())
                    && version.equals(mBluetoothProfile.getVersion())) {
                int typeIndex = localProfile.getType();
                int workModeIndex = localProfile.getWorkMode();
                int multiConnectIndex = localProfile.getMultiConnect();
                int speedModeIndex = localProfile.getSpeedMode();
                int connectMethodIndex = localProfile.getSecurityConnect();
                boolean suffix = localProfile.getSuffix();
                String pairCode = localProfile.getPairCode();
                String deviceName = localProfile.getDeviceName();

                mEtDeviceName.setText(deviceName);
                mTvVersion.setText(String.format(getString(R.string.str_ver), version, fireware));

                // Positions are applied as stored; they mean the same options only because the
                // firmware and version check above passed.
                mSpDeviceType.setSelection(typeIndex);
                mSpWorkMode.setSelection(workModeIndex);
                mSpMultiConnectMode.setSelection(multiConnectIndex);
                mSpSpeedMode.setSelection(speedModeIndex);
                mSpConnectMethod.setSelection(connectMethodIndex);
                // Setting the checkbox runs its listener, which stores the flag and may show the
                // address-suffix warning.
                mCbSuffix.setChecked(suffix);
                mEtPairCode.setText(pairCode);
                // Replacing the profile keeps the loaded version and firmware, so a later save
                // writes them back unchanged.
                mBluetoothProfile = localProfile;
            } else
                Toast.makeText(AirPatchActivity.this, R.string.str_please_select_correct_profile, Toast.LENGTH_LONG).show();
        } catch (JsonSyntaxException e) {
            Toast.makeText(AirPatchActivity.this, R.string.str_please_select_correct_profile, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closing the shared service here ends the module connection when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothService != null)
            mBluetoothService.close();
    }
}
