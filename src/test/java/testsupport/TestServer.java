package testsupport;

import java.io.File;

import stubserver.StubServer;

/**
 * Starts the stub server (stubs/server) in this JVM on a free port, once, and points the app at it
 * through the system properties parent.server.url (scheme://host:port) and parent.geocoder.url
 * (the full address of the /reverse look-up). Call start() in @Before:
 * it also reloads the stub's data file, so each test begins with the same data.
 */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            File data = new File(System.getProperty("basedir", "."), "stubs/server/example-data.json");
            server = new StubServer(data.getPath());
            server.start(0);
        }
        server.reset();
        System.setProperty("parent.server.url", server.baseUrl());
        System.setProperty("parent.geocoder.url", server.baseUrl() + "/reverse");
        return server;
    }
}
