/*
 * Runs the app inside Robolectric for a span of wall-clock time. The stub servers start first,
 * then the Host, a receiver that prints the gateway's port, the bonded and registered pens, and
 * MainActivity. The loop then turns the host and delivers downloads on every tick, and each pen
 * writes a dot every fortieth tick. Teardown stops the activity, the host and the servers in that
 * order.
 */
package kr.dravevel.pengateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import kr.dravevel.pengateway.UI.MainActivity;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.sdk.pen.bluetooth.PenDevice;

/**
 * The start: runs the app as Android would for -Dseconds (default 60). Pens given in -Dpens (MAC
 * addresses, comma separated) are paired with the phone and already registered; each writes a dot every
 * two seconds. Serves stubs/server as the app and firmware servers on 127.0.0.1 and plays the
 * DownloadManager's part. Prints the gateway's port and saves target/screens/main.png.
 * Run: mvn test -Dtest=Start -Dseconds=60 -Dpens=9C:7B:D2:00:00:01
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("seconds", 60);
        // An unset or empty property gives no pens, so nothing is bonded and no dot is written.
        // The split does not trim, so the addresses must be given without spaces.
        String[] pens = System.getProperty("pens", "").isEmpty() ? new String[0] : System.getProperty("pens").split(",");
        // The constructor sets the server properties, so they already hold when the next line
        // prints them and when the Host is built.
        StubServer servers = new StubServer();
        System.out.println("App and firmware server: " + System.getProperty("pengateway.app_server"));
        Host host = new Host();

        // This receiver is registered before the broadcast below is sent, so the answer on the sdk
        // action is caught. An answer without SERVER_PORT prints 0.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("PenGateway port: " + intent.getIntExtra("SERVER_PORT", 0) + " on "
                        + host.service.AG_Handler.getServerSocket().getInetAddress().getHostAddress());
            }
        }, new IntentFilter("sdk.broadcast.action.SERVER_PORT"));
        host.app.sendBroadcast(new Intent("pengateway.broadcast.action.SERVER_PORT"));

        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String pen : pens) {
            bonded.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pen));
            PenProvider.addRegisteredPen(pen);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.turn(100);
        System.out.println("Main screen: " + Host.screenshot(main.get().getWindow().getDecorView(), "main").getAbsolutePath());

        long end = System.currentTimeMillis() + seconds * 1000;
        // The loop ends on wall-clock time, so the number of ticks, and so of dots, depends on how
        // long each turn takes.
        for (int tick = 1; System.currentTimeMillis() < end; tick++) {
            host.turn(50);
            StubServer.deliverDownloads((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
            // Page, x and y come from tick. At tick 80 each pen writes page 2 at x 80, y 10 with
            // force 120, so every dot lands on a new page.
            if (tick % 40 == 0) {
                for (String pen : pens) {
                    PenDevice.writeDot(pen, 3, 27, 603, tick / 40, tick % 100, tick % 70, 120);
                }
            }
        }
        Host.screenshot(main.get().getWindow().getDecorView(), "main");
        main.pause().stop().destroy();
        host.stop();
        servers.stop();
    }
}
