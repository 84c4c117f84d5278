/*
 * Checks each accepted client socket for a known key before the connection is used. put() queues a
 * worker on a single-thread executor, so clients are verified one at a time in arrival order and
 * the accept loop never waits. The worker reads one packet, compares its key part with the two
 * stored keys, and reports the result to the listener, with the client's name on success.
 */
package kr.dravevel.pengateway.comm;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.dravevel.pengateway.utils.PGLog;

public class KeyVerificationHandler {

    private String tempKey = "<TEMP_KEY>";
    private String tempKey2 = "<TEMP_KEY_2>";
    private ExecutorService mVerifyExecutors;
    private IVerificationListener listener;

    public KeyVerificationHandler(IVerificationListener aListener) {
        listener = aListener;
        mVerifyExecutors = Executors.newSingleThreadExecutor();
    }
    public void put(Socket clientSocket) {
        mVerifyExecutors.execute(new VerifyWorker(clientSocket));
    }

    private class VerifyWorker implements Runnable {

        private Socket mSocket;
        private InputStream mInputStream;
        private OutputStream mOutputStream;

        /**
         * If the streams can't be obtained, denial is reported immediately from the calling
         * thread.
         */
        public VerifyWorker(Socket clientSocket) {
            mSocket = clientSocket;
            try {
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
            }
            catch (IOException ioe) {
                Log.e("", "DataStream Instantiation Error: "+ ioe);
                denyVerification(null, mSocket);
            }
        }

        @Override
        public void run() {
            Log.d("", "Verification Process.");

            try {
                mOutputStream.write(new byte[]{});
                byte[] readByte = new byte[128];
                String strName;

                // A 10-second timeout bounds how long a silent client can hold the single verifier
                // thread; the resulting SocketTimeoutException is an IOException and falls through
                // to denial.
                mSocket.setSoTimeout(10000);
                int size = mInputStream.read(readByte);
                Log.d("", "received key and cancel handler task. length: " + size);
                // The timeout is cleared because, once approved, the socket becomes a long-lived
                // connection.
                mSocket.setSoTimeout(0);
                // Packet: 0x04 followed by "<key>_<name>"
                if (size > 0 && readByte[0] == 0x04) {
                    // Key and name are decoded from the bytes after the 0x04 marker with the
                    // platform default charset.
                    String strTotal = (new String(readByte, 1, size-1));
                    // the keys hold '_' themselves: the name follows the last one
                    int nameStart = strTotal.lastIndexOf('_');
                    // With no underscore there is only one token and the client is denied;
                    // otherwise, for example, "ab_cd_tab1" splits into key "ab_cd" and name
                    // "tab1".
                    String[] tokenKey = nameStart < 0 ? new String[]{strTotal}
                            : new String[]{strTotal.substring(0, nameStart), strTotal.substring(nameStart + 1)};
                    if (tokenKey.length > 1 && isKnownKey(tokenKey[0])) {
                        strName = tokenKey[1];
                        Log.d("", "key received and name: " + strName);
                        approveVerification(strName, mSocket);
                        return;
                    }
                    PGLog.e("[KeyVerification Handler] key does not match.");
                }
                else if(size == -1) {
                    PGLog.e("[KeyVerification Handler] failed to get key.");
                    denyVerification(null, mSocket);
                    return;
                }
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }

            // Reached for a wrong key, a wrong first byte or an I/O error such as the timeout;
            // size -1 has already returned after its own denial.
            denyVerification(null, mSocket);
        }
    }

    private boolean isKnownKey(String aKey) {
        // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
        // they first differ.
        byte[] received = aKey.getBytes();
        return MessageDigest.isEqual(received, tempKey.getBytes())
                || MessageDigest.isEqual(received, tempKey2.getBytes());
    }

    private void denyVerification(String aName, Socket aSocket) {
        // AppCommHandler, the listener here, closes denied sockets.
        listener.onVerified(aName, aSocket, false);
    }

    private void approveVerification(String aName, Socket aSocket) {
        listener.onVerified(aName, aSocket, true);
    }
}
