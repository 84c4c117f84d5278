/*
 * Serves the files under stubs/server over HTTP on a free loopback port and points both server
 * properties at it. deliverDownloads is called again and again; on each call it carries out every
 * unfinished Robolectric DownloadManager request by fetching its URI into its destination.
 */
package kr.dravevel.pengateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The app server and the firmware server: the files of stubs/server served over HTTP on 127.0.0.1,
 * with the system properties that point the app at them. Also plays the host's DownloadManager.
 */
public class StubServer {
    private static final Path ROOT = Paths.get("stubs/server");
    private final HttpServer server;

    public StubServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is cut and the path is normalized. A path that climbs out, such as
            // /../pom.xml giving stubs/pom.xml, gets 404, and so does one that names a folder.
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(ROOT) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 means no body follows, so writing the empty array adds nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("pengateway.app_server", address);
        System.setProperty("pengateway.fw_server", address);
    }

    public void stop() {
        server.stop(0);
    }

    /** Fetches each download the app enqueued to its destination and marks it successful. */
    public static void deliverDownloads(DownloadManager manager) throws IOException {
        ShadowDownloadManager shadow = shadowOf(manager);
        // Ids run up to the count inclusive. An id with no request gives null and is skipped.
        for (long id = 0; id <= shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            // Finished requests are skipped, so each file is fetched once even though this runs
            // every tick.
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File destination = new File(shadowOf(request).getDestination().getPath());
            destination.getParentFile().mkdirs();
            // An HTTP error throws IOException out of this method and leaves the request
            // unfinished.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setTotalSize(destination.length());
            shadowOf(request).setBytesSoFar(destination.length());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }
}
