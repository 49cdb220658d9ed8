/*
 * Drives the Ethernet settings screen against a printer listening on a local port and checks the
 * exact bytes its dialogs send. setUp opens port 0 of the bound print service to that printer
 * before the activity is built, so the screen starts with a live connection. open clicks a
 * settings row and returns the dialog it shows, and confirm presses that dialog's send button.
 * Each test then reads back from the printer what, if anything, arrived.
 */
package com.gprinter.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.gprinter.aidl.GpService;
import com.gprinter.tools.R;
import com.gprinter.tools.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class EthernetSettingActivityTest {
    private NetworkPrinter mPrinter;
    private EthernetSettingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mPrinter = new NetworkPrinter(0);
        GpService service = TestHost.bindPrinterService();
        TestHost.openEthernet(service, 0, mPrinter.getPort());
        // Takes the first three bytes received after the port opens, so each test's assertion
        // starts at what the screen itself sends.
        mPrinter.take(3);
        mActivity = Robolectric.buildActivity(EthernetSettingActivity.class).setup().get();
        TestHost.idle();
    }

    @After
    public void tearDown() throws Exception {
        mPrinter.close();
    }

    private AlertDialog open(int rowId) {
        mActivity.findViewById(rowId).performClick();
        TestHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * confirm presses the negative button because that is where these dialogs put their send
     * action.
     */
    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void validIpIsSentAndInvalidIpIsNot() throws Exception {
        AlertDialog dialog = open(R.id.tvChangeIp);
        ((EditText) dialog.findViewById(R.id.etIpAddress)).setText("300.1.1.1");
        confirm(dialog);
        dialog = open(R.id.tvChangeIp);
        ((EditText) dialog.findViewById(R.id.etIpAddress)).setText("192.168.1.100");
        confirm(dialog);
        assertArrayEquals(new byte[] { 0x1f, 0x1b, 0x1f, (byte) 0x91, 0x00, 0x49, 0x50, (byte) 192, (byte) 168, 1, 100, '\n' },
                mPrinter.take(12));
    }

    @Test
    public void macSuffixesAreSent() throws Exception {
        AlertDialog dialog = open(R.id.tvChangeMac);
        ((EditText) dialog.findViewById(R.id.etMacSuffix1)).setText("1");
        ((EditText) dialog.findViewById(R.id.etMacSuffix2)).setText("2");
        ((EditText) dialog.findViewById(R.id.etMacSuffix3)).setText("255");
        confirm(dialog);
        // The three suffix strings "1", "2" and "255" must arrive as the last three bytes 1, 2 and
        // 0xff.
        byte[] bytes = mPrinter.take(13);
        assertEquals(13, bytes.length);
        assertArrayEquals(new byte[] { 0x1f, 0x1b, 0x1f, (byte) 0x91, 0x00, 0x49, 0x44, 0, 0x47, 0x50, 1, 2, (byte) 0xff }, bytes);
    }

    @Test
    public void emptyMacFieldAndALostServiceSendNothing() throws Exception {
        // Confirming the MAC dialog with every suffix field left empty must send nothing.
        confirm(open(R.id.tvChangeMac));
        // Calling onServiceDisconnected on the first bound connection makes the activity behave as
        // if the print service went away, so the valid address entered after it must not reach the
        // printer either.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        AlertDialog dialog = open(R.id.tvChangeIp);
        ((EditText) dialog.findViewById(R.id.etIpAddress)).setText("192.168.1.100");
        confirm(dialog);
        // An empty array from take(1) shows that neither confirm produced a single byte.
        assertEquals(0, mPrinter.take(1).length);
    }
}
