/*
 * Robolectric tests of connecting printers through the app's screens. configureEthernet and
 * connectFromLauncher drive the real activities in the user's order. Launcher row 0 opens
 * PrinterConnectDialog, and tapping a printer row opens PortConfigurationActivity for a result.
 * Each result is handed back with receiveResult, because the activities are built separately and
 * nothing links them. The other tests check four things: the launcher's other rows carry the
 * connected printer's id, the connect row still opens after the service disconnects, an
 * out-of-range IP is refused, and the Bluetooth list returns the tapped bonded device.
 */
package com.gprinter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.tools.AirPatchActivity;
import com.gprinter.tools.R;
import com.gprinter.tools.SelectPrinterActivity;
import com.gprinter.tools.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ConnectPrinterTest {

    static PortConfigurationActivity configureEthernet(Intent intent, String ip, String port) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are filled in.
        PortConfigurationActivity config = Robolectric.buildActivity(PortConfigurationActivity.class, intent).setup().get();
        ((RadioGroup) config.findViewById(R.id.rgPort)).check(R.id.rbEthernet);
        ((EditText) config.findViewById(R.id.etIpAddress)).setText(ip);
        ((EditText) config.findViewById(R.id.etPortNumber)).setText(port);
        // OK checks the fields. On success the activity sets its result for the caller to read;
        // otherwise it stays open with a toast, as anIpThatIsNotOneIsRefused checks.
        config.findViewById(R.id.btOk).performClick();
        return config;
    }

    /** From the launcher's row 0 through the dialog and the port configuration to a connected printer. */
    public static void connectFromLauncher(SelectPrinterActivity select, int printerId, int port) throws Exception {
        shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(0);
        Intent dialogIntent = shadowOf(select).getNextStartedActivity();
        PrinterConnectDialog dialog = Robolectric.buildActivity(PrinterConnectDialog.class, dialogIntent).setup().get();
        ListView printers = (ListView) dialog.findViewById(R.id.lvOperateList);
        shadowOf(printers).performItemClick(printerId);
        // This is the intent the dialog started for a result, and it is reused below to route the
        // reply back.
        Intent configIntent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        ShadowActivity config = shadowOf(configureEthernet(configIntent, "127.0.0.1", "" + port));
        shadowOf(dialog).receiveResult(configIntent, config.getResultCode(), config.getResultIntent());
        // the row follows the service's state broadcasts
        TestHost.waitUntil(() -> ("127.0.0.1:" + port + " connected").equals(((TextView) printers.getAdapter()
                .getView(printerId, null, printers).findViewById(R.id.tvInfo)).getText().toString()));
        // The dialog's own result is then handed to the launcher, as if the user had closed the
        // dialog.
        dialog.finish();
        shadowOf(select).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void ethernetPrinterConnectsFromTheLauncher() throws Exception {
        // try-with-resources closes the printer even when an assertion fails, and its getPort()
        // supplies the port typed into the configuration.
        try (NetworkPrinter printer = new NetworkPrinter(0)) {
            GpService service = TestHost.bindPrinterService();
            SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
            TestHost.idle();
            connectFromLauncher(select, 1, printer.getPort());
            // Printer 1 is read back from the service itself rather than from a screen.
            assertEquals(3, service.getPrinterConnectStatus(1));
            assertEquals(0, service.getPrinterCommandType(1));
            // A fresh dialog must also show the row as connected, so the row's state comes from
            // the service, not from the dialog that made the connection.
            shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(0);
            PrinterConnectDialog again = Robolectric.buildActivity(PrinterConnectDialog.class,
                    shadowOf(select).getNextStartedActivity()).setup().get();
            ListView printers = (ListView) again.findViewById(R.id.lvOperateList);
            assertEquals("127.0.0.1:" + printer.getPort() + " connected", ((TextView) printers.getAdapter()
                    .getView(1, null, printers).findViewById(R.id.tvInfo)).getText().toString());
            // Launcher rows 2 and 1 both carry printer_id 1, the printer just connected; row 2
            // starts AirPatchActivity.
            shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(2);
            Intent airPatch = shadowOf(select).getNextStartedActivity();
            assertEquals(AirPatchActivity.class.getName(), airPatch.getComponent().getClassName());
            assertEquals(1, airPatch.getIntExtra("printer_id", -1));
            shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(1);
            assertEquals(1, shadowOf(select).getNextStartedActivity().getIntExtra("printer_id", -1));
        }
    }

    @Test
    public void connectRowStillOpensAfterTheServiceDisconnects() {
        TestHost.bindPrinterService();
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
        TestHost.idle();
        // Fires the first bound connection's disconnect callback by hand, leaving the launcher
        // without a service.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        shadowOf((ListView) select.findViewById(R.id.lvSelectPrinter)).performItemClick(0);
        // The connect row still starts an activity, and the first entry of its CONNECT_STATUS
        // array is false.
        boolean[] state = shadowOf(select).getNextStartedActivity().getBooleanArrayExtra(SelectPrinterActivity.CONNECT_STATUS);
        assertFalse(state[0]);
    }

    @Test
    public void anIpThatIsNotOneIsRefused() {
        // 256 is above the 255 limit for an octet, so OK must not finish the activity.
        PortConfigurationActivity config = configureEthernet(new Intent(), "256.1.1.1", "9100");
        assertFalse(config.isFinishing());
        assertEquals(config.getString(R.string.port_parameters_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothListReturnsTheTappedBondedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // With one bonded device, that device is row 0 of the paired list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:AA:BB")));
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.lvPairedDevices)).performItemClick(0);
        // Tapping a bonded device finishes the list with RESULT_OK and puts its address under
        // EXTRA_DEVICE_ADDRESS.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:AA:BB",
                shadowOf(list).getResultIntent().getStringExtra(PortConfigurationActivity.EXTRA_DEVICE_ADDRESS));
    }
}
