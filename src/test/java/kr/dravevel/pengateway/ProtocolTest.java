/*
 * Drives the gateway's app socket the way a client app does: each test opens a client, sends
 * packets of a type byte and content, and waits for replies by their first byte. await skips
 * replies of other types, so a chain of awaits checks only that each reply comes after the
 * previous one, not that nothing comes between. Most replies end with the pen's six MAC bytes,
 * read with tailMac, and text takes what lies between the type byte and those bytes.
 */
package kr.dravevel.pengateway;

import static kr.dravevel.pengateway.AppClient.concat;
import static kr.dravevel.pengateway.AppClient.mac;
import static kr.dravevel.pengateway.AppClient.tailMac;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import kr.dravevel.pengateway.UI.MainActivity;
import kr.dravevel.pengateway.utils.ServerConstants;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;
import kr.dravevel.sdk.pen.bluetooth.PenDevice;

/**
 * Client apps on the app socket: each command and its replies, with a client written from the protocol.
 */
public class ProtocolTest extends GatewayTest {

    /**
     * Only the low 8 bits of each value are kept, so b(0xFF) gives the byte -1.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static String text(byte[] reply) {
        // Skips the type byte at 0 and the six MAC bytes at the end: an 11-byte reply gives 11 - 7
        // = 4 characters, such as "1.10".
        return new String(reply, 1, reply.length - 7);
    }

    private String connect(AppClient app) throws Exception {
        String pen = newPen();
        // The content is the bytes 0 and 1 followed by the pen's MAC; the helper returns once a
        // reply 23 names that pen.
        app.send(24, concat(b(0, 1), mac(pen)));
        assertEquals(pen, tailMac(app.await(23)));
        return pen;
    }

    @Test
    public void serviceRunsInForegroundAndAnswersThePortRequest() {
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // Tapping the foreground notification must open MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        host.app.sendBroadcast(new Intent("pengateway.broadcast.action.SERVER_PORT"));
        // Lets the main looper deliver the broadcast and the service's answer before the sent
        // broadcasts are read.
        host.turn(10);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent answer = sent.stream().filter(i -> "sdk.broadcast.action.SERVER_PORT".equals(i.getAction())).findFirst().get();
        assertEquals(ServerConstants.PORT, answer.getIntExtra("SERVER_PORT", 0));
    }

    @Test
    public void wrongKeyIsClosed() throws Exception {
        try (AppClient app = new AppClient(host, host.service.AG_Handler.getServerSocket().getInetAddress(), ServerConstants.PORT)) {
            // No handshake comes first, and the key does not match; the gateway closes the socket,
            // which read reports as null.
            app.send(0x04, "wrong_key.app".getBytes());
            assertNull(app.read());
        }
    }

    @Test
    public void sppConnectReportsTryConnectedAuthorizedThenVersionAndStatus() throws Exception {
        try (AppClient app = client()) {
            String pen = newPen();
            app.send(24, concat(b(0, 1), mac(pen)));
            assertEquals(pen, tailMac(app.await(30)));
            app.await(20);
            app.await(23);
            // Reply 96 carries the text "1.10", and status reply 36 carries a JSON object with
            // battery 90.
            assertEquals("1.10", text(app.await(96)));
            assertEquals(90, new JSONObject(text(app.await(36))).getInt("battery"));

            // A MAC outside the range newPen produces draws reply 21 naming that address.
            app.send(24, concat(b(0, 1), mac("00:11:22:33:44:55")));
            assertEquals("00:11:22:33:44:55", tailMac(app.await(21)));
        }
    }

    @Test
    public void leConnectUsesTheUuidVersionGiven() throws Exception {
        try (AppClient app = client()) {
            String pen = newPen();
            PenDevice.get(pen).uuidVersion = BTLEAdt.UUID_VER.VER_5;
            // This form gives an LE address, the pen's address and a version byte; the reply names
            // the pen, not the LE address, as the handler keys the connection by the SPP address.
            app.send(24, concat(b(0, 0), mac("C0:00:00:00:00:01"), mac(pen), b(1)));
            assertEquals(pen, tailMac(app.await(23)));

            String pen2 = newPen();
            // The same packet without the version byte still connects.
            app.send(24, concat(b(0, 0), mac("C0:00:00:00:00:02"), mac(pen2)));
            assertEquals(pen2, tailMac(app.await(23)));
        }
    }

    @Test
    public void penListAndDisconnect() throws Exception {
        try (AppClient app = client()) {
            String pen = connect(app);
            app.send(26, new byte[0]);
            byte[] list = app.await(26);
            // The list reply has no trailing MAC, so the JSON runs from byte 1 to the end.
            assertEquals(pen, new JSONArray(new String(list, 1, list.length - 1)).getString(0));
            app.send(25, mac(pen));
            assertEquals(pen, tailMac(app.await(22)));
        }
    }

    @Test
    public void settingsReachThePenAndStatusComesBack() throws Exception {
        try (AppClient app = client()) {
            String pen = connect(app);
            PenDevice device = PenDevice.get(pen);
            // Takes the status reply sent on connect, so each later await(36) reads the answer to
            // the command just sent.
            app.await(36);
            app.send(36, mac(pen));
            app.await(36);
            app.send(33, concat(mac(pen), b(0)));
            assertTrue(!new JSONObject(text(app.await(36))).getBoolean("auto_power_onoff"));
            app.send(34, concat(mac(pen), b(0)));
            assertTrue(!new JSONObject(text(app.await(36))).getBoolean("beep"));
            // The value goes as one byte, 60 here, and comes back as auto_power_off_time 60.
            app.send(35, concat(mac(pen), b(60)));
            assertEquals(60, new JSONObject(text(app.await(36))).getInt("auto_power_off_time"));
            app.send(38, concat(mac(pen), b(0)));
            app.await(36);
            assertTrue(!device.sameDotSkip);
            app.send(85, concat(mac(pen), b(1)));
            byte[] hover = app.await(86);
            // Byte 7 follows the type byte and six more bytes, and holds the 1 that was sent.
            assertEquals(1, hover[7]);
        }
    }

    @Test
    public void capOnOffOnlyWherethePenHasACap() throws Exception {
        try (AppClient app = client()) {
            String pen = connect(app);
            app.send(37, concat(mac(pen), b(1)));
            // A pen without a cap answers command 37 with reply 47 naming it.
            assertEquals(pen, tailMac(app.await(47)));

            String capped = newPen();
            // hasCap is set before the connect; the test then polls capOn until the request
            // reaches the pen.
            PenDevice.get(capped).hasCap = true;
            app.send(24, concat(b(0, 1), mac(capped)));
            app.await(23);
            app.send(37, concat(mac(capped), b(1)));
            host.await(() -> PenDevice.get(capped).capOn);
        }
    }

    private static byte[] upgrade(String path, String version, String pen) {
        // The layout is two big-endian int lengths, the path bytes, the version bytes and six MAC
        // bytes: "" and "1.20" take 4 + 0 + 4 + 4 + 6 = 18 bytes. path.length() counts chars, so
        // the size fits only ASCII paths.
        ByteBuffer bb = ByteBuffer.allocate(8 + path.length() + version.length() + 6);
        bb.putInt(path.length()).put(path.getBytes()).putInt(version.length()).put(version.getBytes()).put(mac(pen));
        return bb.array();
    }

    @Test
    public void firmwareUpgradeAndSuspend() throws Exception {
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), new byte[500]);
        try (AppClient app = client()) {
            String pen = connect(app);
            // no file named: the pen is asked with none, and says it failed
            app.send(112, upgrade("", "1.20", pen));
            assertEquals(pen, tailMac(app.await(115)));
            app.send(112, upgrade(firmware.getPath(), "1.30", pen));
            // The upgrade to 1.30 is suspended with 113, which draws 116, and the pen's firmware
            // stays "1.10".
            app.await(117);
            app.send(113, mac(pen));
            assertEquals(pen, tailMac(app.await(116)));
            assertEquals("1.10", PenDevice.get(pen).firmwareVersion);

            app.send(112, upgrade(firmware.getPath(), "1.20", pen));
            // The 500 bytes written above come back as total_size, followed by replies 114 and 22
            // naming the pen.
            assertEquals(500, new JSONObject(text(app.await(117))).getInt("total_size"));
            assertEquals(pen, tailMac(app.await(114)));
            assertEquals(pen, tailMac(app.await(22)));
        }
    }

    @Test
    public void offlineDataRequestReachesThePen() throws Exception {
        String pen = newPen();
        PenDevice.writeDot(pen, 3, 27, 604, 1, 5f, 6f, 80);
        try (AppClient app = client()) {
            app.send(24, concat(b(0, 1), mac(pen)));
            app.await(23);
            ByteBuffer bb = ByteBuffer.allocate(28);
            // 28 bytes in all: the three shorts repeat the first three values given to writeDot,
            // then the longs 0 and Long.MAX_VALUE and the MAC, 2 + 2 + 2 + 8 + 8 + 6.
            bb.putShort((short) 3).putShort((short) 27).putShort((short) 604).putLong(0).putLong(Long.MAX_VALUE).put(mac(pen));
            app.send(64, bb.array());
            // The result arrives as local broadcast offline_data with status 51, one of the
            // statuses on which Setting3OfflineDataReadFragment hides its progress and asks for
            // the list again.
            awaitBroadcast("offline_data", 51);
            assertTrue(PenDevice.get(pen).offlineNotes.isEmpty());
        }
    }

    @Test
    public void dotReachesTheAppWithMacAndTimestamp() throws Exception {
        try (AppClient app = client()) {
            String pen = connect(app);
            PenDevice.writeDot(pen, 3, 27, 605, 2, 12.5f, 40f, 90);
            byte[] dot = app.await(48);
            // Reply 48 is 61 bytes long: the test reads an int at 9, a float at 17, the MAC at 47
            // to 52 and a long at 53, and checks that long against the long at 37.
            assertEquals(61, dot.length);
            ByteBuffer bb = ByteBuffer.wrap(dot);
            assertEquals(605, bb.getInt(9));
            assertEquals(12.5f, bb.getFloat(17), 0);
            byte[] mac = new byte[6];
            bb.position(47);
            bb.get(mac);
            assertEquals(pen, tailMac(mac));
            // Wrapping with offset 37 puts the position there, while bb's position is at 53 after
            // the MAC was read.
            assertEquals(ByteBuffer.wrap(dot, 37, 8).getLong(), bb.getLong());
        }
    }

    @Test
    public void duplicateConnectionBroadcastsBetweenSdkApps() throws Exception {
        try (AppClient app = client()) {
            connect(app);
            // A request naming other.app must draw a "connected" broadcast addressed to that
            // package and carrying this app's package name.
            host.app.sendBroadcast(new Intent("kr.dravevel.sdk.connection.reqconnect").putExtra("connect_packagename", "other.app"));
            host.turn(10);
            Intent answer = shadowOf(host.app).getBroadcastIntents().stream()
                    .filter(i -> "kr.dravevel.sdk.connection.connected".equals(i.getAction())).findFirst().get();
            assertEquals("other.app", answer.getPackage());
            assertEquals(host.app.getPackageName(), answer.getStringExtra("connect_packagename"));

            host.app.sendBroadcast(new Intent("kr.dravevel.sdk.connection.connected").putExtra("connect_packagename", "other.app"));
            // A "connected" broadcast from another app reaches the client as reply 97, with JSON
            // from byte 1 naming that package.
            byte[] reply = app.await(97);
            assertEquals("other.app", new JSONObject(new String(reply, 1, reply.length - 1)).getString("packageName"));
            // an app that leaves out its name is another app all the same
            host.app.sendBroadcast(new Intent("kr.dravevel.sdk.connection.connected"));
            app.await(97);
        }
    }
}
