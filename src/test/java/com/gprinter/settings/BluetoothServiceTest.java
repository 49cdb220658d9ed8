/*
 * Runs BluetoothService against Robolectric's Bluetooth shadows and records each message it sends
 * to a main-looper handler as "what:value". A read message shows its text, and every other message
 * shows its arg1. The test connects, feeds input through the socket's shadow, writes and closes.
 * It then checks the whole message order in one comparison.
 */
package com.gprinter.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gprinter.tools.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    @Test
    public void stateReadAndWriteMessagesArriveInOrder() throws Exception {
        final List<String> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only read messages carry bytes in obj, with arg1 as their length; every other
                // message is logged by arg1 alone.
                messages.add(msg.what + ":" + (msg.what == Constants.MESSAGE_READ ? new String((byte[]) msg.obj, 0, msg.arg1) : msg.arg1));
                return true;
            }
        });
        BluetoothService service = BluetoothService.getInstance(RuntimeEnvironment.getApplication(), handler);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        service.connect(device, true);
        // Waits for getState() to reach 3 before touching the socket.
        TestHost.waitUntil(() -> service.getState() == 3);
        // The same device and UUID lead to the socket shadow that feeds the service's input and
        // collects its output.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write("+VER".getBytes());
        feeder.flush();
        // Three messages are expected here: the two state entries and the read of "+VER".
        TestHost.waitUntil(() -> messages.size() == 3);
        service.write("AT\r\n".getBytes());
        TestHost.waitUntil(() -> messages.size() == 4);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] written = new byte[4];
        // The sink holds exactly the 4 written bytes, matching the count in the 12:4 entry.
        assertEquals(4, sink.read(written));
        assertArrayEquals("AT\r\n".getBytes(), written);
        service.close();
        // Lets the main looper deliver the message close() posted before the final comparison.
        TestHost.idle();
        assertEquals("[10:2, 10:3, 11:+VER, 12:4, 10:0]", messages.toString());
    }
}
