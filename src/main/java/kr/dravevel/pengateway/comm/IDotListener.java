/*
 * Callbacks delivering byte payloads that AppCommHandler forwards to the app connection.
 */
package kr.dravevel.pengateway.comm;

public interface IDotListener {
    void onReceiveMessage(byte[] aBytes);
    void onRealtimeReceiveDot(byte[] ubytes);
}
