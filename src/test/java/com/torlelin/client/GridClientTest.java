/*
 * Exercises GridClient end to end against the GridStandIn that StandInTest starts fresh for each
 * test. Each test locks a device through the client and then inspects the server's sessions,
 * devices, recorded host commands and registered manager tests to see what arrived. Together the
 * tests cover the constructors and both credential forms, reaching the host by URL prefix, by
 * external address and by the scheme's default port, queueing and timeouts, error statuses,
 * cleanup after a failed lock, publishers and barred calls. One more check runs against a separate
 * HttpsServer with TLS.
 */
package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torlelin.manager.api.ManagerPublisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Assume;
import org.junit.Test;

public class GridClientTest extends StandInTest {

    @Test
    public void locksAndReleasesThroughEachConstructor() {
        // GridStandIn accepts Basic user:password with a matching project, or a Bearer access key.
        // The first two clients use the user form and the last two use the key "key". The URL is
        // given as host and port apart, with a scheme, or as "host:port" without one.
        GridClient[] grids = {grid, new GridClient("user", "secret", "project", "http://localhost:" + port),
                new GridClient("key", "localhost:" + port), new GridClient("key", "localhost", port, false)};
        // Only one android device exists, so each pass can lock only if the previous pass's
        // release cleared android.session, which the check after the release confirms.
        for (GridClient each : grids) {
            ExecutionClient client = (ExecutionClient) each.lockDeviceForExecution("test", "@os='android'", false, 10, 10000);
            assertTrue(session(client).active);
            // The server's session and the device's session must be the same object, which shows
            // the lock went to the Pixel.
            assertSame(session(client), android.session);
            each.releaseDeviceFromExecution(client);
            assertNull(android.session);
        }
        try {
            // A Client built directly, rather than returned by lockDeviceForExecution, is expected
            // to be refused with InternalException, even with a session id in the grid's
            // grid:session:N form.
            grid.releaseDeviceFromExecution(new Client("localhost", port, false, "grid:session:1", ""));
            fail("a client that is no grid session was released");
        } catch (InternalException expected) {
        }
    }

    @Test
    public void urlWithoutAPortReachesTheGridOnTheSchemesDefaultPort() {
        // Restarts the same GridStandIn on port 80 so the URL below can leave the port out.
        // Binding a port below 1024 often needs privileges, so a failure to bind skips the test
        // instead of failing it.
        standIn.stop();
        try {
            standIn.start(80);
        } catch (IOException e) {
            Assume.assumeNoException("port 80 cannot be served here", e);
        }
        // With ehmPort still 0, the grid hands out its own port, 80, and the host answers only
        // under /ehm/node, so the printed link must carry both.
        standIn.urlPrefix = "/ehm/node";
        PrintStream out = System.out;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        // System.out is captured to read the link printed by the lock, and it is restored in
        // finally so later output is not swallowed even if the lock throws.
        System.setOut(new PrintStream(outBytes));
        try {
            new GridClient("key", "http://localhost").lockDeviceForExecution("test", "@os='android'", 10, 10000);
        } finally {
            System.setOut(out);
        }
        assertTrue(outBytes.toString(), outBytes.toString().contains("Link for view: http://localhost:80/ehm/node"));
    }

    @Test
    public void urlPrefixReachesTheHostThroughTheGridsAddress() throws Exception {
        standIn.urlPrefix = "/ehm/node";
        // The host port handed out is closed, so the install can only reach the host through the
        // grid's own address under the prefix.
        standIn.ehmPort = closedPort();
        ExecutionClient client = lock();
        client.install(temp.newFile("app.apk").getPath(), false, false);
        // GridStandIn accepts install only for an existing path inside the session's folder on the
        // host. The recorded path is therefore the uploaded copy's, not the local temp file's.
        assertEquals(Arrays.asList("lockPreReservedDevice [20000]", "install [" + session(client).paths.get(0) + ", false, false]"),
                session(client).commands);
    }

    @Test
    public void externalHostIsUsedOnlyWhenItAnswersThePing() throws Exception {
        // First case: the internal port is closed and the external address is the live server, so
        // the lock can succeed only through the external one.
        standIn.ehmPort = closedPort();
        standIn.ehmExternalHost = "localhost";
        standIn.ehmExternalPort = port;
        lock().releaseClient();

        // Second case: ehmPort 0 makes the internal address the server's own again while the
        // external port is closed, and the lock must still come up active.
        standIn.ehmPort = 0;
        standIn.ehmExternalPort = closedPort();
        assertTrue(session(lock()).active);
    }

    @Test
    public void queuedRequestGetsTheDeviceWithTheSameSession() {
        // first holds the only android device. A thread frees it after one second, well inside the
        // 20000 timeout of the second request, which gets QUEUED answers until then.
        final ExecutionClient first = lock();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                first.releaseClient();
            }
        }).start();
        ExecutionClient second = (ExecutionClient) new GridClient("key", "localhost", port, false)
                .lockDeviceForExecution("test", "@os='android'", 10, 20000);
        // GridStandIn sets queued only on a session that got a QUEUED answer, and it creates a new
        // session whenever no known sessionId is sent. Two sessions in all therefore means every
        // retry reused the queued session's id.
        assertTrue(session(second).queued);
        assertSame(session(second), android.session);
        assertEquals(2, standIn.sessions.size());
    }

    @Test
    public void timeoutReturnsNull() {
        // Holds the only android device for the whole test, so the second request with a 1000
        // timeout can only be queued and must give null.
        lock();
        assertNull(new GridClient("key", "localhost", port, false).lockDeviceForExecution("test", "@os='android'", 10, 1000));
    }

    @Test
    public void errorStatusesThrow() {
        // Each row is a password, a device query and the expected part of the message. A wrong
        // password gets GridStandIn's 401 "Authentication failed", and a query that no device
        // matches gets its "No device matches" error.
        String[][] cases = {{"wrong", "@os='android'", "Authentication failed"}, {"secret", "@os='windows'", "No device matches"}};
        for (String[] each : cases) {
            try {
                new GridClient("user", each[0], "project", "localhost", port, false).lockDeviceForExecution("test", each[1], 10, 10000);
                fail("locked with " + Arrays.toString(each));
            } catch (InternalException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(each[2]));
            }
        }
    }

    @Test
    public void failedLockOnTheHostReleasesTheGridSession() {
        // GridStandIn then fails lockPreReservedDevice on the host with "Device Pixel does not
        // respond", after the grid has already reserved the device.
        android.responding = false;
        try {
            lock();
            fail("locked a device that does not respond");
        } catch (InternalException e) {
            assertTrue(e.getCause().getMessage().contains("Device Pixel does not respond"));
        }
        // The server shows the cleanup: the device is free again, and the session is inactive as
        // after release-device. As the first session of a fresh server, that session is
        // grid:session:1.
        assertNull(android.session);
        assertFalse(standIn.sessions.get("grid:session:1").active);
    }

    @Test
    public void devicesInformationTellsWhichDevicesAreInUseAndGridRequestsLeaveNoConnectionOpen() {
        ExecutionClient client = lock();
        String information = grid.getDevicesInformation();
        // GridStandIn lists each device's attributes in insertion order, name then os, followed by
        // its state, so the whole object can be matched as text.
        assertTrue(information, information.contains("{\"name\":\"Pixel\",\"os\":\"android\",\"state\":\"In use\"}"));
        assertTrue(information, information.contains("{\"name\":\"iPhone\",\"os\":\"ios\",\"state\":\"Available\"}"));

        // Counts this process's open descriptors through Linux /proc. Twenty grid requests adding
        // fewer than ten means their connections were closed. Releasing the same session again
        // still gets SUCCESS from GridStandIn.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int call = 0; call < 10; call++) {
            grid.getDevicesInformation();
            grid.releaseDeviceFromExecution(client);
        }
        assertTrue(new File("/proc/self/fd").list().length - openFiles < 10);
    }

    @Test
    public void publisherRegistersTheTestAndTheReportCarriesItsId() {
        ExecutionClient client = lock();
        // The publisher is expected to register a test named "login", whose id GridStandIn numbers
        // from 1, and to store that id on the host session as manager.test.id.
        ManagerPublisher publisher = grid.createPublisher("login", client);
        String testId = publisher.getTestSession().getManagerTestId();
        assertEquals("login", standIn.managerTests.get(testId).get("name"));
        assertEquals(testId, session(client).properties.get("manager.test.id"));
        client.generateReport();
        // After the report, the test id is expected in a system property keyed by the current
        // thread's id.
        assertEquals(testId, System.getProperty("test.id." + Thread.currentThread().getId()));
    }

    @Test
    public void publisherWithoutAReachableManagerHasNoTestId() throws Exception {
        // Nothing answers on the closed port, so there is no test session at all. With a locked
        // client but the server stopped, a test session exists but has no manager id.
        assertNull(new GridClient("key", "localhost", closedPort(), false).createPublisher("login", null).getTestSession());
        ExecutionClient client = lock();
        standIn.stop();
        assertNull(grid.createPublisher("login", client).getTestSession().getManagerTestId());
    }

    @Test
    public void deviceCallsAreBarredAndVideoCallsOnlyLog() {
        ExecutionClient client = lock();
        // Each pass makes exactly one of the four device calls, and each of them must throw
        // InternalException.
        for (int call = 0; call < 4; call++) {
            try {
                if (call == 0) client.setDevice("Pixel");
                if (call == 1) client.waitForDevice("@os='ios'", 1000);
                if (call == 2) client.addDevice("serial", "name");
                if (call == 3) client.getDevicesInformation();
                fail("call " + call + " was not barred");
            } catch (InternalException expected) {
            }
        }
        client.startVideoRecord();
        assertTrue(client.stopVideoRecord().contains("stopVideoRecord"));
        // GridStandIn records every method called on an active session before dispatching it. A
        // command list holding only the lock therefore shows that neither video call reached the
        // host.
        assertEquals(Arrays.asList("lockPreReservedDevice [20000]"), session(client).commands);
    }

    @Test
    public void securedGridSendsNothingToAServerWithAnUntrustedCertificate() throws Exception {
        // Builds a TLS server whose key pair for CN=localhost is freshly made by the running JDK's
        // keytool, so the default trust store cannot hold its certificate.
        File store = new File(temp.getRoot(), "grid.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost").start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults; only the key managers
        // matter, since the server presents the certificate.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final List<String> received = new ArrayList<String>();
        // Records the path of any request that gets through the handshake, then answers 500.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            GridClient secured = new GridClient("key", "localhost", server.getAddress().getPort(), true);
            // Both calls may throw. The test asserts only that no request reached the handler, so
            // the certificate must be rejected before any HTTP request is sent.
            try {
                secured.getDevicesInformation();
            } catch (RuntimeException refused) {
            }
            try {
                secured.lockDeviceForExecution("test", "@os='android'", 10, 10000);
            } catch (RuntimeException refused) {
            }
        } finally {
            server.stop(0);
        }
        assertEquals(new ArrayList<String>(), received);
    }
}
