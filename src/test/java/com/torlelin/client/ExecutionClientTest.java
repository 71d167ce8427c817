package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.stubs.GridStandIn;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExecutionClientTest extends StandInTest {

    private String remote(ExecutionClient client, String name) {
        return new File(session(client).folder, name).getAbsolutePath();
    }

    /**
     * Each call yields a different directory: the first lies directly under the given root, the
     * second exists as a directory, and the session keeps the most recent one.
     */
    @Test
    public void setReporterGivesEachCallANewTestDirectory() {
        ExecutionClient client = lock();
        String first = client.setReporter("xml", temp.getRoot().getPath());
        String second = client.setReporter("xml", temp.getRoot().getPath(), "login");
        assertEquals(temp.getRoot(), new File(first).getParentFile());
        assertTrue(new File(second).isDirectory());
        assertNotEquals(first, second);
        assertEquals(second, session(client).reporterDirectory);
    }

    /**
     * Only the top-level scenarios folder is dropped; lib/scenarios, nested deeper, arrives
     * intact. A folder that does not exist fails with USER_INPUT_ERROR.
     */
    @Test
    public void projectBaseDirectoryArrivesUnpackedWithoutScenarios() throws Exception {
        File project = temp.newFolder("project");
        FileUtils.write(new File(project, "app.properties"), "a=1", "UTF-8");
        FileUtils.write(new File(project, "lib/scenarios/kept.txt"), "kept", "UTF-8");
        FileUtils.write(new File(project, "scenarios/left.txt"), "left", "UTF-8");
        ExecutionClient client = lock();
        client.setProjectBaseDirectory(project.getPath());
        File remote = new File(session(client).paths.get(0));
        assertEquals("a=1", FileUtils.readFileToString(new File(remote, "app.properties"), "UTF-8"));
        assertTrue(new File(remote, "lib/scenarios/kept.txt").isFile());
        assertFalse(new File(remote, "scenarios").exists());
        try {
            client.setProjectBaseDirectory(new File(temp.getRoot(), "missing").getPath());
            fail("a missing folder was set");
        } catch (InternalException e) {
            assertEquals(InternalException.USER_INPUT_ERROR, e.getCode());
        }
    }

    @Test
    public void installUploadsLocalFilesAndPassesOtherArgumentsUnchanged() throws Exception {
        ExecutionClient client = lock();
        String apk = temp.newFile("app.apk").getPath();
        assertTrue(client.install(apk, false, true));
        assertTrue(client.installWithCustomKeystore(apk, false, false, temp.newFile("my.keystore").getPath(), "pw", "key", "pw"));
        assertEquals(Arrays.asList(remote(client, "app.apk"), remote(client, "app.apk"), remote(client, "my.keystore")),
                session(client).paths);
        try {
            client.install("cloud:com.example.app", false, false);
            fail("the host took a path outside the session");
        } catch (InternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("File cloud:com.example.app is not in the session's folder"));
        }
    }

    /**
     * Both files are recorded by their own names in the session's folder, in the order of the
     * calls.
     */
    @Test
    public void audioAndCaptureUploadTheirFiles() throws Exception {
        ExecutionClient client = lock();
        client.startAudioPlay(temp.newFile("hello.wav").getPath());
        client.simulateCapture(temp.newFile("0.png").getPath());
        assertEquals(Arrays.asList(remote(client, "hello.wav"), remote(client, "0.png")), session(client).paths);
    }

    /**
     * generateReport(false), with or without a properties file, keeps the session active.
     * generateReport(true) frees the grid device, stores the session id under a system property
     * keyed by the thread id, and returns a report path ending in that id. The form without
     * arguments frees the device as well.
     */
    @Test
    public void generateReportReleasesTheDeviceByItsRules() {
        ExecutionClient client = lock();
        client.generateReport(false);
        client.generateReport(false, "report.properties");
        assertTrue(session(client).active);
        String report = client.generateReport(true);
        assertNull(android.session);
        assertEquals("grid_session_1", System.getProperty("test.id." + Thread.currentThread().getId()));
        assertTrue(report.endsWith("/grid_session_1"));

        lock().generateReport();
        assertNull(android.session);
    }

    /**
     * Once released, the host refuses later calls with OPERATION_FAILURE.
     */
    @Test
    public void releaseClientEndsTheSessionOnTheHostAndTheGrid() {
        ExecutionClient client = lock();
        client.releaseClient();
        assertFalse(session(client).active);
        assertNull(android.session);
        try {
            client.setProperty("a", "b");
            fail("a released session was served");
        } catch (InternalException e) {
            assertEquals(InternalException.OPERATION_FAILURE, e.getCode());
        }
    }

    /**
     * A file destination receives the content under that name, while an existing directory
     * receives it under the remote file's name; a missing remote file fails with
     * OPERATION_FAILURE.
     */
    @Test
    public void getRemoteFileSavesIntoANamedFileOrADirectory() throws Exception {
        File apk = temp.newFile("app.apk");
        FileUtils.write(apk, "payload", "UTF-8");
        ExecutionClient client = lock();
        client.install(apk.getPath(), false, false);
        File named = new File(temp.getRoot(), "copy.bin");
        client.getRemoteFile(remote(client, "app.apk"), 1000, named.getPath());
        File directory = temp.newFolder("downloads");
        client.getRemoteFile(remote(client, "app.apk"), 1000, directory.getPath());
        assertEquals("payload", FileUtils.readFileToString(named, "UTF-8"));
        assertEquals("payload", FileUtils.readFileToString(new File(directory, "app.apk"), "UTF-8"));
        try {
            client.getRemoteFile(remote(client, "missing.apk"), 1000, named.getPath());
            fail("a missing file was downloaded");
        } catch (InternalException e) {
            assertEquals(InternalException.OPERATION_FAILURE, e.getCode());
        }
    }

    /**
     * The result's "source" is the reporter directory, and the report unpacked there lists the
     * setReporter call with the directory the client returned.
     */
    @Test
    public void reportMarkedForDownloadIsUnpackedIntoTheReporterDirectory() throws Exception {
        ExecutionClient client = lock();
        String directory = client.setReporter("xml", temp.getRoot().getPath());
        client.generateReport(false);
        assertEquals(directory, client.getLastCommandResultMap().get("source"));
        String report = FileUtils.readFileToString(new File(directory, "report.txt"), "UTF-8");
        assertTrue(report, report.contains("setReporter [xml, " + directory + "]"));
    }

    @Test
    public void hostThatIsDownGivesConnectivityException() {
        ExecutionClient client = lock();
        standIn.stop();
        try {
            client.setProperty("a", "b");
            fail("a call reached a stopped host");
        } catch (InternalException e) {
            assertEquals("Connectivity Exception", e.getMessage());
        }
    }
}
