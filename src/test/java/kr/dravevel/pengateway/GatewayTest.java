/*
 * Base of the gateway's Robolectric tests. Before each test a new Host starts PenGateService, and
 * a local receiver records every broadcast of the listed actions in arrival order; after each test
 * the host stops the service. Subclasses open socket clients with client() and wait on recorded
 * broadcasts with awaitBroadcast.
 */
package kr.dravevel.pengateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.dravevel.pengateway.utils.ServerConstants;

/**
 * Each test runs against a started PenGateService; pens get MAC addresses no other test uses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {
    static final String EXTRA = "kr.dravevel.pengateway.broadcast.extra.";
    /**
     * Static, so every test in the JVM, in any subclass, draws the next number, and no two tests
     * connect the same pen.
     */
    private static final AtomicInteger PENS = new AtomicInteger(0x100);

    protected Host host;
    /** What the service broadcast to the app's screens. */
    protected final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startService() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"connection", "status", "autopower_onoff_result", "password_request",
                "auto_shutdown_time_result", "sensitivity_result", "fw_upgrade", "offline_data", "offline_data_note_list"}) {
            filter.addAction("kr.dravevel.pengateway.broadcast.action." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopService() {
        host.stop();
    }

    /** A pen MAC address of the maker's range that no other test uses. */
    protected static String newPen() {
        int n = PENS.incrementAndGet();
        // The counter is spread over the last three bytes: n = 0x101 gives 10, 01, 01 after the
        // fixed prefix. The fourth byte stays between 0x10 and 0x1F, and addresses repeat only
        // after 2^20 pens.
        return String.format("9C:7B:D2:%02X:%02X:%02X", 0x10 + (n >> 16 & 0x0F), n >> 8 & 0xFF, n & 0xFF);
    }

    protected AppClient client() throws Exception {
        // ServerConstants.PORT is non-zero here because Host's constructor waits for it.
        AppClient client = new AppClient(host, host.service.AG_Handler.getServerSocket().getInetAddress(), ServerConstants.PORT);
        client.handshake(AppClient.KEY, "test.app");
        return client;
    }

    /** Waits for a broadcast of that action (its last word) and status. */
    protected Intent awaitBroadcast(String action, int status) {
        // -1 is the default for a missing extra, so a broadcast with no status never matches a
        // real one.
        return awaitBroadcast(intent -> intent.getAction().endsWith("." + action)
                && intent.getIntExtra(EXTRA + "status", -1) == status);
    }

    protected Intent awaitBroadcast(String action) {
        return awaitBroadcast(intent -> intent.getAction().endsWith("." + action));
    }

    private Intent awaitBroadcast(Predicate<Intent> wanted) {
        // A one-slot array carries the match out of the lambda, which can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        host.await(() -> {
            // The list is never cleared during a test, so a matching broadcast recorded earlier
            // ends the wait at once; host.await fails after 5 seconds.
            found[0] = broadcasts.stream().filter(wanted).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }
}
