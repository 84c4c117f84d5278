/*
 * Runs MainActivity against a StubServer that serves the app list and the firmware. Before each
 * test startServers starts the server, calls setFWCheckTime(0) and opens the main screen;
 * stopServers tears both down. The app info test reads the served apps and starts each one. The
 * firmware tests register and connect a pen, open its info page and then the firmware screen, and
 * follow the file through the DownloadManager shadow and the pen's fw_upgrade broadcasts. Tests
 * that stop the server part way create a new one when they need it again.
 */
package kr.dravevel.pengateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.dravevel.pengateway.UI.MainActivity;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.sdk.pen.bluetooth.PenDevice;

/**
 * The app info and firmware screens against the stub app and firmware servers on 127.0.0.1.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServersTest extends GatewayTest {
    /**
     * Replaced within a test, so stopServers stops the newest server.
     */
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startServers() throws Exception {
        server = new StubServer();
        // Called with 0 before the main screen opens; the last test calls it again with its new
        // server before checking a second time.
        PenProvider.setFWCheckTime(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.turn(50);
    }

    @After
    public void stopServers() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Opens the app info page from main and returns its grid.
     */
    private GridView openApps() {
        main.findViewById(R.id.setting_app).performClick();
        host.turn(50);
        return main.findViewById(R.id.gridView_app);
    }

    @Test
    public void appInfoShowsTheServedAppsAndStartsThem() throws Exception {
        GridView grid = openApps();
        host.await(() -> grid.getChildCount() == 2);
        // the folder lists the files in no set order
        int memoAt = ((TextView) grid.getChildAt(0).findViewById(R.id.textView_appname)).getText().toString().equals("Memo") ? 0 : 1;
        int sketchAt = 1 - memoAt;
        assertEquals("Sketch", ((TextView) grid.getChildAt(sketchAt).findViewById(R.id.textView_appname)).getText().toString());
        // The served icon has been loaded into the cell as a bitmap.
        assertTrue(((ImageView) grid.getChildAt(sketchAt).findViewById(R.id.imageView_appluncher)).getDrawable() instanceof BitmapDrawable);
        Host.screenshot(main.getWindow().getDecorView(), "app_info");

        // not installed: its store page
        grid.performItemClick(grid.getChildAt(sketchAt), sketchAt, sketchAt);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the package id "com.example.sketch_pad", not with the shown
        // name.
        assertTrue(store.getData().toString().endsWith("id=com.example.sketch_pad"));

        // installed: the app itself
        ComponentName memo = new ComponentName("com.example.memo", "com.example.memo.Main");
        // Adding the activity with a MAIN/LAUNCHER filter makes the memo package launchable, so
        // the tap starts that component directly.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(memo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(memo, launcher);
        grid.performItemClick(grid.getChildAt(memoAt), memoAt, memoAt);
        assertEquals(memo, shadowOf(main).getNextStartedActivity().getComponent());

        // server down: the list shown stays
        main.onBackPressed();
        host.turn(50);
        // The server stops only after going back, so the reopened page must keep both apps even
        // after a long turn.
        server.stop();
        GridView again = openApps();
        host.turn(500);
        assertEquals(2, again.getCount());
    }

    /** Registers and connects the pen from the main screen, then opens its info and firmware screens. */
    private Button openFirmware(String pen) {
        ListView pens = main.findViewById(R.id.listView_pen);
        PenProvider.addRegisteredPen(pen);
        // Pausing and resuming makes main reload its pen list so the newly registered pen gets a
        // row.
        controller.pause().resume();
        host.await(() -> pens.getChildCount() == 1);
        pens.getChildAt(0).findViewById(R.id.btn_pen_status).performClick();
        awaitBroadcast("connection", 5);
        return openFirmware();
    }

    /**
     * Expects the pen's row to be the list's first child and the pen to be connected already.
     */
    private Button openFirmware() {
        ListView pens = main.findViewById(R.id.listView_pen);
        pens.getChildAt(0).findViewById(R.id.btn_pen_info).performClick();
        host.turn(50);
        // Captured so the wait below skips any dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.setting_FWUpdate).performClick();
        // the server's version is read in the background under a progress dialog, then shown
        host.await(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        return main.findViewById(R.id.btn_firm);
    }

    @Test
    public void firmwareIsDownloadedAndSentToThePen() throws Exception {
        String pen = newPen();
        Button button = openFirmware(pen);
        assertEquals(main.getString(R.string.fu_update_now), button.getText().toString());
        assertEquals(main.getString(R.string.fu_new_ver) + "1.20", ((TextView) main.findViewById(R.id.firm_ver_new)).getText().toString());
        Host.screenshot(main.getWindow().getDecorView(), "firmware");

        // The tap queues one download whose address ends with "/resource/fw/f1xx_1.20.bin";
        // deliverDownloads completes it, and the transfer to the pen follows through fw_upgrade
        // broadcasts.
        button.performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(PenProvider.getDownloadID_FW())).getUri().toString()
                .endsWith("/resource/fw/f1xx_1.20.bin"));
        StubServer.deliverDownloads(downloads);
        assertEquals(4096, awaitBroadcast("fw_upgrade", 34).getIntExtra(EXTRA + "arg1", 0));
        awaitBroadcast("fw_upgrade", 35);
        // Once the transfer is done the pen reports the new version.
        assertEquals("1.20", PenDevice.get(pen).firmwareVersion);
        // the pen restarts: the screen says so and closes
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.fu_finish_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void stopSuspendsTheTransfer() throws Exception {
        String pen = newPen();
        Button button = openFirmware(pen);
        button.performClick();
        // a second tap while the file downloads offers to stop, and fetches nothing more
        button.performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StubServer.deliverDownloads(downloads);
        awaitBroadcast("fw_upgrade", 34);
        host.await(() -> button.getText().toString().equals(main.getString(R.string.fu_stop)));
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitBroadcast("fw_upgrade", 37);
        assertEquals("1.10", PenDevice.get(pen).firmwareVersion);
        assertEquals(main.getString(R.string.fu_update_now), button.getText().toString());
    }

    @Test
    public void aDownloadStillRunningShowsWhenThePenIsGone() throws Exception {
        String pen = newPen();
        openFirmware(pen).performClick();
        // Two backs leave the firmware and info pages before the pen is disconnected while the
        // download still runs.
        main.onBackPressed();
        main.onBackPressed();
        host.turn(50);
        kr.dravevel.pengateway.utils.ServiceBindingHelper.disconnect(pen);
        awaitBroadcast("connection", 4);
        ListView pens = main.findViewById(R.id.listView_pen);
        pens.getChildAt(0).findViewById(R.id.btn_pen_info).performClick();
        host.turn(50);
        main.findViewById(R.id.setting_FWUpdate).performClick();
        // the download's status comes from the download thread: shown once its answer is read
        host.await(() -> main.findViewById(R.id.firm_progress) != null
                && main.findViewById(R.id.firm_progress).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void firmwareScreenWithoutServerOrUpdate() throws Exception {
        // With no server the button shows fu_check_internet and stays disabled.
        server.stop();
        String pen = newPen();
        Button button = openFirmware(pen);
        assertEquals(main.getString(R.string.fu_check_internet), button.getText().toString());
        assertFalse(button.isEnabled());

        // the pen already runs the served version
        main.onBackPressed();
        main.onBackPressed();
        host.turn(50);
        // The pen reconnects reporting "1.20", the version the new server offers, so the button
        // reads fu_no_update.
        PenDevice.get(pen).firmwareVersion = "1.20";
        PenDevice.get(pen).disconnect();
        awaitBroadcast("connection", 4);
        broadcasts.clear();
        kr.dravevel.pengateway.utils.ServiceBindingHelper.connect(pen);
        awaitBroadcast("connection", 5);
        server = new StubServer();
        PenProvider.setFWCheckTime(0);
        Button again = openFirmware();
        assertEquals(main.getString(R.string.fu_no_update), again.getText().toString());
    }
}
