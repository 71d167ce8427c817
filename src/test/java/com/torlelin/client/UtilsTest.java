/*
 * Tests static helpers of Utils, with every file kept in a JUnit temporary folder. They cover
 * report directory creation, including under concurrent callers, and zipping a project folder
 * through the project base directory filter and unzipping it. They also cover path and URL-prefix
 * string helpers, and the default logger's level filtering and choice of stream. The only shared
 * state is System.out and System.err, which the logger test swaps and then restores.
 */
package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void reportDirectoriesAreNewInsideTheGivenDirectory() throws Exception {
        // Both calls pass the same parent, which does not exist yet, and each must create a new,
        // distinct directory directly inside it.
        File first = new File(Utils.createTestReportDirectory(temp.getRoot().getPath() + "/reports"));
        File second = new File(Utils.createTestReportDirectory(temp.getRoot().getPath() + "/reports"));
        assertTrue(first.isDirectory() && second.isDirectory());
        assertEquals(new File(temp.getRoot(), "reports"), first.getParentFile());
        assertNotEquals(first, second);

        final File reports = new File(temp.getRoot(), "parallel");
        final Set<String> created = Collections.synchronizedSet(new HashSet<String>());
        // The latch holds all 16 threads until every one has started, so their calls overlap as
        // much as possible. Sixteen distinct paths in the set means no two threads were handed the
        // same directory. A thread interrupted while waiting adds nothing, which makes the count
        // fall short.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[16];
        for (int each = 0; each < threads.length; each++) {
            threads[each] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    created.add(Utils.createTestReportDirectory(reports.getPath()));
                }
            });
            threads[each].start();
        }
        start.countDown();
        for (Thread each : threads) {
            each.join();
        }
        assertEquals(threads.length, created.size());
    }

    @Test
    public void compressedProjectUnzipsWithoutTopLevelScenariosAndEntriesOutsideTheFolder() throws Exception {
        File project = temp.newFolder("project");
        // kept.txt sits under a nested scenes folder and left.txt under a top-level one. The
        // filter is expected to drop only the top-level scenes folder.
        FileUtils.write(new File(project, "lib/scenes/kept.txt"), "kept", "UTF-8");
        FileUtils.write(new File(project, "scenes/left.txt"), "left", "UTF-8");
        File zip = Utils.compressFolder(project.getPath(), Utils.getProjectBaseDirectoryFileFilter());
        File out = new File(temp.getRoot(), "out");
        assertEquals(out.getAbsolutePath(), Utils.unzipFile(out.getPath(), zip.getPath()));
        assertEquals("kept", FileUtils.readFileToString(new File(out, "lib/scenes/kept.txt"), "UTF-8"));
        assertFalse(new File(out, "scenes").exists());
        // The archive made by compressFolder is expected to be gone once it has been unzipped.
        assertFalse(zip.exists());

        // An entry named ../escaped.txt would land beside out, in the temp root, if it were
        // written as named; unzipFile must not create it there.
        File evil = temp.newFile("evil.zip");
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil));
        zout.putNextEntry(new ZipEntry("../escaped.txt"));
        zout.close();
        Utils.unzipFile(out.getPath(), evil.getPath());
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void namesOfDestinationsPrefixesAndSessions() throws Exception {
        File directory = temp.newFolder("downloads");
        // A destination that is an existing directory gets the remote file's name appended, while
        // any other path is used as the file itself.
        assertEquals(new File(directory, "a.txt").getAbsolutePath(), Utils.getDestinationDirectory("/sdcard/a.txt", directory.getPath()));
        assertEquals(new File(directory, "b.txt").getAbsolutePath(),
                Utils.getDestinationDirectory("/sdcard/a.txt", new File(directory, "b.txt").getPath()));
        // Both cases are pinned as they stand: 0.png becomes 0##.png, while 10.png is left
        // unchanged.
        assertEquals(new File("dl/0##.png"), Utils.prepareDownloadDestination("dl/0.png"));
        assertEquals(new File("dl/10.png"), Utils.prepareDownloadDestination("dl/10.png"));
        // The prefix comes back with a leading slash and no trailing one, and both "/" and null
        // collapse to the empty prefix.
        assertEquals("/api", Utils.fixUrlPathPrefix("api/"));
        assertEquals("", Utils.fixUrlPathPrefix("/"));
        assertEquals("", Utils.fixUrlPathPrefix(null));
        // Only the session id is cut out, so the slashes around it remain as a double slash.
        assertEquals("/reports//a.zip", Utils.removeSessionID("/reports/grid_session_1/a.zip", "grid_session_1"));
    }

    @Test
    public void defaultLoggerPrintsFromItsLevelOnToTheRightStream() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes));
        System.setErr(new PrintStream(errBytes));
        try {
            // At INFO, DEBUG is dropped, INFO goes to System.out and ERROR goes to System.err.
            // Each line ends with "] " and the message, so some bracketed prefix comes first.
            ILogger logger = Utils.initDefaultLogger(Level.INFO);
            logger.log(Level.DEBUG, "hidden", null);
            logger.log(Level.INFO, "shown", null);
            logger.log(Level.ERROR, "failed", null);
        } finally {
            // Restoring both streams in finally keeps a failing log call from leaving later tests
            // writing into the buffers.
            System.setOut(out);
            System.setErr(err);
        }
        assertFalse(outBytes.toString().contains("hidden"));
        assertTrue(outBytes.toString().endsWith("] shown" + System.lineSeparator()));
        assertTrue(errBytes.toString().endsWith("] failed" + System.lineSeparator()));
    }
}
