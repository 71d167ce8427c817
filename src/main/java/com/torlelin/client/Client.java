package com.torlelin.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives a device through an execution host. Each method is one remote call; its value comes from
 * the result the host answers.
 */
public class Client extends JavaClientBase {

    private final JavaClientInternals internals;
    /**
     * Keyed by the exact local path string; registering the same path again replaces its remote
     * path.
     */
    private final Map<String, String> remoteFileMapping = new HashMap<String, String>();
    private Map<String, Object> lastCommandResultMap;

    Client(String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
        // The client passes itself so the connection reads getClientType and getVersion once, at
        // creation.
        internals = new JavaClientInternals(host, port, secured, sessionId, urlPathPrefix, this);
    }

    /**
     * Selects the device that the following commands run on.
     *
     * @param device the device name
     */
    public void setDevice(String device) {
        // Throws InternalException when the host reports failure, like every call here.
        execute("setDevice", device);
    }

    /**
     * Waits for a device that matches the query and selects it.
     *
     * @param query   the device query
     * @param timeout how long to wait, in milliseconds
     * @return the name of the device
     */
    public String waitForDevice(String query, int timeout) {
        // An int caps the wait at 2147483647 ms, about 24.8 days.
        return getText(execute("waitForDevice", query, timeout));
    }

    /**
     * Adds a device to the host.
     *
     * @param serialNumber the device's serial number
     * @param deviceName   the name to give it
     * @return the name of the added device
     */
    public String addDevice(String serialNumber, String deviceName) {
        return getText(execute("addDevice", serialNumber, deviceName));
    }

    /**
     * @return information about the devices of the host
     */
    public String getDevicesInformation() {
        return getText(execute("getDevicesInformation"));
    }

    /**
     * Starts recording a video of the device.
     */
    public void startVideoRecord() {
        execute("startVideoRecord");
    }

    /**
     * Stops the video recording.
     *
     * @return the path of the video
     */
    public String stopVideoRecord() {
        return getText(execute("stopVideoRecord"));
    }

    /**
     * Sets the reporter that generateReport uses.
     *
     * @param reporterName   the reporter's name
     * @param inputDirectory the directory the report goes into
     * @return the host's answer
     */
    public String setReporter(String reporterName, String inputDirectory) {
        return getText(execute("setReporter", reporterName, inputDirectory));
    }

    /**
     * Sets the reporter that generateReport uses, for a named test.
     *
     * @param reporterName   the reporter's name
     * @param inputDirectory the directory the report goes into
     * @param testName       the test's name
     * @return the host's answer
     */
    public String setReporter(String reporterName, String inputDirectory, String testName) {
        return getText(execute("setReporter", reporterName, inputDirectory, testName));
    }

    /**
     * Sets the project's base directory.
     *
     * @param projectBaseDirectory the directory
     */
    public void setProjectBaseDirectory(String projectBaseDirectory) {
        execute("setProjectBaseDirectory", projectBaseDirectory);
    }

    /**
     * Installs an application on the device.
     *
     * @param path       the application's path
     * @param instrument whether to instrument it
     * @param keepData   whether to keep the data of an installed version
     * @return true when installed
     */
    public boolean install(String path, boolean instrument, boolean keepData) {
        // The host's answer only comes back when its status is TRUE, so failure arrives as the
        // InternalException from execute rather than as false.
        return isSuccess(execute("install", path, instrument, keepData));
    }

    /**
     * Installs an application signed with a custom keystore.
     *
     * @param path             the application's path
     * @param instrument       whether to instrument it
     * @param keepData         whether to keep the data of an installed version
     * @param keystorePath     the keystore's path
     * @param keystorePassword the keystore's password
     * @param keyAlias         the key's alias
     * @param keyPassword      the key's password
     * @return true when installed
     */
    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData, String keystorePath,
                                             String keystorePassword, String keyAlias, String keyPassword) {
        // Failure, as for install, arrives as an exception.
        return isSuccess(execute("installWithCustomKeystore", path, instrument, keepData, keystorePath,
                keystorePassword, keyAlias, keyPassword));
    }

    /**
     * Plays an audio file on the device.
     *
     * @param audioFile the file's path
     */
    public void startAudioPlay(String audioFile) {
        execute("startAudioPlay", audioFile);
    }

    /**
     * Makes the device's camera capture the given picture.
     *
     * @param picturePath the picture's path
     */
    public void simulateCapture(String picturePath) {
        execute("simulateCapture", picturePath);
    }

    /**
     * Generates the report of the test.
     *
     * @return the report's location
     */
    public String generateReport() {
        return getText(execute("generateReport"));
    }

    /**
     * Generates the report of the test.
     *
     * @param releaseClient whether to release the client afterwards
     * @return the report's location
     */
    public String generateReport(boolean releaseClient) {
        return getText(execute("generateReport", releaseClient));
    }

    /**
     * Generates the report of the test.
     *
     * @param releaseClient whether to release the client afterwards
     * @param propFilePath  the path of a properties file for the report
     * @return the report's location
     */
    public String generateReport(boolean releaseClient, String propFilePath) {
        return getText(execute("generateReport", releaseClient, propFilePath));
    }

    /**
     * Releases the client and its device on the host.
     */
    public void releaseClient() {
        execute("releaseClient");
    }

    /**
     * Copies a file of the remote machine to a local file.
     *
     * @param remoteLocation the file's path on the remote machine
     * @param timeout        how long the copy may take, in milliseconds
     * @param localFile      the local file or directory
     * @throws Exception when the copy fails
     */
    public void getRemoteFile(String remoteLocation, int timeout, String localFile) throws Exception {
        execute("getRemoteFile", remoteLocation, timeout, localFile);
    }

    /**
     * Sets a property of the session on the host.
     *
     * @param property the property's name
     * @param value    its value
     */
    public void setProperty(String property, String value) {
        execute("setProperty", property, value);
    }

    /**
     * @return the result of the last command
     */
    public Map<String, Object> getLastCommandResultMap() {
        // Null until a call has returned; each later call replaces it, so read it right after the
        // call it belongs to.
        return lastCommandResultMap;
    }

    void lockPreReservedDevice(int timeout) {
        execute("lockPreReservedDevice", timeout);
    }

    /**
     * Registers the remote path that stands for a local path in the arguments of later calls.
     */
    protected void setRemoteFileMapping(String localPath, String remotePath) {
        remoteFileMapping.put(localPath, remotePath);
    }

    /**
     * Calls the method on the host, each argument that is a mapped local path replaced by its
     * remote path, and keeps the result for getLastCommandResultMap.
     */
    protected Map<String, Object> execute(String methodName, Object... args) {
        // Any argument equal to a registered local path is replaced, whatever its position or
        // meaning; with no arguments the host gets only the caller struct.
        Object[] remoteArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integers and booleans never equal a String key, so they are passed on as they are.
            String remotePath = remoteFileMapping.get(args[i]);
            remoteArgs[i] = remotePath != null ? remotePath : args[i];
        }
        // Assigned only after the host answers, so a call that throws leaves the previous result
        // here.
        lastCommandResultMap = internals.execute(methodName, remoteArgs);
        return lastCommandResultMap;
    }

    @Override
    protected String getClientType() {
        // Sent with every call in the caller struct, together with getVersion.
        return "Java";
    }

    @Override
    protected String getVersion() {
        // Sent to the host as the caller's version with every call.
        return "11.3";
    }

    private static String getText(Map<String, Object> result) {
        // Null when the answer has no text; a text that is not a String throws ClassCastException.
        return (String) result.get("text");
    }

    private static boolean isSuccess(Map<String, Object> result) {
        // Only Boolean TRUE counts; a missing status or any other value is false.
        return Boolean.TRUE.equals(result.get("status"));
    }
}
