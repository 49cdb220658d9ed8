/*
 * Opens one TCP or UDP link to the address in a NetworkProtocol and relays data both ways. The
 * caller sets the listener and protocol, checks init(), then calls open(). open() connects on a
 * new thread, reports onOpen on the main thread and, on success, keeps that thread reading until
 * the link ends. send() writes on the caller's thread through whichever socket is set. close()
 * closes both sockets and clears them, which also ends a blocked read with an IOException.
 */
package com.hf.a11.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The module's transparent transmission: a TCP or UDP link to the address its NetworkProtocol
 * names. What it receives reaches the listener on the main thread.
 */
public class TransparentTransmission {
    private static final String TAG = "TransparentTransmission";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TransparentTransmissionListener mListener;
    private NetworkProtocol mProtocol;
    private Socket mTcpSocket;
    private DatagramSocket mUdpSocket;

    public void setListener(TransparentTransmissionListener listener) {
        mListener = listener;
    }

    public void setProtocol(NetworkProtocol protocol) {
        mProtocol = protocol;
    }

    /**
     * True when the protocol can be opened: TCP or UDP, an ip and a port.
     */
    public boolean init() {
        // Only the fields are checked here: the ip is not validated as an address and nothing is
        // opened.
        return mProtocol != null && ("TCP".equals(mProtocol.getProtocol()) || "UDP".equals(mProtocol.getProtocol()))
                && mProtocol.getIp() != null && !mProtocol.getIp().isEmpty() && mProtocol.getPort() > 0;
    }

    public void open() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                try {
                    if ("TCP".equals(mProtocol.getProtocol())) {
                        Socket socket = new Socket();
                        // A TCP connect that takes longer than 5000 ms fails with an IOException
                        // and reports onOpen(false).
                        socket.connect(new InetSocketAddress(mProtocol.getIp(), mProtocol.getPort()), 5000);
                        mTcpSocket = socket;
                    } else {
                        DatagramSocket socket = new DatagramSocket();
                        // Connecting the UDP socket fixes its peer, so send() can leave out the
                        // address and receive() only accepts datagrams from that peer.
                        socket.connect(new InetSocketAddress(mProtocol.getIp(), mProtocol.getPort()));
                        mUdpSocket = socket;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "open: " + e);
                    result = false;
                }
                final boolean opened = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onOpen(opened);
                    }
                });
                // The receive loop runs on this same thread, so each successful open() leaves one
                // reader thread running.
                if (opened) {
                    // The sockets are passed as they are now, so the loop keeps using them even
                    // after close() clears the fields.
                    receive(mTcpSocket, mUdpSocket);
                }
            }
        }).start();
    }

    private void receive(Socket tcpSocket, DatagramSocket udpSocket) {
        // One 1024-byte buffer is reused. Each read's bytes are copied out before posting, because
        // the next read overwrites the buffer.
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count;
                if (tcpSocket != null) {
                    count = tcpSocket.getInputStream().read(buffer);
                } else {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udpSocket.receive(packet);
                    count = packet.getLength();
                }
                // Only TCP end-of-stream gives -1; a UDP length is never negative, so the UDP loop
                // ends only by an exception such as the one close() causes.
                if (count < 0) {
                    break;
                }
                final byte[] bytes = new byte[count];
                System.arraycopy(buffer, 0, bytes, 0, count);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onReceive(bytes, bytes.length);
                    }
                });
            }
        } catch (IOException e) {
            Log.i(TAG, "closed: " + e);
        }
    }

    public void send(String text) {
        // The text is encoded with the platform default charset.
        byte[] bytes = text.getBytes();
        try {
            if (mTcpSocket != null) {
                OutputStream out = mTcpSocket.getOutputStream();
                out.write(bytes);
                out.flush();
            } else if (mUdpSocket != null) {
                mUdpSocket.send(new DatagramPacket(bytes, bytes.length));
            }
        } catch (IOException e) {
            Log.e(TAG, "send: " + e);
        }
    }

    public void close() {
        try {
            if (mTcpSocket != null) {
                mTcpSocket.close();
            }
            if (mUdpSocket != null) {
                mUdpSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
        // The fields are cleared even if closing threw, so a later send() does nothing.
        mTcpSocket = null;
        mUdpSocket = null;
    }
}
