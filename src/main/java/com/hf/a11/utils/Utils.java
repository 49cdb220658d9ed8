/*
 * Shared helpers: an IPv4 check, a short toast, the UDP port setting, and the text formats for
 * commands and the log.
 */
package com.hf.a11.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.gprinter.tools.R;

public class Utils {
    /**
     * Kinds of text in ATCommandActivity's log: a command sent, data sent and data received.
     */
    public static final int COMMAND = 0;
    public static final int TTS = 1;
    public static final int RESPONSE_TTS = 2;

    /**
     * A dotted IPv4 address: four numbers from 0 to 255.
     */
    public static boolean isIP(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Wi-Fi module's UDP port, from the "udp_port" setting.
     */
    public static int getUdpPort(Context context) {
        // The setting is stored as a string, and a value that is not a decimal int makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("udp_port", context.getString(R.string.default_udp_port)));
    }

    /**
     * The command ending in exactly one "\r".
     */
    public static String gernerateCMD(String cmd) {
        // Trailing CR and LF are stripped first, so "AT+Q\r\n" and "AT+Q" both give "AT+Q\r".
        return cmd.replaceAll("[\r\n]+$", "") + "\r";
    }

    public static String gernerateEchoText(int type, String text) {
        // Trailing line breaks are removed so that each log entry ends with exactly one "\n".
        text = text.replaceAll("[\r\n]+$", "");
        if (type == COMMAND) {
            return "> " + text + "\n";
        } else if (type == TTS) {
            return "[Send] " + text + "\n";
        } else {
            // Any type other than COMMAND and TTS is shown as received.
            return "[Receive] " + text + "\n";
        }
    }
}
