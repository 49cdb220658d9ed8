/*
 * Finds Wi-Fi modules by broadcasting the handshake over UDP and lists each answering module by
 * its IP and MAC. onCreate wires the list and then starts scan(). scan() runs a worker thread that
 * sends once and then collects replies, handing each one to mHandler on the main thread. Only
 * mHandler touches mIps and mAdapter. Both are appended together, so a row's position indexes its
 * IP in mIps, and the click listener relies on that to pass the "ip" extra.
 */
package com.hf.a11.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gprinter.tools.R;
import com.hf.a11.model.ATCommand;
import com.hf.a11.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Wi-Fi modules on the phone's network: the handshake goes to the network's broadcast
 * address, and each module that answers "IP,MAC,MODULE-ID" is listed. A tap opens
 * ATCommandActivity for that module.
 */
public class DeviceListActivity extends Activity {
    private static final String TAG = "HF-A11 | DeviceListActivity";
    private static final int MESSAGE_DEVICE_FOUND = 1;
    private static final int MESSAGE_SCAN_FINISHED = 2;
    /**
     * A gap this long with no reply ends the scan: each receive waits at most this long, and its
     * timeout raises the IOException that leaves the loop, so every reply extends the scan.
     */
    private static final int SCAN_TIMEOUT_MS = 2000;

    private ArrayAdapter<String> mAdapter;
    private final List<String> mIps = new ArrayList<String>();

    /**
     * Built while the activity is constructed on the main thread, so the callback runs there even
     * though the messages come from the scan thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DEVICE_FOUND:
                    String[] answer = ((String) msg.obj).split(",");
                    if (answer.length >= 2 && !mIps.contains(answer[0])) {
                        mIps.add(answer[0]);
                        mAdapter.add(answer[0] + "\n" + answer[1]);
                    }
                    break;
                case MESSAGE_SCAN_FINISHED:
                    // Only the empty case is reported, since any device found is already on
                    // screen.
                    if (mIps.isEmpty()) {
                        Utils.toast(DeviceListActivity.this, R.string.device_not_found);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeviceListActivity.this, ATCommandActivity.class);
                intent.putExtra("ip", mIps.get(position));
                startActivity(intent);
            }
        });
        scan();
    }

    private void scan() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // 广播地址 = ip | ~netmask（DhcpInfo 的整数是小端字节序）
        final int broadcast = dhcpInfo == null ? 0 : dhcpInfo.ipAddress | ~dhcpInfo.netmask;
        // Read on the main thread before the worker starts, because the worker can only capture
        // final locals.
        final int port = Utils.getUdpPort(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    byte[] address = { (byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24) };
                    socket = new DatagramSocket();
                    // Broadcast has to be enabled on the socket before a send to the broadcast
                    // address is allowed.
                    socket.setBroadcast(true);
                    socket.setSoTimeout(SCAN_TIMEOUT_MS);
                    byte[] handshake = ATCommand.HANDSHAKE.getBytes();
                    socket.send(new DatagramPacket(handshake, handshake.length, InetAddress.getByAddress(address), port));
                    while (true) {
                        // A fresh 256-byte buffer is used per reply, and a longer datagram is cut
                        // to 256 bytes.
                        byte[] buffer = new byte[256];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        // trim removes surrounding whitespace, such as a line ending, before the
                        // text is split into fields.
                        String answer = new String(packet.getData(), 0, packet.getLength()).trim();
                        mHandler.obtainMessage(MESSAGE_DEVICE_FOUND, answer).sendToTarget();
                    }
                } catch (IOException e) {
                    // Every scan ends here, normally through the receive timeout.
                    Log.d(TAG, "scan ends: " + e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                // Sent after the socket is closed, whether the scan ended by timeout or by another
                // I/O error.
                mHandler.sendEmptyMessage(MESSAGE_SCAN_FINISHED);
            }
        }).start();
    }
}
