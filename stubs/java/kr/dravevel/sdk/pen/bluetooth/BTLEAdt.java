package kr.dravevel.sdk.pen.bluetooth;

/**
 * Stand-in for the pen SDK's LE adapter (the maker's SDK is not served): the service UUID versions that
 * an LE connection names. PenDevice makes the connection itself.
 */
public class BTLEAdt {
    public enum UUID_VER {
        VER_2, VER_5
    }
}
