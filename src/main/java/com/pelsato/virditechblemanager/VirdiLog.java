/*
 * Logs to Android's log under one fixed tag, prefixing each message with "[obj.java] ", but only
 * while the shared debug flag is on, so nothing is written until setDebugMode(true) is called.
 */
package com.pelsato.virditechblemanager;

import android.util.Log;

public class VirdiLog {
    private static final String TAG = "VirdiLog";

    /**
     * Shared by every caller and false by default, so logging starts off.
     */
    static boolean debug;

    public static void setDebugMode(boolean dm) {
        debug = dm;
    }

    public static void error(String obj, String msg) {
        if (debug) {
            Log.e(TAG, "[" + obj + ".java] " + msg);
        }
    }

    public static void error(String obj, String msg, byte[] buf) {
        if (debug) {
            // The hex dump runs only in debug mode, so a null buf is harmless when logging is off
            // but throws when it is on. Each byte becomes two uppercase hex digits and a space,
            // e.g. {0x0A, -1} gives "0A FF ".
            StringBuilder sb = new StringBuilder(buf.length);
            for (byte b : buf) {
                sb.append(String.format("%02X ", b));
            }
            Log.e(TAG, "[" + obj + ".java] " + msg + " : " + sb.toString());
        }
    }

    public static void debug(String obj, String msg) {
        if (debug) {
            Log.d(TAG, "[" + obj + ".java] " + msg);
        }
    }

    public static void info(String obj, String msg) {
        if (debug) {
            Log.i(TAG, "[" + obj + ".java] " + msg);
        }
    }

    public static void verbose(String obj, String msg) {
        if (debug) {
            Log.v(TAG, "[" + obj + ".java] " + msg);
        }
    }

    public static void warning(String obj, String msg) {
        if (debug) {
            Log.w(TAG, "[" + obj + ".java] " + msg);
        }
    }
}
