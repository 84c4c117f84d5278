/*
 * Callback reporting whether an accepted client socket passed the key check.
 */
package kr.dravevel.pengateway.comm;

import java.net.Socket;

public interface IVerificationListener {
    void onVerified(String aName, Socket aSocket, boolean aAnswer);
}
