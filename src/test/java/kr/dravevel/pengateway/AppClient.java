package kr.dravevel.pengateway;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import kr.dravevel.pengateway.utils.ByteConverter;

/**
 * A client app of the gateway, written from the socket protocol: 0x04 + "key_name" first, then one
 * packet per write (type byte and content); each reply is a 2-byte big-endian length and the payload.
 */
public class AppClient implements AutoCloseable {
    /**
     * Sent before "_" and the app name. The gateway closes the socket on any other key
     * (wrongKeyIsClosed).
     */
    public static final String KEY = "<TEMP_KEY>";

    private final Host host;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public AppClient(Host host, InetAddress address, int port) throws IOException {
        this.host = host;
        socket = new Socket(address, port);
        // Nagle is off so each small packet leaves at once; the gateway takes one packet per
        // write.
        socket.setTcpNoDelay(true);
        // 10 ms so read() can turn the gateway's looper between tries instead of blocking it.
        socket.setSoTimeout(10);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void handshake(String key, String name) throws IOException {
        // For example KEY + "_" + "test.app".
        send(0x04, (key + "_" + name).getBytes());
        // the gateway answers nothing: a moment lets it bind the connection before the first packet
        host.turn(300);
    }

    public void send(int type, byte[] content) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type);
        // Inbound packets carry no length: a packet ends where the write ends, hence one write per
        // packet.
        packet.write(content);
        out.write(packet.toByteArray());
        out.flush();
    }

    public static byte[] mac(String mac) {
        return ByteConverter.convertMacAddressToByteArray(mac);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) all.write(part, 0, part.length);
        return all.toByteArray();
    }

    /** The next reply, turning the gateway's looper while it waits; null once the gateway closed. */
    public byte[] read() throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                int high = in.read();
                // -1 on the first byte means the gateway closed.
                if (high < 0) return null;
                // Big-endian: bytes 0x01, 0x2C give a 300-byte payload.
                int length = (high << 8) | in.readUnsignedByte();
                byte[] payload = new byte[length];
                // The body is waited for, not polled. A timeout here would lose the length already
                // read.
                socket.setSoTimeout(2000);
                in.readFully(payload);
                socket.setSoTimeout(10);
                return payload;
            } catch (SocketTimeoutException e) {
                host.turn(10);
            }
        }
        throw new AssertionError("no reply");
    }

    /** Reads replies until one of that type comes. */
    public byte[] await(int type) throws IOException {
        while (true) {
            byte[] reply = read();
            assertTrue("connection closed before " + type, reply != null);
            // Replies of other types are dropped on the way.
            if ((reply[0] & 0xFF) == type) return reply;
        }
    }

    /** The MAC address at the end of a reply. */
    public static String tailMac(byte[] reply) {
        // Replies that name a pen end with its 6 MAC bytes.
        return ByteConverter.convertMacAddressToString(Arrays.copyOfRange(reply, reply.length - 6, reply.length));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
