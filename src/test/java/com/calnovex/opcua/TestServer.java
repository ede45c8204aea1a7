package com.calnovex.opcua;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the test server in stubs/server once for the whole run (npm ci first when its packages
 * are missing) and stops it at the end. A server already listening on the port is used as it is.
 * Setting: the system property or environment variable OPCUA_PORT (default 4840).
 */
public final class TestServer implements BeforeAllCallback {
    public static final int PORT = Integer.parseInt(System.getProperty("OPCUA_PORT",
            System.getenv().getOrDefault("OPCUA_PORT", "4840")));
    public static final String URL = "opc.tcp://localhost:" + PORT;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        synchronized (TestServer.class) {
            ExtensionContext.Store store = context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL);
            if (store.get(TestServer.class) != null || listening()) return;
            Process server = start(PORT);
            store.put(TestServer.class, (ExtensionContext.Store.CloseableResource) server::destroy);
        }
    }

    /** Starts a test server on the port (after npm ci when its packages are missing) and waits until it is ready. */
    static Process start(int port) throws Exception {
        File dir = new File("stubs/server");
        if (!new File(dir, "node_modules").isDirectory()) {
            Process npm = new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start();
            if (!npm.waitFor(5, TimeUnit.MINUTES) || npm.exitValue() != 0) throw new IllegalStateException("npm ci failed");
        }
        ProcessBuilder pb = new ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true);
        pb.environment().put("OPCUA_PORT", String.valueOf(port));
        Process server = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("server ready")) break;
        }
        if (!server.isAlive()) throw new IllegalStateException("test server did not start");
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        return server;
    }

    private static boolean listening() {
        try (Socket s = new Socket("localhost", PORT)) { return true; } catch (Exception e) { return false; }
    }
}
