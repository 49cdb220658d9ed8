/*
 * Robolectric tests that drive the Wi-Fi module configuration screens against a WifiModule
 * listening on 127.0.0.1. setUp starts a module on a free UDP port and writes that port under the
 * udp_port default preference before any activity is built; tearDown closes the module.
 * Robolectric does not launch the next activity itself, so each test builds the activities by hand
 * and feeds in the intents that one screen starts for the next. The module and the app exchange
 * data on other threads, so every check that depends on a reply waits with TestHost.waitUntil
 * instead of asserting at once.
 */
package com.hf.a11.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gprinter.tools.MainActivity;
import com.gprinter.tools.R;
import com.gprinter.tools.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WifiModule;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleJobsTest {
    private WifiModule mModule;
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free UDP port, so tests never collide on a fixed one;
        // getUdpPort reads back the port actually bound.
        mModule = new WifiModule(0);
        mApp = RuntimeEnvironment.getApplication();
        // commit, unlike apply, writes the preference synchronously, so the port is stored before
        // the first activity reads preferences.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("udp_port", "" + mModule.getUdpPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Tests that close the module early reach this second close; closing an already closed
        // DatagramSocket or ServerSocket does nothing.
        mModule.close();
    }

    /**
     * Returns only once the mode label shows the command-mode text, so every caller starts from
     * command mode.
     */
    private ATCommandActivity openInCommandMode() throws Exception {
        Intent intent = new Intent(mApp, ATCommandActivity.class).putExtra("ip", "127.0.0.1");
        final ATCommandActivity activity = Robolectric.buildActivity(ATCommandActivity.class, intent).setup().get();
        TestHost.waitUntil(() -> mApp.getString(R.string.mode_cmd).equals(text(activity, R.id.textView2)));
        return activity;
    }

    private static String text(ATCommandActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the newest dialog, then runs the main looper so that the work
     * queued by the click has begun before the caller starts waiting.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void moduleFoundFromMainActivityAndCommandModeEntered() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The third item of the operation list starts the device list. The test reads the recorded
        // intent rather than expecting the activity to appear.
        shadowOf((ListView) main.findViewById(R.id.lvOperateList)).performItemClick(2);
        Intent scan = shadowOf(main).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, scan).setup().get();
        final ListView devices = (ListView) list.findViewById(R.id.listView1);
        // The module answers the handshake with IP, MAC and module id; the list item shows the
        // first two on separate lines, as the assertion below checks.
        TestHost.waitUntil(() -> devices.getCount() == 1);
        assertEquals("127.0.0.1\n" + WifiModule.MAC, devices.getItemAtPosition(0));
        shadowOf(devices).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        final ATCommandActivity activity = Robolectric.buildActivity(ATCommandActivity.class, open).setup().get();
        TestHost.waitUntil(() -> mApp.getString(R.string.mode_cmd).equals(text(activity, R.id.textView2)));
        assertEquals("127.0.0.1", text(activity, R.id.textView1));
    }

    @Test
    public void noModuleFound() throws Exception {
        // With the module closed before the list screen opens, no handshake is answered, so
        // discovery must end in the not-found toast with an empty list.
        mModule.close();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TestHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getCount());
    }

    @Test
    public void apSettingsAreSent() throws Exception {
        ATCommandActivity activity = openInCommandMode();
        ((EditText) activity.findViewById(R.id.etApSSID)).setText("Shop");
        ((EditText) activity.findViewById(R.id.etApPassword)).setText("12345678");
        ((EditText) activity.findViewById(R.id.etApIpAddr)).setText("10.10.100.254");
        ((EditText) activity.findViewById(R.id.etApMask)).setText("255.255.255.0");
        activity.findViewById(R.id.button4).performClick();
        // Each command is a separate UDP exchange, so the test waits for all four values. WMODE
        // must also read AP, because factory settings hold STA.
        TestHost.waitUntil(() -> mModule.get("LANN") != null && mModule.get("WAKEY") != null && mModule.get("WAP") != null
                && "AP".equals(mModule.get("WMODE")));
        // The module stores the text after '=' as received, so these assertions check the exact
        // arguments the screen built from the fields, for example 11BGN,Shop,CH1 for AT+WAP.
        assertEquals("11BGN,Shop,CH1", mModule.get("WAP"));
        assertEquals("WPA2PSK,AES,12345678", mModule.get("WAKEY"));
        assertEquals("10.10.100.254,255.255.255.0", mModule.get("LANN"));
        // The log field is updated apart from the module's values, so its line is awaited on its
        // own rather than asserted right away.
        TestHost.waitUntil(() -> text(activity, R.id.editText2).contains("> AT+LANN=10.10.100.254,255.255.255.0\n"));
    }

    @Test
    public void apStaSettingsReachTheModuleInOrder() throws Exception {
        final ATCommandActivity activity = openInCommandMode();
        ((RadioGroup) activity.findViewById(R.id.rgNetMode)).check(R.id.rbApSta);
        // Filling each field with "x" plus its view id gives every field a distinct, non-empty
        // value.
        int[] fields = { R.id.etApSSID, R.id.etApPassword, R.id.etApIpAddr, R.id.etApMask, R.id.etStaSSID, R.id.etStaPassword };
        for (int field : fields) {
            ((EditText) activity.findViewById(field)).setText("x" + field);
        }
        activity.findViewById(R.id.button4).performClick();
        // AT+WANN is the last command of the AP+STA sequence, so once it is logged every command
        // sent before it is in the log too.
        TestHost.waitUntil(() -> text(activity, R.id.editText2).contains("> AT+WANN=DHCP"));
        StringBuilder sent = new StringBuilder();
        // A sent line has the form "> AT+KEY=value"; characters 2 up to '=' give the command name,
        // so "> AT+WAP=x..." yields "AT+WAP". Every sent line must contain '=', or indexOf returns
        // -1 and append throws.
        for (String line : text(activity, R.id.editText2).split("\n")) {
            if (line.startsWith("> ")) {
                sent.append(line, 2, line.indexOf('=')).append(' ');
            }
        }
        assertEquals("AT+WMODE AT+WAP AT+WAKEY AT+LANN AT+WSSSID AT+WSKEY AT+WANN ", sent.toString());
    }

    @Test
    public void transparentTransmissionEchoesIntoTheLog() throws Exception {
        final ATCommandActivity activity = openInCommandMode();
        // In transparent mode the configure button's commands appear as [Send] lines, and the
        // module's TCP echo server returns them, which the screen logs as [Receive] lines.
        activity.findViewById(R.id.button3).performClick();
        TestHost.waitUntil(() -> mApp.getString(R.string.mode_tts).equals(text(activity, R.id.textView2)));
        ((EditText) activity.findViewById(R.id.etApSSID)).setText("");
        ((EditText) activity.findViewById(R.id.etApIpAddr)).setText("");
        // Records the thread behind every change to the log field. The assertion below requires
        // all of them to be the main looper's thread, so received data must be posted to the main
        // thread before it is logged.
        final List<Thread> writers = new CopyOnWriteArrayList<>();
        ((EditText) activity.findViewById(R.id.editText2)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                writers.add(Thread.currentThread());
            }
        });
        activity.findViewById(R.id.button4).performClick();
        TestHost.waitUntil(() -> text(activity, R.id.editText2).contains("[Send] AT+WAKEY=OPEN,NONE,00000"));
        TestHost.waitUntil(() -> text(activity, R.id.editText2).contains("[Receive] AT+WMODE=AP"));
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(writers));

        // Wi-Fi drops and comes back: the link is closed and command mode entered again
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The same Intent is reused; putExtra replaces the network info, so the second broadcast
        // carries only the CONNECTED state.
        mApp.sendBroadcast(wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        // Idling between the two broadcasts lets the disconnect be handled before the reconnect
        // arrives.
        TestHost.idle();
        mApp.sendBroadcast(wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        TestHost.waitUntil(() -> mApp.getString(R.string.mode_cmd).equals(text(activity, R.id.textView2)));
        // openLinks drops back to 0 only when the echo thread sees the app close its socket, which
        // shows the old transparent link was closed.
        TestHost.waitUntil(() -> mModule.openLinks() == 0);
    }

    @Test
    public void commandFileIsSentThroughTheSendFileButton() throws Exception {
        // The file has a blank line between two commands; the test passes only if that blank line
        // does not stop the second command from reaching the module.
        File file = new File(Environment.getExternalStorageDirectory(), "commands.txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("AT+WMODE=STA\n\nAT+WSSSID=Home\n");
        }
        ATCommandActivity activity = openInCommandMode();
        activity.findViewById(R.id.button5).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        FileListActivity chooser = Robolectric.buildActivity(FileListActivity.class, request.intent).setup().get();
        ListView files = chooser.getListView();
        // position stays -1 when commands.txt is not in the chooser's list.
        int position = -1;
        for (int i = 0; i < files.getCount(); i++) {
            if ("commands.txt".equals(files.getItemAtPosition(i))) {
                position = i;
            }
        }
        shadowOf(files).performItemClick(position);
        // Robolectric does not pass results between activities, so the chooser's result code and
        // intent are handed back to the command screen by hand.
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestHost.waitUntil(() -> mApp.getString(R.string.send_file_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("STA", mModule.get("WMODE"));
        assertEquals("Home", mModule.get("WSSSID"));
    }

    @Test
    public void reloadAndResetAreAnswered() throws Exception {
        ATCommandActivity activity = openInCommandMode();
        // Configuring first moves WMODE to AP, so finding STA again after the reload shows that
        // factory settings were restored.
        activity.findViewById(R.id.button4).performClick();
        TestHost.waitUntil(() -> "AP".equals(mModule.get("WMODE")));
        activity.findViewById(R.id.button6).performClick();
        confirm();
        TestHost.waitUntil(() -> mApp.getString(R.string.reload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("STA", mModule.get("WMODE"));
        activity.findViewById(R.id.button7).performClick();
        confirm();
        TestHost.waitUntil(() -> mApp.getString(R.string.device_rebooting).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void silentModuleFailsCommandModeAfterItsRetries() throws Exception {
        // With the module closed nothing answers, so the screen must give up. The 2000 ms lower
        // bound shows it kept retrying at least that long before disabling the configure button.
        mModule.close();
        Intent intent = new Intent(mApp, ATCommandActivity.class).putExtra("ip", "127.0.0.1");
        final ATCommandActivity activity = Robolectric.buildActivity(ATCommandActivity.class, intent).setup().get();
        long start = System.currentTimeMillis();
        TestHost.waitUntil(() -> !activity.findViewById(R.id.button4).isEnabled());
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertFalse(mApp.getString(R.string.mode_cmd).equals(text(activity, R.id.textView2)));
        assertNull(mModule.get("LANN"));
    }
}
