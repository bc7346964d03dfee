package com.quatera.meghna;

import static org.robolectric.Shadows.shadowOf;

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

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        retain(RequestDatabase.class, DatabaseHelper.class);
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

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A started server on 127.0.0.1 with a free port; add contexts with createContext. */
    public static HttpServer server() throws IOException {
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
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper until condition holds, failing after timeoutMillis. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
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

    /**
     * Replaced database singletons stay reachable: their finalize closes whatever instance is
     * current, so collecting an old one would close the database of a later test.
     */
    private static final List<Object> retired = new ArrayList<>();

    private static void retain(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) != null) {
                retired.add(field.get(null));
            }
        }
    }
}
