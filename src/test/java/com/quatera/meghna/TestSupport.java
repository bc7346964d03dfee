/*
 * Gives each Robolectric test fresh app singletons, a loopback HTTP server and ways to wait for
 * background work. resetSingletons must run before the test's first getInstance call. Handlers
 * added with createContext answer through send, and url names the port the system picked. waitFor
 * and settle idle the main looper on the test thread between polls, so callbacks posted there from
 * worker threads run while the test waits.
 */
package com.quatera.meghna;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database2.RequestDatabase;
import com.quatera.meghna.util.ActiveTaskCounter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helpers: the app's process-wide singletons outlive one Robolectric test, so each test
 * starts them afresh; a local HTTP server on 127.0.0.1; waiting for background work while the
 * main looper runs.
 */
public final class TestSupport {

    /**
     * Replaced database helpers; nothing removes them, so one more is held per helper per reset.
     */
    private static final List<Object> retired = new ArrayList<>();

    private TestSupport() {
    }

    /**
     * Three instance fields go to null, so the next getInstance rebuilds against the current
     * application. The model DownloadManager2 is replaced at once instead, and ActiveTaskCounter
     * only has its count zeroed.
     */
    public static void resetSingletons() throws Exception {
        setStatic(RequestDatabase.class, "instance", null);
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(com.quatera.meghna.download.DownloadManager2.class, "instance", null);
        setStatic(com.quatera.meghna.thread.DownloadManager2.class, "instance", null);
        Constructor<com.quatera.meghna.download.model.DownloadManager2> detected =
                com.quatera.meghna.download.model.DownloadManager2.class.getDeclaredConstructor();
        detected.setAccessible(true);
        setStatic(com.quatera.meghna.download.model.DownloadManager2.class, "instance", detected.newInstance());
        Field started = ActiveTaskCounter.class.getDeclaredField("started");
        started.setAccessible(true);
        ((AtomicInteger) started.get(ActiveTaskCounter.getInstance())).set(0);
    }

    /**
     * A value that is not an SQLiteOpenHelper, null included, is simply overwritten; a missing
     * field name throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof SQLiteOpenHelper) {
            ((SQLiteOpenHelper) field.get(null)).close();
            // Kept reachable: their finalize would close whichever instance is current then.
            retired.add(field.get(null));
        }
        field.set(null, value);
    }

    /** A started server on 127.0.0.1 with a free port; add contexts with createContext. */
    public static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port. With no executor set, handlers run one at a
        // time on the server's own thread, so a slow handler delays every other request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        // A length of -1 tells HttpExchange that no body follows, as for the empty 404 and 410
        // answers; 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper until condition holds, failing after timeoutMillis. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time; a condition that already holds returns after one idle.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until it and the app's TaskExecutor pool have both stayed idle a while. */
    public static void settle() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) com.quatera.meghna.thread.TaskExecutor.getInstance().getExecutor();
        long end = System.currentTimeMillis() + 20000;
        // Needs three quiet polls in a row, since getActiveCount is only an estimate; any busy
        // poll starts the count again.
        for (int quiet = 0; quiet < 3; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getQueue().isEmpty() && pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }
}
