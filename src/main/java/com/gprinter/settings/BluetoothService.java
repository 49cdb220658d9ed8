/*
 * Keeps one process-wide RFCOMM link. connect closes any current link; a new thread then opens the
 * socket and, once connected, reads in a loop and posts each chunk. When the loop ends or
 * connecting fails, lost clears the link. Writes are queued on a single worker thread, so they
 * stay in order. State, socket and output stream are guarded by the instance lock, and every
 * message goes to the handler set by the latest getInstance call.
 */
package com.gprinter.settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One Bluetooth SPP link, shared by the screens that talk to the printer's Bluetooth module. It
 * reports to the handler of the latest getInstance caller: MESSAGE_STATE_CHANGE (arg1 the state),
 * MESSAGE_READ (obj the bytes, arg1 their count) and MESSAGE_WRITE, always posted, never inline.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * The standard SPP service UUID, used for both secure and insecure sockets.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static BluetoothService sInstance;
    private Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    // 写操作在工作线程里，不在主线程
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

    /**
     * Each call replaces the handler, so messages go only to the latest caller's handler,
     * including those from a read loop that is already running.
     */
    public static synchronized BluetoothService getInstance(Context context, Handler handler) {
        if (sInstance == null) {
            sInstance = new BluetoothService();
        }
        sInstance.mHandler = handler;
        return sInstance;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        // Only a real change is posted, so calling close on an idle link sends nothing.
        if (mState != state) {
            mState = state;
            mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        // close runs first, which ends the old socket's read loop. That loop's lost call then sees
        // a different mSocket and changes nothing.
        close();
        setState(STATE_CONNECTING);
        // Creating and connecting the socket block, so they run on a new thread, and connect
        // returns at once in the CONNECTING state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    connected(socket);
                } catch (IOException e) {
                    Log.e(TAG, "connect: " + e);
                    closeSocket(socket);
                    // mSocket is still null while connecting
                    lost(null);
                }
            }
        }).start();
    }

    /**
     * Runs on the connect thread and returns only when the link ends.
     */
    private void connected(BluetoothSocket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // The socket and stream are published under the lock before the state is set, so a write
        // that sees CONNECTED also sees the stream.
        synchronized (this) {
            mSocket = socket;
            mOutStream = socket.getOutputStream();
            setState(STATE_CONNECTED);
        }
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                // Each chunk is copied because the next read reuses buffer, possibly before the
                // handler has run.
                byte[] bytes = new byte[count];
                System.arraycopy(buffer, 0, bytes, 0, count);
                mHandler.obtainMessage(Constants.MESSAGE_READ, count, -1, bytes).sendToTarget();
            }
        } catch (IOException e) {
            Log.i(TAG, "read: " + e);
        }
        // Passing this socket means the state is cleared only if no newer connect or close has
        // replaced it.
        lost(socket);
    }

    // Only the current link's end changes the state.
    private synchronized void lost(BluetoothSocket socket) {
        // For example, after close sets mSocket to null, the old read loop's lost(oldSocket) no
        // longer matches. A failed connect calls lost(null) while mSocket is still null, so it
        // does match and resets the state.
        if (mSocket == socket) {
            mSocket = null;
            mOutStream = null;
            setState(STATE_NONE);
        }
    }

    public void write(final byte[] out) {
        final OutputStream stream;
        synchronized (this) {
            // The state is checked and the stream read under the lock, but the write runs outside
            // it on mWriter, so a slow write does not block connect or close. Writes made while
            // not connected are dropped.
            if (mState != STATE_CONNECTED) {
                return;
            }
            stream = mOutStream;
        }
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stream.write(out);
                    // 先报告写入，再 flush，回复的 MESSAGE_READ 才会排在它后面
                    mHandler.obtainMessage(Constants.MESSAGE_WRITE, out.length, -1, out).sendToTarget();
                    stream.flush();
                } catch (IOException e) {
                    // A failed write is only logged; state changes come from the read loop and
                    // from close.
                    Log.e(TAG, "write: " + e);
                }
            }
        });
    }

    public synchronized void close() {
        // The fields are cleared before closing, so the read loop's lost call on this socket finds
        // no match.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOutStream = null;
        closeSocket(socket);
        setState(STATE_NONE);
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
