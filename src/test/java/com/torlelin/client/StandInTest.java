/*
 * Before every test, a new GridStandIn starts on a free loopback port with user "user", password
 * "secret", project "project" and access key "key", and grid is built with the same user
 * credentials. After the test, the server is stopped. The helpers lock the android device and find
 * its server-side session.
 */
package com.torlelin.client;

import com.torlelin.stubs.GridStandIn;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test against a fresh stand-in grid with one Android and one iOS device.
 */
public abstract class StandInTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected GridStandIn standIn;
    protected GridStandIn.Device android;
    protected int port;
    protected GridClient grid;

    @Before
    public void startStandIn() throws IOException {
        standIn = new GridStandIn("user", "secret", "project", "key");
        android = standIn.addDevice("Pixel", "android");
        standIn.addDevice("iPhone", "ios");
        port = standIn.start(0);
        grid = new GridClient("user", "secret", "project", "localhost", port, false);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    protected ExecutionClient lock() {
        return (ExecutionClient) grid.lockDeviceForExecution("test", "@os='android'", 10, 10000);
    }

    protected GridStandIn.Session session(ExecutionClient client) {
        return standIn.sessions.get(client.getSessionId());
    }

    /**
     * Binds an ephemeral port and closes it, so connections to the returned number are normally
     * refused, though another process could take it meanwhile.
     */
    protected static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }
}
