/*
 * Stand-in for the printer's FSC-BT Bluetooth module (a device), for tests only; it is not compiled
 * into the app. It plays the module over Robolectric's Bluetooth socket: "$OpenFscAtEngine$" opens
 * its AT engine, AT+VER answers the version and model it was made with, AT+KEY answers the current
 * value and AT+KEY=v stores v, and EnterHSM0 / EnterHSM1 switch its speed mode. One reply a write.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothModule implements Closeable {
    private final String mVersion;
    private final String mModel;
    private final Map<String, String> mValues = new ConcurrentHashMap<>();
    private final Thread mThread;
    private volatile boolean mClosed;

    public BluetoothModule(BluetoothSocket socket, String version, String model) {
        mVersion = version;
        mModel = model;
        String[][] values = { { "NAME", "Printer_001" }, { "COD", "240404" }, { "MODE", "1" }, { "CONNMODE", "0" },
                { "HSM", "0" }, { "SECURITY", "0" }, { "PIN", "0000" }, { "SCM", "0" }, { "WECHAT", "0" }, { "SPPMODE", "0" } };
        for (String[] value : values) {
            mValues.put(value[0], value[1]);
        }
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        final OutputStream out = shadowOf(socket).getInputStreamFeeder();
        mThread = new Thread(() -> play(in, out), "bluetooth-module-stand-in");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** A value the module holds, as AT+KEY would answer it. */
    public String get(String key) {
        return mValues.get(key);
    }

    private void play(InputStream in, OutputStream out) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[256];
        try {
            while (!mClosed) {
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                pending.append(new String(buffer, 0, n));
                String reply;
                while ((reply = answer(pending)) != null) {
                    out.write(reply.getBytes());
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    // Takes one whole request off the front of pending and answers it; null while none is whole.
    private String answer(StringBuilder pending) {
        String text = pending.toString();
        for (String plain : new String[] { "$OpenFscAtEngine$", "EnterHSM0", "EnterHSM1" }) {
            if (text.startsWith(plain)) {
                pending.delete(0, plain.length());
                if (plain.startsWith("$")) {
                    return "$OK,Opened$";
                }
                mValues.put("HSM", plain.substring(8));
                return "OK,HSM" + plain.substring(8);
            }
        }
        int end = text.indexOf("\r\n");
        if (end < 0) {
            return null;
        }
        pending.delete(0, end + 2);
        String command = text.substring(0, end);
        System.out.println("bluetooth module <- " + command);
        if (command.equals("AT+VER")) {
            return "\r\n+VER=" + mVersion + "," + mModel + "\r\n";
        } else if (command.startsWith("AT+") && command.contains("=")) {
            mValues.put(command.substring(3, command.indexOf('=')), command.substring(command.indexOf('=') + 1));
            return "\r\nOK\r\n";
        } else if (command.startsWith("AT+") && mValues.containsKey(command.substring(3))) {
            return "\r\n+" + command.substring(3) + "=" + mValues.get(command.substring(3)) + "\r\n";
        }
        return "\r\nERROR\r\n";
    }

    @Override
    public void close() {
        mClosed = true;
    }
}
