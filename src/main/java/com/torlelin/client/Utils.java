package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Various utility methods.
 */
public class Utils {

    private static ILogger logger = initDefaultLogger(Level.INFO);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
    private static ThreadLocal<Map<File, String>> filenameSubstitutions = new ThreadLocal<Map<File, String>>();
    private static File REPORT_DIRECTORY = null;

    /**
     * Get temporary directory
     */
    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    private static File generateReportDirectory() {
        File reportParentDir = getUserDirectory();
        File reportDir = new File(reportParentDir, "seetest-reports");
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
        return reportDir;
    }

    /**
     * If the user's home directory does not exist, the temporary directory is used instead.
     */
    private static File getUserDirectory() {
        File reportParentDir = new File(System.getProperty("user.home"));
        if (!reportParentDir.exists()) {
            reportParentDir = getTempDirectory();
        }
        return reportParentDir;
    }

    /**
     * Creates a new, uniquely named test report directory inside the given directory.
     * <p/>
     * A relative path is resolved against the default report directory. Missing
     * parent directories are also created.
     *
     * @param inputDirectory directory to create the test report directory in.
     * @return absolute path of the created test report directory
     */
    public static String createTestReportDirectory(String inputDirectory) {
        File reportDir = new File(inputDirectory);
        // A relative path ends up under seetest-reports in the home directory, or in the temporary
        // directory as a fallback.
        if (!reportDir.isAbsolute()) {
            reportDir = new File(getReportDirectory(), inputDirectory);
        }

        // The name is taken and the directory made under the same class lock, so that no other
        // thread can take the name in between.
        synchronized (Utils.class) {
            File testDir = getNextReportTestDirectory(reportDir);
            if (!testDir.exists()) {
                testDir.mkdirs();
            }

            return testDir.getAbsolutePath();
        }
    }

    /**
     * The directory is resolved once, on first use, under the class lock.
     */
    private static File getReportDirectory() {
        if (REPORT_DIRECTORY == null) {
            synchronized (Utils.class) {
                if (REPORT_DIRECTORY == null) {
                    REPORT_DIRECTORY = generateReportDirectory();
                }
            }
        }
        return REPORT_DIRECTORY;
    }

    /**
     * This is synchronized because the shared SimpleDateFormat is not thread-safe. If
     * "grid-test_<stamp>" already exists, the suffixes ".1", ".2" and so on are tried in order.
     */
    private static synchronized File getNextReportTestDirectory(File reportDir) {
        int version = 1;
        String testName = "grid-test_" + dateFormat.format(new Date());
        File testDir = new File(reportDir, testName);
        while (testDir.exists()) {
            testDir = new File(reportDir, testName + "." + version);
            version++;
        }
        return testDir;
    }

    /**
     * Zips a Project for upload
     *
     * @param directoryPath : Project's directory path
     * @throws IOException if the zipping process fails.
     */
    public static File compressFolder(String directoryPath, FileFilter filefilter) throws IOException {
        // The project is copied into a directory named with a random UUID, and the archive is
        // written next to it as "<uuid>.zip". The copy is always deleted afterwards, but the zip
        // file stays and belongs to the caller.
        checkValidDirectoryPath(directoryPath);
        File directoryFile = new File(directoryPath);
        File tempDir = getUniqueTempDirectory();
        // Only the top level is filtered. Subdirectories are copied whole, including any nested
        // directories that the filter would reject.
        File[] filesToUpload = directoryFile.listFiles(filefilter);
        try {
            copyOriginalFilesToTempDirectory(tempDir, filesToUpload);
            return generateZipFile(tempDir);
        } finally {
            deleteFileOrDirectory(tempDir);
        }

    }

    /**
     * If localFile is an existing directory, the remote file's name is appended. For example,
     * "/data" with "/sdcard/a.txt" gives "/data/a.txt". Otherwise localFile is used as the full
     * target path.
     */
    public static String getDestinationDirectory(String remoteLocation, String localFile) {
        File destination = new File(localFile);
        if (destination.isDirectory()) {
            File remoteFile = new File(remoteLocation);
            destination = new File(localFile, remoteFile.getName());
        }
        return destination.getAbsolutePath();
    }

    /**
     * A file whose base name is "0" is saved as "0##" with the same extension.
     */
    public static File prepareDownloadDestination(String downloadDestination) {
        // For example, "dl/0.png" becomes "dl/0##.png".
        String fileName = new File(downloadDestination).getName();
        if (isZeroNamedFile(fileName)) {
            String newFileName = "0##." + FilenameUtils.getExtension(fileName);
            downloadDestination = downloadDestination.replace(fileName, newFileName);
        }
        return new File(downloadDestination);
    }

    private static boolean isZeroNamedFile(String fileName) {
        return "0".equals(FilenameUtils.getBaseName(fileName));
    }

    public static boolean isFilePath(String path) {

        return new File(path).exists();

    }

    /**
     * Deletes a file or a directory recursively.
     *
     * @param target : The File/Directory to be deleted
     */
    public static void deleteFileOrDirectory(File target) {

        // A null target is ignored.
        if (target == null) {
            return;
        }

        try {
            if (target.isDirectory()) {
                FileUtils.deleteDirectory(target);
            } else {
                target.delete();
            }
            logger.log(Level.DEBUG, "Successfuly delete: " + target.toString(), null);
        } catch (IOException e) {
            logger.log(Level.ERROR, "Failed to delete: " + target.toString() + "; " + e.getMessage(), e);
        }
    }

    private static File generateZipFile(File tempSessionDir) throws IOException {

        File zipFile = new File(getTempDirectory(), tempSessionDir.getName() + ".zip");
        zip(tempSessionDir, zipFile);
        return zipFile;
    }

    private static void copyOriginalFilesToTempDirectory(File tempSessionDir, File[] filesToUpload) throws IOException {
        for (File file : filesToUpload) {
            File targetFile = new File(tempSessionDir.getAbsolutePath(), file.getName());
            if (file.isDirectory()) {
                FileUtils.copyDirectory(file, targetFile);
            } else {
                FileUtils.copyFile(file, targetFile);
            }
        }

    }

    private static File getUniqueTempDirectory() {
        return new File(getTempDirectory(), UUID.randomUUID().toString());
    }

    private static void checkValidDirectoryPath(String path) {
        File directoryFile = new File(path);
        if (!directoryFile.exists()) {
            throw new InternalException(
                    null, String.format("Directory %s does not exist", path), InternalException.USER_INPUT_ERROR);
        }

        if (!directoryFile.isDirectory()) {
            throw new InternalException(null, String.format("%s is not a directory", path), InternalException.USER_INPUT_ERROR);
        }
    }


    /**
     * Accepts all files and all directories except "scenarios" and "scenes".
     */
    public static FileFilter getProjectBaseDirectoryFileFilter() {
        return new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return (!pathname.isDirectory() || (!pathname.getName().equals("scenarios") && !pathname.getName().equals("scenes")));
            }
        };
    }


    /**
     * Zip the content of directory into an output zipfile
     *
     * @param directory to be zipped
     * @param zipfile   output ZIP file location
     * @throws IOException
     */
    private static void zip(File directory, File zipfile) throws IOException {
        // Entry names are taken relative to this URI, so the zipped directory itself never shows
        // up as an entry. For example, a base of /tmp/x/ and a file /tmp/x/a/b.txt give "a/b.txt".
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<File>();
        // The deque is used as a stack through push and pop, so the tree is walked depth-first.
        queue.push(directory);
        OutputStream out = new FileOutputStream(zipfile);
        // The ZipOutputStream replaces this as the resource to close once it exists, so closing
        // finishes the archive and also closes the file stream. If the ZipOutputStream constructor
        // fails, the plain file stream is still closed.
        Closeable res = out;
        try {
            ZipOutputStream zout = new ZipOutputStream(out);
            res = zout;
            while (!queue.isEmpty()) {
                directory = queue.pop();
                for (File kid : directory.listFiles()) {
                    String name = createEntryName(base, kid);
                    if (kid.isDirectory()) {
                        queue.push(kid);
                        // A trailing "/" is what makes ZipEntry.isDirectory() true when the
                        // archive is read back.
                        name = name.endsWith("/") ? name : name + "/";
                        zout.putNextEntry(new ZipEntry(name));
                    } else {
                        zout.putNextEntry(new ZipEntry(name));
                        copy(kid, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            res.close();
        }
    }

    /**
     * Unzip the input File to the directory
     *
     * @param destination path to uncompress zipped file
     * @param zipSource   path of the zip File, deleted afterwards
     */
    public static String unzipFile(String destination, String zipSource) {
        // The source zip is deleted whether extraction succeeds or fails. Any failure is logged
        // and rethrown as an OPERATION_FAILURE InternalException.
        File zipFile = new File(zipSource);
        try {
            File destinationFile = new File(destination);
            // Existing files at the destination are overwritten.
            unzipFile(zipFile, destinationFile, true);
            return destinationFile.getAbsolutePath();
        } catch (Exception e) {
            logger.log(Level.ERROR, "Failed to unzip file: " + zipSource, e);
            throw new InternalException(e, "Failed to unzip file: " + zipSource, InternalException.OPERATION_FAILURE);
        } finally {
            deleteFileOrDirectory(zipFile);
        }

    }

    /**
     * Extract entries from a zip file.
     *
     * @param zipfile   input zip file
     * @param directory zip file output folder
     * @param overwrite overwrite existing file for entry
     * @throws IOException
     */
    private static void unzipFile(File zipfile, File directory, boolean overwrite) throws IOException {
        ZipFile zfile = new ZipFile(zipfile);
        try {
            Enumeration<? extends ZipEntry> entries = zfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(directory, entry.getName());
                // skip entries that would be extracted outside the output folder
                if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Files can come before their directory entries or have none at all, so the parent
                    // is created here too.
                    file.getParentFile().mkdirs();
                    if (file.exists() && !overwrite) {
                        continue;
                    }
                    InputStream in = zfile.getInputStream(entry);
                    try {
                        copy(in, file);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            try {
                zfile.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copy input stream to file
     *
     * @param in   input stream
     * @param file target file
     * @throws IOException
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }
    
    /**
     * Copy input stream to OutputStream
     *
     * @param in   input stream
     * @param out  output stream
     * @throws IOException
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int readCount = in.read(buffer);
            // read returns -1 only at end of stream, and a count of 0 writes nothing.
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }
    
    /**
     * Copy file to output stream
     *
     * @param file input file
     * @param out  target output stream
     * @throws IOException
     */
    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    private static String createEntryName(URI base, File kid) {
        // A name registered in this thread's substitution map replaces the relative path as the
        // entry name.
        String s = currentFilenameSubstitutions().get(kid);
        if (s != null) {
            return s;
        }
        return base.relativize(kid.toURI()).getPath();
    }

    /**
     * The map is created lazily for each thread, so each thread has its own substitutions and this
     * never returns null.
     */
    private static Map<File, String> currentFilenameSubstitutions() {
        Map<File, String> fileStringMap = filenameSubstitutions.get();
        if (fileStringMap == null) {
            fileStringMap = new HashMap<File, String>();
            filenameSubstitutions.set(fileStringMap);
        }

        return fileStringMap;
    }

    public static String removeSessionID(String str, String sessionId) {
        // sessionId is used as a regular expression, so characters such as "." or "+" keep their
        // regex meaning.
        return str.replaceAll(sessionId, "");
    }

    /**
     * Creates a console logger that prints messages at or above the given level.
     *
     * @param loggerLevel minimal level to print
     */
    public static ILogger initDefaultLogger(final Level loggerLevel) {
        return new ILogger() {
            @Override
            public void log(Level level, Object msg, Throwable trw) {
                // A message with a null level always goes to stderr, regardless of the configured
                // minimum.
                if (level == null) {
                    System.err.println("Message logged with null Level: " + msg);
                    return;
                }
                Date date = new Date();
                // This relies on the declaration order of Level: only levels at or after
                // loggerLevel are printed. DEBUG and INFO go to stdout, while WARN, ERROR and
                // FATAL go to stderr.
                if (level.compareTo(loggerLevel) >= 0) {
                    switch (level) {
                        case ALL:
                        case DEBUG:
                        case INFO:
                            System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null) {
                                trw.printStackTrace(System.out);
                            }
                            break;
                        case ERROR:
                        case FATAL:
                        case WARN:
                            System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null) {
                                trw.printStackTrace(System.err);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * This guarantees one leading slash and removes at most one trailing slash. For example,
     * "api/" becomes "/api", while "" and "/" both become "".
     */
    public static String fixUrlPathPrefix(String urlPathPrefix) {
        if (urlPathPrefix == null) {
            return "";
        }
        if (!urlPathPrefix.startsWith("/")) {
            urlPathPrefix = "/" + urlPathPrefix;
        }
        if (urlPathPrefix.endsWith("/")) {
            urlPathPrefix = urlPathPrefix.substring(0, urlPathPrefix.length() - 1);
        }
        return urlPathPrefix;
    }


}
