package kr.dravevel.pengateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import kr.dravevel.pengateway.provider.PenGateProvider;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.service.PenGateService;
import kr.dravevel.pengateway.utils.PenGateUtils;
import kr.dravevel.pengateway.utils.ServerConstants;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * Plays Android's part for the tests and the start: starts PenGateService as the system would,
 * hands its binder to bindService, and turns the main looper.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<PenGateService> controller;
    public final PenGateService service;

    public Host() {
        // Reset so the await below sees this service's port, not the last test's.
        ServerConstants.PORT = 0;
        // the app's pen store is opened once a process: each test's application opens its own
        ReflectionHelpers.setStaticField(PenGateProvider.class, "setting", null);
        // startCommand as the system runs it after startService; the service initialises there and
        // opens its socket.
        controller = Robolectric.buildService(PenGateService.class).create().startCommand(0, 1);
        service = controller.get();
        // Robolectric hands this binder to every bindService for PenGateService, so
        // ServiceBindingHelper reaches this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PenGateService.class), service.onBind(null));
        // Tests may connect only once the socket is bound.
        await(() -> ServerConstants.PORT != 0);
    }

    /** Runs what the main looper holds, then lets other threads go on a little. */
    public void turn(long millis) {
        // idleFor advances the looper's clock and runs the work due in that time, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The real sleep gives the gateway's socket and pen threads time to run.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails after 5 seconds of real time; the looper turns 10 ms per try.
            assertTrue("timed out", System.currentTimeMillis() < end);
            turn(10);
        }
    }

    public void stop() {
        // pens stay with the process-wide connection handler: drop them so the next test starts alone
        for (String mac : service.GB_Handler.getConnectedMacAddresses()) {
            service.disconnect(mac);
        }
        turn(10);
        if (ServiceBindingHelper.isServiceBound()) {
            ServiceBindingHelper.unbindService();
        }
        controller.destroy();
        // Static state the next test would otherwise inherit.
        PenProvider.currentMacAddress = "";
        PenGateUtils.DEVELOPER_MODE = false;
    }

    /** Saves what the view shows (native graphics) as a PNG under target/screens. */
    public static File screenshot(View view, String name) throws IOException {
        // The view must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // target/screens is relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
