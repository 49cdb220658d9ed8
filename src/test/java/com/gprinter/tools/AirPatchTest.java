/*
 * Exercises the Bluetooth module configuration screens end to end under Robolectric. setUp makes
 * the default adapter enabled with exactly one bonded device. A BluetoothModule built on an RFCOMM
 * socket to that device answers with a given version and model and keeps the values the screen
 * writes, which tests read back with get. connect goes from the printer chooser to
 * AirPatchActivity and through the scan-and-pick result round trip, after which the screen reads
 * the module; tests then edit fields, write, save or load profiles and check both the UI and the
 * module. The last two tests cover the older list-based screen through BluetoothService.
 */
package com.gprinter.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gprinter.common.BluetoothDeviceList;
import com.gprinter.settings.BluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import standin.BluetoothModule;

@RunWith(RobolectricTestRunner.class)
public class AirPatchTest {
    /**
     * Its last two octets, 44 and 55, are what the suffix warning test puts at the end of the
     * device name.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothModule mModule;
    private BluetoothDevice mDevice;
    private AirPatchActivity mActivity;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and given its single bonded device before any screen starts, so
        // the device list built later has this device at row 0.
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));
    }

    @After
    public void tearDown() {
        // Closes the BluetoothService obtained the same way deprecatedScreen obtains it, so a
        // connection from one test is not left open for the next; mModule stays null in tests that
        // never build a module, hence the check.
        BluetoothService.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())).close();
        if (mModule != null) {
            mModule.close();
        }
    }

    private BluetoothModule module(String version, String model) throws Exception {
        // The UUID is the standard Serial Port Profile one; version and model are what the module
        // reports when the screen reads it, for example "8.3.5" and "FSC-BT836".
        return new BluetoothModule(mDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")),
                version, model);
    }

    /** From SelectPrinterActivity's row 2: scan, pick the bonded module and connect. */
    private void connect(String version, String model) throws Exception {
        mModule = module(version, model);
        TestHost.bindPrinterService();
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
        TestHost.idle();
        shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(2);
        // getNextStartedActivity consumes the intent the chooser row started, so the screen is
        // built with whatever extras the chooser put on it.
        mActivity = Robolectric.buildActivity(AirPatchActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        scanAndPick();
    }

    private void scanAndPick() {
        mActivity.findViewById(R.id.btnScanBluetooth).performClick();
        // The scan button starts the device list for a result, and the assertion pins its request
        // code to 17 so the result can be routed back.
        ShadowActivity.IntentForResult scan = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(17, scan.requestCode);
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, scan.intent).setup().get();
        // Row 0 is the one bonded device set up in setUp.
        shadowOf((ListView) list.findViewById(R.id.lvPairedDevices)).performItemClick(0);
        // Handing the list's own result code and intent to receiveResult is what makes the screen
        // connect to the picked module and start reading it.
        shadowOf(mActivity).receiveResult(scan.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private void connectAndRead() throws Exception {
        connect("8.3.5", "FSC-BT836");
        // Waiting until the save-profile button is visible is how these tests know the read has
        // finished before they edit any field.
        TestHost.waitUntil(() -> mActivity.findViewById(R.id.btnSaveProfile).getVisibility() == View.VISIBLE);
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    private void writeAll() throws Exception {
        mActivity.findViewById(R.id.btnAllWrite).performClick();
        // idle runs only the main-looper work the click posted; steps that wait on the module
        // still need waitUntil afterwards.
        TestHost.idle();
    }

    @Test
    public void fsc836IsReadAndWrittenBack() throws Exception {
        connectAndRead();
        // With version "8.3.5" the screen shows firmware B146, fills the module's name
        // "Printer_001" and pair code "0000", shows the WeChat row and hides SPP auto connect.
        assertEquals("Version 8.3.5 (B146)", ((TextView) mActivity.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("Printer_001", field(R.id.etDeviceName).getText().toString());
        assertEquals("0000", field(R.id.etPairCode).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rlWechat).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.rlSPPAutoConn).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btnAllWrite).getVisibility());
        field(R.id.etDeviceName).setText("Kitchen");
        field(R.id.etPairCode).setText("1234");
        writeAll();
        final TextView progress = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvInfo);
        // The WeChat step is the last message the progress dialog shows, so once it reads this
        // text every value below has been written.
        TestHost.waitUntil(() -> "Set WeChat succeeded".equals(progress.getText().toString()));
        assertEquals("1234", mModule.get("PIN"));
        assertEquals("Kitchen", mModule.get("NAME"));
        // COD and MODE are written as well, although the test never edits them.
        assertEquals("240404", mModule.get("COD"));
        assertEquals("1", mModule.get("MODE"));
    }

    @Test
    public void unsupportedVersionShowsNoRows() throws Exception {
        // Version 8.1.6 of the same model is not one the screen supports.
        connect("8.1.6", "FSC-BT836");
        TestHost.waitUntil(() -> mActivity.findViewById(R.id.tvVersion).getVisibility() == View.VISIBLE);
        // The screen must close its progress dialog and keep every setting row and the write-all
        // button hidden.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, mActivity.findViewById(R.id.rlDeviceName).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.btnAllWrite).getVisibility());
    }

    @Test
    public void badPairCodeSendsNothing() throws Exception {
        connectAndRead();
        field(R.id.etDeviceName).setText("Kitchen");
        // "12a4" contains a letter, so the four-digit check refuses it before anything is written.
        field(R.id.etPairCode).setText("12a4");
        writeAll();
        assertEquals(mActivity.getString(R.string.str_must_consist_of_four_numbers), ShadowToast.getTextOfLatestToast());
        field(R.id.etPairCode).setText("1234");
        // With the pair code now valid, the empty device name is the next thing refused.
        field(R.id.etDeviceName).setText("");
        writeAll();
        assertEquals(mActivity.getString(R.string.str_device_name_can_not_empty), ShadowToast.getTextOfLatestToast());
        // Idling a further second lets any delayed write run, so the unchanged module values below
        // prove both refusals sent nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Printer_001", mModule.get("NAME"));
        assertEquals("0000", mModule.get("PIN"));
    }

    @Test
    public void profileIsSavedAndLoadedBack() throws Exception {
        connectAndRead();
        field(R.id.etDeviceName).setText("Kitchen");
        mActivity.findViewById(R.id.btnSaveProfile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etSaveFileName)).setText("shop*1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(mActivity.getString(R.string.str_input_error), ShadowToast.getTextOfLatestToast());
        mActivity.findViewById(R.id.btnSaveProfile).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etSaveFileName)).setText("shop");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // A valid name is saved as a file of that name inside GpTools on external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "GpTools/shop");
        assertTrue(saved.exists());

        field(R.id.etDeviceName).setText("Other");
        // Loading a new profile starts a picker for a result; the saved file's Uri comes back
        // through receiveResult, and pressing load-last afterwards restores "Kitchen" over
        // "Other".
        mActivity.findViewById(R.id.btnLoadNewProfile).performClick();
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        mActivity.findViewById(R.id.btnLoadLastProfile).performClick();
        assertEquals("Kitchen", field(R.id.etDeviceName).getText().toString());

        Uri other = Uri.parse("content://profiles/other");
        // This profile names firmware B144 while the module reads as B146 and carries no device
        // name; loading it must be refused and leave the field as it was.
        shadowOf(mActivity.getContentResolver()).registerInputStream(other,
                new ByteArrayInputStream("{\"fireware\":\"B144\",\"version\":\"8.3.5\"}".getBytes()));
        mActivity.findViewById(R.id.btnLoadNewProfile).performClick();
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(other));
        mActivity.findViewById(R.id.btnLoadLastProfile).performClick();
        assertEquals(mActivity.getString(R.string.str_please_select_correct_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen", field(R.id.etDeviceName).getText().toString());
    }

    @Test
    public void lastProfileIsLoaded() throws Exception {
        connectAndRead();
        // With nothing stored yet, the load-last button only shows the no-last-profile toast.
        mActivity.findViewById(R.id.btnLoadLastProfile).performClick();
        assertEquals(mActivity.getString(R.string.str_no_last_profile), ShadowToast.getTextOfLatestToast());
        // The profile_path key holds the profile's JSON text itself, and load-last fills the
        // fields straight from it.
        mActivity.getSharedPreferences("profile_path", Activity.MODE_PRIVATE).edit()
                .putString("profile_path", "{\"fireware\":\"B146\",\"version\":\"8.3.5\",\"device_name\":\"Bar\",\"pair_code\":\"4321\"}").commit();
        mActivity.findViewById(R.id.btnLoadLastProfile).performClick();
        assertEquals("Bar", field(R.id.etDeviceName).getText().toString());
        assertEquals("4321", field(R.id.etPairCode).getText().toString());
        mActivity.getSharedPreferences("profile_path", Activity.MODE_PRIVATE).edit()
                .putString("profile_path", "{\"version\":\"8.3.5\",\"device_name\":\"Bar2\"}").commit();
        mActivity.findViewById(R.id.btnLoadLastProfile).performClick();
        assertEquals(mActivity.getString(R.string.str_please_select_correct_profile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondWriteAllSendsTheSuffixAndASilentReconnectIsNotSupported() throws Exception {
        connectAndRead();
        field(R.id.etDeviceName).setText("Kitchen");
        writeAll();
        final TextView progress = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvInfo);
        TestHost.waitUntil(() -> "Set WeChat succeeded".equals(progress.getText().toString()));
        ((CheckBox) mActivity.findViewById(R.id.cbSuffix)).setChecked(true);
        writeAll();
        // The progress dialog closing is the sign that the second write has finished.
        TestHost.waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Kitchen,1", mModule.get("NAME"));

        // Pressing scan while connected disconnects first, as the next test checks through the
        // title and hidden rows.
        mActivity.findViewById(R.id.btnScanBluetooth).performClick();
        TestHost.idle();
        // Clearing ShadowBluetoothDevice state before picking the module again sets up a reconnect
        // that must end with the restart-device toast and no progress dialog left open.
        ShadowBluetoothDevice.reset();
        scanAndPick();
        TestHost.waitUntil(() -> mActivity.getString(R.string.bt_not_support_airpatch_and_tip_restart_device)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void suffixLikeTheAddressIsWarnedAndDisconnectHidesTheRows() throws Exception {
        connectAndRead();
        // "Printer_4455" already ends with 44 and 55, the last two octets of ADDRESS, so checking
        // the suffix box shows a warning.
        field(R.id.etDeviceName).setText("Printer_4455");
        ((CheckBox) mActivity.findViewById(R.id.cbSuffix)).setChecked(true);
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.str_already_bt_address_suffix), shadowOf(warning).getMessage().toString());
        // The neutral button dismisses the warning and leaves the box unchecked.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        assertFalse(((CheckBox) mActivity.findViewById(R.id.cbSuffix)).isChecked());

        mActivity.findViewById(R.id.btnScanBluetooth).performClick();
        TestHost.idle();
        // After the scan button disconnects, the title, the setting rows and the button text all
        // return to their unconnected state.
        assertEquals("Air patch (disconnected)", mActivity.getTitle().toString());
        assertEquals(View.GONE, mActivity.findViewById(R.id.rlDeviceName).getVisibility());
        assertEquals(mActivity.getString(R.string.str_scan_bluetooth),
                ((TextView) mActivity.findViewById(R.id.btnScanBluetooth)).getText().toString());
    }

    private AirPatchDeprecatedActivity deprecatedScreen() throws Exception {
        final BluetoothService service = BluetoothService.getInstance(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        // This screen works through BluetoothService directly rather than the scan flow, so the
        // test connects it first and waits for state 3 before building the activity with
        // printer_id 3.
        service.connect(mDevice, true);
        TestHost.waitUntil(() -> service.getState() == 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirPatchDeprecatedActivity.class).putExtra("printer_id", 3);
        AirPatchDeprecatedActivity activity = Robolectric.buildActivity(AirPatchDeprecatedActivity.class, intent).setup().get();
        ((ExpandableListView) activity.findViewById(R.id.elvAirPatch)).expandGroup(0);
        return activity;
    }

    @Test
    public void deprecatedScreenSwitchesBothSpeedModes() throws Exception {
        mModule = module("8.3.5", "FSC-BT836");
        ExpandableListView list = (ExpandableListView) deprecatedScreen().findViewById(R.id.elvAirPatch);
        // Flat position 2 is the second child of group 0, which sets HSM to "1"; flat position 1,
        // the first child, sets it back to "0", each confirmed by its own success toast.
        list.performItemClick(null, 2, 1);
        TestHost.waitUntil(() -> "设置 单通道高速模式成功,重启打印机生效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", mModule.get("HSM"));
        list.performItemClick(null, 1, 0);
        TestHost.waitUntil(() -> "设置 多通道低速模式成功,重启打印机生效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", mModule.get("HSM"));
    }

    @Test
    public void deprecatedScreenReportsASilentModule() throws Exception {
        ExpandableListView list = (ExpandableListView) deprecatedScreen().findViewById(R.id.elvAirPatch);
        list.performItemClick(null, 1, 0);
        TestHost.waitUntil(() -> "正在设置,请稍后".equals(ShadowToast.getTextOfLatestToast()));
        // After the in-progress toast, two more seconds of idle time let the screen, still without
        // a reply, end with the unsupported-switch toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("不支持模式切换", ShadowToast.getTextOfLatestToast());
    }
}
