package kr.dravevel.sdk.pen.bluetooth.lib;

/**
 * Stand-in for the pen SDK's exception (the maker's SDK is not served): the pen has no such function.
 */
public class ProtocolNotSupportedException extends Exception {
    public ProtocolNotSupportedException(String message) {
        super(message);
    }
}
