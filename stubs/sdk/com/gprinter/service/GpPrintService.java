/*
 * Stand-in for the printer maker's SDK (served by no registry): the printer service. It holds one
 * port per printer id, a TCP socket (Ethernet) or an RFCOMM socket (Bluetooth), learns the
 * printer's command set when the port opens and writes the commands it is given to the printer.
 */
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GpPrintService extends Service {
    private static final String TAG = "GpPrintService";
    public static final int MAX_PRINTER_CNT = 21;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final byte[] ESC_STATUS_REQUEST = { 0x10, 0x04, 0x01 };
    private static final byte[] TSC_STATUS_REQUEST = { 0x1b, 0x21, 0x3f };
    private static final int ANSWER_TIMEOUT_MS = 1000;

    private final Port[] mPorts = new Port[MAX_PRINTER_CNT];
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private class Port {
        final ExecutorService io = Executors.newSingleThreadExecutor();
        Closeable socket;
        InputStream in;
        OutputStream out;
        volatile int state;
        volatile int type;
    }

    private final GpService.Stub mBinder = new GpService.Stub() {
        @Override
        public int openPort(final int printerId, final int portType, final String address, final int portNumber) {
            if (printerId < 0 || printerId >= MAX_PRINTER_CNT || mPorts[printerId] != null) {
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
            final Port port = new Port();
            mPorts[printerId] = port;
            setState(printerId, port, STATE_CONNECTING);
            port.io.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (portType == GpCom.PORT_ETHERNET) {
                            Socket socket = new Socket();
                            socket.connect(new InetSocketAddress(address, portNumber), 5000);
                            port.socket = socket;
                            port.in = socket.getInputStream();
                            port.out = socket.getOutputStream();
                        } else {
                            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                                    .createRfcommSocketToServiceRecord(SPP_UUID);
                            port.socket = socket;
                            socket.connect();
                            port.in = socket.getInputStream();
                            port.out = socket.getOutputStream();
                        }
                        if (ask(port, ESC_STATUS_REQUEST)) {
                            port.type = 0;
                        } else if (ask(port, TSC_STATUS_REQUEST)) {
                            port.type = 1;
                        } else {
                            throw new IOException("the printer does not answer");
                        }
                        setState(printerId, port, STATE_CONNECTED);
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "openPort " + printerId + ": " + e);
                        close(printerId, port);
                    }
                }
            });
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(final int printerId) {
            final Port port = port(printerId);
            if (port != null) {
                port.io.execute(new Runnable() {
                    @Override
                    public void run() {
                        close(printerId, port);
                    }
                });
            }
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            Port port = port(printerId);
            return port == null ? STATE_NONE : port.state;
        }

        @Override
        public int getPrinterCommandType(int printerId) {
            Port port = port(printerId);
            return port == null ? 0 : port.type;
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            return send(printerId, b64);
        }

        @Override
        public int sendLabelCommand(int printerId, String b64) {
            return send(printerId, b64);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Port port(int printerId) {
        return printerId >= 0 && printerId < MAX_PRINTER_CNT ? mPorts[printerId] : null;
    }

    private int send(int printerId, String b64) {
        final Port port = port(printerId);
        if (port == null || port.state != STATE_CONNECTED) {
            return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
        }
        final byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        try {
            port.io.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    port.out.write(bytes);
                    port.out.flush();
                    return null;
                }
            }).get(5, TimeUnit.SECONDS);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        } catch (Exception e) {
            Log.e(TAG, "send " + printerId + ": " + e);
            return GpCom.ERROR_CODE.FAILED.ordinal();
        }
    }

    // Sends a status request and waits a bounded time for any answer, which it drains.
    private static boolean ask(Port port, byte[] request) throws IOException {
        port.out.write(request);
        port.out.flush();
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (port.in.available() > 0) {
                port.in.skip(port.in.available());
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private void close(int printerId, Port port) {
        try {
            if (port.socket != null) {
                port.socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close " + printerId + ": " + e);
        }
        setState(printerId, port, STATE_NONE);
    }

    // Each change is broadcast from the main thread so that open screens can refresh.
    private void setState(final int printerId, Port port, final int state) {
        port.state = state;
        if (state == STATE_NONE && mPorts[printerId] == port) {
            mPorts[printerId] = null;
            port.io.shutdown();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GpCom.ACTION_CONNECT_STATUS);
                intent.putExtra(GpCom.EXTRA_PRINTER_ID, printerId);
                intent.putExtra(GpCom.EXTRA_CONNECT_STATUS, state);
                sendBroadcast(intent);
            }
        });
    }
}
