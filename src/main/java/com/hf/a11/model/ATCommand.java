/*
 * Runs the module's command exchanges over one UdpUnicast: request() sends and waits for a reply,
 * and each public operation builds on it and posts its outcome to the listener through the
 * main-looper handler. All operations share the retry budget mTimes. A reply restores it, but only
 * enterCMDMode, exitCMDMode and resetTimes refill it before starting. So once a request exhausts
 * it, send, reload, reset and sendFile get null at once until it is refilled. setListener must be
 * called before any operation, because every result goes through mListener.
 */
package com.hf.a11.model;

import android.os.Handler;
import android.os.Looper;

import com.hf.a11.net.UdpUnicast;
import com.hf.a11.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Wi-Fi module's UDP configuration protocol: the handshake enters command mode, each
 * "AT+...\r" command is answered "+ok...", "+ERR=n". Each operation waits a bounded time for its
 * reply and tries up to TIMES times. Callers run it off the main thread; results reach the
 * listener on the main thread.
 */
public class ATCommand {
    public static final String HANDSHAKE = "HF-A11ASSISTHREAD";
    private static final int TIMES = 3;
    /**
     * Each try waits up to this long, so an unanswered request takes about TIMES times TIMEOUT_MS,
     * 3 seconds.
     */
    private static final int TIMEOUT_MS = 1000;

    private final UdpUnicast mUdpUnicast;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ATCommandListener mListener;
    private int mTimes = TIMES;

    public ATCommand(UdpUnicast udpUnicast) {
        mUdpUnicast = udpUnicast;
    }

    public void setListener(ATCommandListener listener) {
        mListener = listener;
    }

    public void resetTimes() {
        mTimes = TIMES;
    }

    // Tries while tries are left; a reply gives all the tries back.
    private synchronized String request(String command) {
        // synchronized keeps two callers from interleaving their send and receive pairs on the one
        // socket.
        while (mTimes > 0) {
            mUdpUnicast.send(command);
            String reply = mUdpUnicast.receive(TIMEOUT_MS);
            if (reply != null) {
                resetTimes();
                return reply;
            }
            mTimes--;
        }
        return null;
    }

    private static boolean isOk(String reply) {
        return reply != null && reply.startsWith("+ok");
    }

    public void enterCMDMode() {
        resetTimes();
        final boolean result = request(HANDSHAKE) != null;
        if (result) {
            // The handshake reply is acknowledged with "+ok" before the listener hears the result.
            mUdpUnicast.send("+ok");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onEnterCMDMode(result);
            }
        });
    }

    public void exitCMDMode() {
        resetTimes();
        // NETP is read first so the listener receives the setting. AT+Q is sent only when that
        // reply parsed, and result is true only when both steps succeed.
        final NetworkProtocol protocol = NetworkProtocol.parse(request("AT+NETP\r"));
        final boolean result = protocol != null && isOk(request("AT+Q\r"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onExitCMDMode(result, protocol);
            }
        });
    }

    public void send(String command) {
        final String reply = request(command);
        // An unanswered command is never passed to the listener.
        if (reply != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onResponse(reply);
                }
            });
        }
    }

    public void reload() {
        final boolean result = isOk(request("AT+RELD\r"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onReload(result);
            }
        });
    }

    public void reset() {
        final boolean result = isOk(request("AT+Z\r"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onReset(result);
            }
        });
    }

    /**
     * Sends each non-empty line of the file as a command; true when every line was answered +ok.
     */
    public void sendFile(File file) {
        boolean result = true;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and use no request.
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Each line is trimmed and ends in a single "\r", so "AT+Q  " goes out as
                // "AT+Q\r".
                final String reply = request(Utils.gernerateCMD(line.trim()));
                // One failed line keeps the result false, but the remaining lines are still sent;
                // an empty file yields true.
                result &= isOk(reply);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onResponseOfSendFile(reply == null ? "" : reply);
                    }
                });
            }
        } catch (IOException e) {
            // A read failure makes the result false, while lines already sent stay sent.
            result = false;
        }
        // Copied to a final local so the posted Runnable can capture it.
        final boolean sent = result;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSendFile(sent);
            }
        });
    }
}
