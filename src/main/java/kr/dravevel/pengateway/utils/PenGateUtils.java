package kr.dravevel.pengateway.utils;

/**
 * App-wide switches.
 */
public class PenGateUtils {
    /** Turned on by touching the model name on the pen info screen more than ten times. */
    public static boolean DEVELOPER_MODE = false;
}
