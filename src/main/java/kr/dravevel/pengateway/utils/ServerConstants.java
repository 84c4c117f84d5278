package kr.dravevel.pengateway.utils;

import android.content.Context;

/**
 * State of the app socket: the port it listens on (0 until it is bound) and the service's context.
 */
public class ServerConstants {
    /**
     * Host waits until this is non-zero before tests connect.
     */
    public static int PORT = 0;
    public static Context ServiceContext;
}
