package kr.dravevel.sdk.util;

import android.util.Log;

/**
 * Stand-in for the pen SDK's log helper (the maker's SDK is not served): the two calls the gateway makes.
 */
public class NLog {
    private static final String TAG = "PenSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
