package kr.dravevel.pengateway.utils;

import android.util.Log;

/**
 * Log helper of the gateway: every message goes out under one tag.
 */
public class PGLog {
    /**
     * The tag is shared, so callers put their own "[Name]" prefix in the message.
     */
    private static final String TAG = "PenGateway";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
