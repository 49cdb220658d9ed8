/*
 * Wraps one DatagramSocket for a fixed peer. open() creates the socket, and send() queues each
 * datagram on a single-thread executor, so datagrams leave in call order. receive() blocks on the
 * caller's thread with a timeout. close() queues the socket close behind any pending sends, then
 * shuts the executor down, after which run() drops further sends. open() must succeed before send
 * or receive, since both use mSocket.
 */
package com.hf.a11.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A UDP socket talking to one address and port. Sends and the close go out in order on a worker
 * thread, so that callers on the main thread do no network I/O.
 */
public class UdpUnicast {
    private static final String TAG = "UdpUnicast";
    private final String mIp;
    private final int mPort;
    private DatagramSocket mSocket;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public UdpUnicast(String ip, int port) {
        mIp = ip;
        mPort = port;
    }

    public boolean open() {
        try {
            mSocket = new DatagramSocket();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open: " + e);
            return false;
        }
    }

    // A closed socket sends nothing more.
    private synchronized void run(Runnable task) {
        // execute after shutdown would throw RejectedExecutionException, so the check runs under
        // the same lock that close() holds while shutting down.
        if (!mSender.isShutdown()) {
            mSender.execute(task);
        }
    }

    public void send(final String text) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = text.getBytes();
                    // The peer name is resolved on every send, on the worker thread.
                    mSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(mIp), mPort));
                } catch (IOException e) {
                    Log.e(TAG, "send: " + e);
                }
            }
        });
    }

    /**
     * The next datagram's text, or null when none comes within timeout milliseconds.
     */
    public String receive(int timeout) {
        try {
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // The timeout is set on each call, because callers may pass different waits.
            mSocket.setSoTimeout(timeout);
            mSocket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength());
        } catch (IOException e) {
            // A timeout and any other I/O error both read as no reply.
            return null;
        }
    }

    public synchronized void close() {
        run(new Runnable() {
            @Override
            public void run() {
                mSocket.close();
            }
        });
        mSender.shutdown();
    }
}
