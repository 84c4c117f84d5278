/*
 * Runs a local TCP server that accepts app clients, passes each socket to a key check, and keeps
 * the verified connection that the gateway talks to. The singleton's constructor starts a
 * listening thread. That thread binds a free port on the local host, publishes it through
 * ServerConstants.PORT and a broadcast, then hands every accepted socket to
 * KeyVerificationHandler. The onVerified callback binds an approved socket as the primary
 * AppConnectedThread, which reads incoming bytes into an AppCommProcessor and posts parsed AppMsg
 * objects to the supplied Handler. Outgoing bytes from sendMessageToApp and the dot listener
 * callbacks go to the primary connection as length-prefixed frames.
 */
package kr.dravevel.pengateway.comm;

import android.content.Intent;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import kr.dravevel.pengateway.utils.ByteConverter;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServerConstants;
import kr.dravevel.sdk.util.NLog;

public class AppCommHandler implements IVerificationListener, IDotListener {

    /**
     * Receives every parsed AppMsg, with the request code as the message's what.
     */
    private Handler mMessageHandler;
    private Thread mListeningThread;
    /**
     * Primary connection that all outgoing writes use; replaced whenever a new client is verified.
     */
    private AppConnectedThread mConnectedThread;
    /**
     * Former primary kept running because it was in status 2 when a new client bound; only one is
     * held, and an older one is unbound first.
     */
    private AppConnectedThread mConnectedOfflineThread;

    private KeyVerificationHandler mKeyHandler;
    private ServerSocket mServerSocket;

    /**
     * While this exists, the Handler given to later getInstance calls is ignored; stop() clears it
     * so the next call builds a fresh server.
     */
    private static AppCommHandler instance;

    public static AppCommHandler getInstance(Handler handler)
    {
        if(instance == null) {
            instance = new AppCommHandler(handler);
        }
        return instance;
    }
    @Override
    public void onReceiveMessage(byte[] aBytes) {
        // Reads the field once so the null check and the write use the same thread object even if
        // another thread replaces or clears the field in between.
        AppConnectedThread thread = mConnectedThread;
        if(thread != null) {
            thread.write(aBytes);
        }
    }

    @Override
    public void onRealtimeReceiveDot(byte[] ubytes) {
        // Same single read of the field as in onReceiveMessage.
        AppConnectedThread thread = mConnectedThread;
        if(thread != null) {
            thread.write(ubytes);
        }
    }

    /**
     * mServerSocket stays null until the listening worker has bound it, so getServerSocket() can
     * return null right after construction.
     */
    private AppCommHandler(Handler mMessageHandler) {
        this.mMessageHandler = mMessageHandler;
        mConnectedThread = null;
        // The verifier calls onVerified back from its own executor thread, not from the listening
        // thread.
        mKeyHandler = new KeyVerificationHandler(this);
        mListeningThread = new Thread(new AppListeningWorker());
        mListeningThread.start();
    }

    /**
     * Closing the server socket makes the blocking accept() throw; accept() keeps throwing on the
     * closed socket until the interrupt flag ends the loop. Both connection threads are unbound
     * and the singleton cleared, so getInstance creates a new server.
     */
    public void stop() {
        try {
            PGLog.d("[AppCommHandler] client is trying to connect.");
            mServerSocket.close();
            mListeningThread.interrupt();
            if(mConnectedThread != null)
                mConnectedThread.unbind();
            if(mConnectedOfflineThread != null)
                mConnectedOfflineThread.unbind();
            instance = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void sendMessageToApp(byte[] msg) {
        // Reads the field once, as in onReceiveMessage, so a concurrent replacement cannot slip
        // between check and write.
        AppConnectedThread thread = mConnectedThread;
        if(thread != null) {
            thread.write(msg);
        }
    }


    public ServerSocket getServerSocket() { return mServerSocket; }

    /**
     * Makes the verified socket the new primary connection. An existing primary in status 2
     * (offline waiting) is moved to the offline slot so it keeps running, unbinding whatever was
     * there before. Any other existing primary is unbound. The new thread is only started when
     * bind() obtained both streams.
     */
    private void bindConnection(String aName, Socket aSocket) {
        PGLog.d("bindConnection()");

        if(mConnectedThread != null) {
            if(mConnectedThread.getStatus() == 2) {
                PGLog.d("Offline waiting thread.");
                if(mConnectedOfflineThread != null)
                    mConnectedOfflineThread.unbind();
                mConnectedOfflineThread = mConnectedThread;
                mConnectedThread = null;
            }
            else {
                PGLog.d("kill previous one.");
                mConnectedThread.unbind();
                mConnectedThread = null;
            }
        }

        mConnectedThread = new AppConnectedThread();
        if(mConnectedThread.bind(aSocket)) {
            // Marked primary (status 1) before the reader thread starts, so checkPrimary and
            // bindConnection see the right state.
            mConnectedThread.setStatus(1);
            mConnectedThread.start();
            mConnectedThread.setName(aName);
        }
    }

    /**
     * Runs on mListeningThread: binds the server, announces its port, then accepts clients until
     * interrupted.
     */
    private class AppListeningWorker implements Runnable {

        @Override
        public void run() {
            try {
                InetAddress localhost = InetAddress.getLocalHost();

                // Closes a previous server socket, if any, before binding a new one.
                if(mServerSocket != null && !mServerSocket.isClosed()) {
                    mServerSocket.close();
                }

                // Bind to any free port on the local host and publish it
                mServerSocket = new ServerSocket(0, 0 , localhost);
                // Port 0 lets the system choose a free port, and a backlog of 0 makes ServerSocket
                // use its default queue length. The chosen port is stored in ServerConstants.PORT
                // before the broadcast, so broadcast receivers find it set.
                ServerConstants.PORT = mServerSocket.getLocalPort();
                PGLog.i("[AppListeningWorker] connection port : " + ServerConstants.PORT + "mServerSocket.getLocalSocketAddress()=" +mServerSocket.getLocalSocketAddress());

                // The broadcast carries no extras; it only signals that the port is ready.
                Intent intent = new Intent("pengateway.broadcast.action.SERVER_PORT");
                ServerConstants.ServiceContext.sendBroadcast(intent);

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    PGLog.d("[AppCommHandler] client is trying to connect.");
                    // Blocks until a client connects; when it throws, the error is logged and the
                    // loop rechecks the interrupt flag.
                    Socket clientSocket = mServerSocket.accept();
                    // Disables Nagle's algorithm so small frames go out without delay.
                    clientSocket.setTcpNoDelay(true);
                    // Verification runs on the verifier's executor, so this loop returns to
                    // accept() immediately.
                    mKeyHandler.put(clientSocket);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onVerified(String aName, Socket aSocket, boolean aAnswer) {

        if(aAnswer == true) {
            PGLog.d("Key Verification Success.");
            try {
                aSocket.getOutputStream().write(new byte[]{});
            }catch(IOException ioe) { ioe.printStackTrace();}
            bindConnection(aName, aSocket);
        }
        else {
            PGLog.d("Key Failure.");
            try {
                aSocket.getOutputStream().write(new byte[]{});
                aSocket.close();
            }
            catch(IOException ioe) { ioe.printStackTrace(); }
        }
    }

    /**
     * One thread per client socket. bind() takes the streams and creates its AppCommProcessor,
     * start() runs the read loop, and unbind() closes everything and stops the loop. write() is
     * called from other threads while run() reads.
     */
    public class AppConnectedThread extends Thread {

        private Socket mSocket = null;
        private InputStream mInputStream = null;
        private OutputStream mOutputStream = null;
        // 1: primary connection
        // 2: offline waiting connection
        // 3: unknown
        private AppCommProcessor processor;
        private int status = 3;
        public boolean isConnected(){ return mSocket.isConnected();}
        public int getStatus() { return status; }
        public void setStatus(int aStatus) { status = aStatus; }
        /**
         * Set by bind(), cleared by unbind() or by the end of a read or a read error; the read
         * loop checks it each time a read returns.
         */
        private boolean isRunning = false;

        public AppConnectedThread() {

        }

        /**
         * Returns false when either stream can't be obtained, leaving isRunning false and no
         * processor; bindConnection then does not start the thread.
         */
        public boolean bind(Socket aSocket) {
            mSocket = aSocket;

            try {
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                isRunning = true;
                processor = new AppCommProcessor(this);
                return true;
            }
            catch(IOException e) {
                PGLog.e("it failed to bind. "+e);
                return false;
            }
        }

        /**
         * Closing the socket makes a blocking read in run() fail, which ends the loop; run() then
         * calls unbind() again, and closing an already closed socket has no effect.
         */
        public void unbind() {
            PGLog.d("Thread " + getName() + " is unbound.");
            try {
                if(mSocket != null) {
                    mInputStream.close();
                    mOutputStream.close();
                    mSocket.close();
                    processor = null;
                }
            }
            catch(IOException e) {
                PGLog.e("Thread " + getName() + " failed to unbind(Socket close). " + e);
            }

            isRunning = false;
        }

        /**
         * If this thread is no longer the primary, it unbinds itself and clears the offline slot;
         * otherwise it marks itself primary again with status 1.
         */
        public void checkPrimary() {
            if(AppCommHandler.this.mConnectedThread != this) {
                PGLog.i("AppConnectedThread - it is not primary.");
                unbind();
                mConnectedOfflineThread = null;
            }
            else {
                PGLog.i("AppConnectedThread - it is primary.");
                setStatus(1);
            }
        }

        public void onCreateMsg(AppMsg aMsg) {
            // Posts the parsed message with the request code as what and the AppMsg as obj.
            mMessageHandler.obtainMessage(aMsg.appRequest, aMsg).sendToTarget();
        }

        public void onCreateMsg(AppMsg aMsg, boolean aStatus) {
            // Same, but arg1 is 1 when aStatus is true and 0 otherwise; the connect request (code
            // 24) uses this to pass the SPP flag.
            mMessageHandler.obtainMessage(aMsg.appRequest, aStatus ? 1 : 0, 0, aMsg).sendToTarget();
        }

        @Override
        public void run() {
            PGLog.d("AppConnectedThread Start.");
            int size;
            byte[] buf = new byte[128];

            while(isRunning) {
                try {
                    size = mInputStream.read(buf);
                    if(size > 0) {
                        processor.fill(buf, size);
                    }
                    else if(size == -1){
                        // End of stream means the app closed its side; the loop ends and unbind()
                        // releases the socket.
                        PGLog.e("[AppCommHandler] Socket connection on App side is lost.");
                        isRunning = false;
                    }
                }
                catch (IOException e) {
                    PGLog.e("[AppCommHandler] Thread " + getName() + " failed reading. " + e);
                    isRunning = false;
                }
            }
            // Reached on end of stream, on a read error, or after an external unbind().
            unbind();
        }

        public void write( byte[] msg ) {

            try {
                // Prefix the payload with its length
                short tLength = (short) msg.length;

                PGLog.d("AppConnectedThread write. size=" + tLength);
                byte[] tSize = ByteConverter.shortTobyte(tLength);

                byte[] tData = new byte[msg.length+2];
                tData[0] = tSize[0];
                tData[1] = tSize[1];
                System.arraycopy(msg, 0, tData, 2, msg.length);
                mOutputStream.write(tData);
                mOutputStream.flush();

                NLog.d("AppConnectedThread write size=" + tLength);
            } catch (IOException e) {
                PGLog.e("Thread " + getName() + "Write failed; Socket connection is lost.");
                // A failed write closes this connection's socket and streams, which also ends its
                // read loop.
                unbind();
                // A newer client bound meanwhile stays primary.
                if (mConnectedThread == this)
                    mConnectedThread = null;
            }
        }
    }


    /**
     * Logs each byte as a signed decimal number followed by a space; for example, bytes 0x0A and
     * 0xFF give "10 -1 ".
     */
    public static void PrintHex( byte[] msg )
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < msg.length; i++) {
            sb.append(msg[i]);
            sb.append(" ");
        }
        NLog.d("GET DATA", sb.toString());
    }



}
