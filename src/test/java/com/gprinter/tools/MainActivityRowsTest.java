/*
 * Walks the operation rows of MainActivity against a printer listening on a local port and asserts
 * the exact bytes each row sends, or the toast it shows when it refuses. setUp starts that
 * printer, binds the print service and opens the printer chooser; openMain can first connect port
 * 0 through the chooser, then opens MainActivity from chooser row 1. row clicks an operation and
 * idles, open also checks which activity the row started and builds it, and assertSent reads
 * exactly as many bytes as it expects, so each assertion consumes only its own command.
 */
package com.gprinter.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.app.App;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.common.ConnectPrinterTest;
import com.gprinter.nvbitmap.NvBitmapDlg;
import com.gprinter.settings.EthernetSettingActivity;
import com.gprinter.settings.PrinterSettingsDlg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRowsTest {
    private NetworkPrinter mPrinter;
    private SelectPrinterActivity mSelect;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mPrinter = new NetworkPrinter(0);
        TestHost.bindPrinterService();
        mSelect = Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
        TestHost.idle();
    }

    @After
    public void tearDown() throws Exception {
        mPrinter.close();
    }

    private void openMain(boolean connect) throws Exception {
        if (connect) {
            ConnectPrinterTest.connectFromLauncher(mSelect, 0, mPrinter.getPort());
            // Drops the three bytes received on connecting, so assertions start at the rows' own
            // output.
            mPrinter.take(3);
        }
        shadowOf((ListView) mSelect.findViewById(R.id.lvSelectPrinter)).performItemClick(1);
        mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(mSelect).getNextStartedActivity()).setup().get();
    }

    private void row(int position) {
        shadowOf((ListView) mMain.findViewById(R.id.lvOperateList)).performItemClick(position);
        TestHost.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertToast(int text) {
        assertEquals(mMain.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void assertSent(byte[] expected) throws Exception {
        assertArrayEquals(expected, mPrinter.take(expected.length));
    }

    /**
     * Lets tests write byte tables as ints, so values above 0x7f such as 0xfc need no cast of
     * their own; the cast keeps the low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private <T extends Activity> T open(int position, Class<T> type) {
        row(position);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // Comparing class names catches a row that starts the wrong screen before it is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void nvBitmapIsDownloadedPrintedAndCleared() throws Exception {
        openMain(true);
        NvBitmapDlg dlg = open(0, NvBitmapDlg.class);
        dlg.findViewById(R.id.btDownload).performClick();
        // Downloading before any bitmap is chosen only shows the choose-bitmap toast.
        assertEquals(dlg.getString(R.string.choose_bitmap), ShadowToast.getTextOfLatestToast());
        // A 9 by 3 white image with black pixels only at (0, 0) and (8, 2) gives a frame that can
        // be predicted byte for byte.
        Bitmap bitmap = Bitmap.createBitmap(9, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(8, 2, Color.BLACK);
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dlg.findViewById(R.id.btChooseBitmap).performClick();
        Intent choose = shadowOf(dlg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        shadowOf(dlg).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        dlg.findViewById(R.id.btDownload).performClick();
        // The frame is a 7-byte header plus 2 * 1 * 8 = 16 data bytes, 23 in all; only offset 7
        // (0x80) and offset 15 (0x20) are nonzero, one byte for each black pixel, and every other
        // data byte stays zero.
        byte[] expected = new byte[7 + 2 * 1 * 8];
        System.arraycopy(bytes(0x1c, 0x71, 0x01, 2, 0, 1, 0), 0, expected, 0, 7);
        expected[7] = (byte) 0x80;
        expected[7 + 8] = 0x20;
        assertSent(expected);
        assertEquals(dlg.getString(R.string.str_send_success), ShadowToast.getTextOfLatestToast());
        dlg.findViewById(R.id.btPrintNvBitmap).performClick();
        assertSent(bytes(0x1c, 0x70, 0x01, 0x00));
        dlg.findViewById(R.id.btClearNvBitmap).performClick();
        assertSent(bytes(0x1c, 0x71, 0x00));
    }

    @Test
    public void defaultSettingsSendTheirEscCommands() throws Exception {
        openMain(true);
        PrinterSettingsDlg dlg = open(1, PrinterSettingsDlg.class);
        ExpandableListView list = (ExpandableListView) dlg.findViewById(R.id.elvBarcode);
        list.expandGroup(0);
        // With group 0 expanded, flat position 2 is its second child.
        list.performItemClick(null, 2, 0);
        assertSent(bytes(0x1b, 0x4d, 0x01));
        // Collapsing group 0 first means the flat positions before group 3 are only group rows 0
        // to 2, so with group 3 expanded its header is at 3 and its first child at position 4.
        list.collapseGroup(0);
        list.expandGroup(3);
        list.performItemClick(null, 4, 0);
        assertSent(bytes(0x1c, 0x2e));
        assertEquals(dlg.getString(R.string.str_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ethernetRowOpensEthernetSettings() throws Exception {
        openMain(true);
        open(3, EthernetSettingActivity.class);
    }

    @Test
    public void printModeSwitchesBothWays() throws Exception {
        openMain(true);
        row(4);
        // Item 1 of the mode dialog switches the printer to TSC, which isTsc then reports.
        shadowOf(dialog()).clickOnItem(1);
        TestHost.idle();
        assertSent(bytes(0x1f, 0x1b, 0x1f, 0xfc, 0x01, 0x02, 0x03, 0x33));
        assertTrue(mPrinter.isTsc());
        assertToast(R.string.str_change_success);
        // the printer restarts in TSC mode: the port is opened again
        final GpService service = App.getInstance().getGpService();
        // Closing port 0, waiting for status 0, reopening and waiting for status 3 follows the
        // printer's restart, after which the service reports command type 1 for the port.
        service.closePort(0);
        TestHost.waitUntil(() -> service.getPrinterConnectStatus(0) == 0);
        service.openPort(0, GpCom.PORT_ETHERNET, "127.0.0.1", mPrinter.getPort());
        TestHost.waitUntil(() -> service.getPrinterConnectStatus(0) == 3);
        assertEquals(1, service.getPrinterCommandType(0));
        // Drops six bytes received on reopening so the next assertion starts at the switch back.
        mPrinter.take(6);
        row(4);
        shadowOf(dialog()).clickOnItem(0);
        TestHost.idle();
        // In TSC mode the switch back to ESC goes out as a text command rather than a byte
        // sequence.
        assertSent("\r\nSET PRINTER_MODE ESC\r\n".getBytes());
        assertFalse(mPrinter.isTsc());
    }

    @Test
    public void noPaperVoltageIsSet() throws Exception {
        openMain(true);
        row(5);
        assertSent(bytes(0x1f, 0x1b, 0x1e, 0x30, 0x03));
        // The toast is the set_nopaper_voltage string followed by " succeeded".
        assertEquals(mMain.getString(R.string.set_nopaper_voltage) + " succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selfTestBackFeedAndGoFeedAreSent() throws Exception {
        openMain(true);
        row(6);
        // Self-test, back feed and go feed each send their own command and show their own success
        // toast.
        assertSent(bytes(0x1f, 0x1b, 0x1f, 0x93, 0x10, 0x11, 0x12, 0x15, 0x16, 0x17, 0x10, 0x00));
        assertToast(R.string.str_print_testself_success);
        row(7);
        assertSent(bytes(0x1f, 0x1b, 0x1f, 0x05, 0x05));
        assertToast(R.string.str_backfeed_success);
        row(8);
        assertSent(bytes(0x0a));
        assertToast(R.string.str_go_feed_success);
    }

    @Test
    public void dip1SendsItsSwitchByte() throws Exception {
        openMain(true);
        row(9);
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.beep)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.big5)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.b115200)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertSent(bytes(0x1f, 0x1b, 0x1f, 0xa3, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x6f, 0x0a));
    }

    @Test
    public void dip2SendsItsSwitchByte() throws Exception {
        openMain(true);
        row(10);
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.perforatePaper)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.c42)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cutterWithDrawer)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertSent(bytes(0x1f, 0x1b, 0x1f, 0xa4, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x97, 0x0a));
        assertToast(R.string.str_send_success);
    }

    @Test
    public void doubleHeightReceiptIsPrinted() throws Exception {
        openMain(true);
        row(11);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(bytes(0x1b, 0x40, 0x1b, 0x21, 0x10));
        // The text is encoded as GB18030 between the header and trailer bytes, and the whole
        // receipt is checked as one array.
        expected.write("现在是倍高打印1234567890".getBytes(Charset.forName("GB18030")));
        expected.write(bytes(0x1b, 0x64, 0x05));
        assertSent(expected.toByteArray());
    }

    @Test
    public void escOnlyRowsAreRefusedInTscMode() throws Exception {
        // Set before openMain, so the printer is already in TSC mode when port 0 connects.
        mPrinter.setTsc(true);
        openMain(true);
        row(7);
        assertToast(R.string.str_backfeed_only_support_esc);
        row(8);
        assertToast(R.string.str_go_feed_only_support_esc);
        row(11);
        assertToast(R.string.str_only_support_esc);
        row(10);
        // The DIP2 dialog still opens in TSC mode; the refusal comes only when it is confirmed.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertToast(R.string.str_dip2_only_support_esc);
        assertEquals(0, mPrinter.take(0).length);
    }

    @Test
    public void rowsWithNoPrinterConnectedShowTheirOwnMessage() throws Exception {
        openMain(false);
        // The messages are indexed from row 4, so i = 0 checks row 4 for the change-mode message
        // and i = 7 checks row 11; rows 5 and 11 share the port-not-open message.
        int[] messages = { R.string.str_change_mode, R.string.str_port_no_open, R.string.str_testself_tips,
                R.string.str_backfeed_need_openport, R.string.str_go_feed_need_openport, R.string.str_dip1_need_openport,
                R.string.str_dip2_need_openport, R.string.str_port_no_open };
        for (int i = 0; i < messages.length; i++) {
            row(4 + i);
            assertToast(messages[i]);
        }
        assertEquals(0, mPrinter.take(0).length);
    }
}
