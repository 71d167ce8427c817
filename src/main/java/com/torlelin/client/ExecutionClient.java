/*
 * Adapts the inherited remote client for a grid execution node. Before a command that names a
 * local file (app, keystore, audio clip, picture, project folder), the file is uploaded through
 * FileTransferService and its local path is paired with the returned remote path via
 * setRemoteFileMapping; only then does the inherited call run. Every execute result flagged with
 * download-file is fetched back, and its "source" entry is replaced by the download result.
 * Device-management methods throw, while video recording methods only log and return a message.
 * Report generation stores a test id in system properties and can hand this client back to the
 * GridClient for device release.
 */
package com.torlelin.client;

import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadInfo;
import com.torlelin.client.file.transfer.FileTransferService;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class ExecutionClient extends Client {
    private ILogger logger;
    private GridClient gridClient;
    private String sessionId;
    private ConnectionInfo connectionInfo;


    ExecutionClient(GridClient gridClient, String ehmHostOrIp, int ehmPort, boolean secured, String sessionId,
                    String urlPathPrefix) {

        super(ehmHostOrIp, ehmPort, secured, sessionId, urlPathPrefix);
        this.gridClient = gridClient;
        this.sessionId = sessionId;
        // The transfer connection uses the session id with every colon replaced by an underscore,
        // so "a:b" becomes "a_b"; the base client and getSessionId keep the unchanged id.
        this.connectionInfo = new ConnectionInfo(ehmHostOrIp, sessionId.replaceAll(":", "_"), ehmPort, urlPathPrefix, secured);
        this.logger = Utils.initDefaultLogger(Level.INFO);
    }


    @Override
    public void setDevice(String device) {
        // Never returns normally: the helper always throws an InternalException with
        // INTERNAL_ERROR, so nothing reaches the server.
        handleNotAuthorizedMethodExecutionException("setDevice");
    }

    @Override
    public String waitForDevice(String query, int timeout) {
        return handleNotAuthorizedMethodExecutionException("waitForDevice");
    }

    @Override
    public String addDevice(String serialNumber, String deviceName) {
        return handleNotAuthorizedMethodExecutionException("addDevice");
    }

    @Override
    public String getDevicesInformation() {
        return handleNotAuthorizedMethodExecutionException("getDevicesInformation");
    }

    @Override
    public void startVideoRecord() {
        // Unlike the device methods, this does not throw; the helper only logs at DEBUG, and no
        // command is sent.
        handleNotAuthorizedMethodExecutionWarning("startVideoRecord");
    }

    @Override
    public String stopVideoRecord() {
        return handleNotAuthorizedMethodExecutionWarning("stopVideoRecord");
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory) {

        // The directory passed on to the base client and returned to the caller is whatever
        // createTestReportDirectory yields, not the argument as given.
        inputDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName, inputDirectory);

        return inputDirectory;
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory, String testName) {

        inputDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName, inputDirectory, testName);

        return inputDirectory;
    }

    @Override
    public void setProjectBaseDirectory(String projectBaseDirectory) {
        // The folder is compressed with this filter and uploaded before the base call. Any upload
        // failure other than InternalException is logged and swallowed, so the base call still
        // runs.
        FileFilter fileFilter = Utils.getProjectBaseDirectoryFileFilter();
        uploadFolderToRemoteMachine(projectBaseDirectory, fileFilter);
        super.setProjectBaseDirectory(projectBaseDirectory);
    }

    @Override
    public boolean install(String path, boolean instrument, boolean keepData) {

        // Upload must precede the base call so the remote mapping for this path already exists
        // when the install command is sent.
        uploadFileToRemoteMachine(path);

        return super.install(path, instrument, keepData);
    }

    @Override
    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData, String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {

        // The keystore goes up before the app; if either path looks like a file but does not
        // exist, an exception is thrown before anything is installed.
        uploadFileToRemoteMachine(keystorePath);

        uploadFileToRemoteMachine(path);

        return super.installWithCustomKeystore(path, instrument, keepData, keystorePath, keystorePassword, keyAlias, keyPassword);
    }

    @Override
    public void startAudioPlay(String audioFile) {

        uploadFileToRemoteMachine(audioFile);

        super.startAudioPlay(audioFile);
    }

    @Override
    public void simulateCapture(String picturePath) {

        uploadFileToRemoteMachine(picturePath);

        super.simulateCapture(picturePath);
    }


    @Override
    public String generateReport() {
        // Goes through this class's execute override, so a download-file result is fetched first.
        // This variant releases the device whenever a GridClient is present, with no flag to
        // prevent it.
        Map<String, Object> result = execute("generateReport");
        String text = (String) result.get("text");
        setTestId(text);
        if (gridClient != null) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        }
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient) {

        // The release flag is sent to the server and also decides locally whether the GridClient
        // releases the device.
        Map<String, Object> result = execute("generateReport", releaseClient);
        String text = (String) result.get("text");
        setTestId(text);
        if (releaseClient) {
            if (gridClient != null) {
                logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
                gridClient.releaseDeviceFromExecution(this);
            }
        }
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient, String propFilePath) {

        Map<String, Object> result = execute("generateReport", releaseClient, propFilePath);
        String text = (String) result.get("text");
        setTestId(text);
        if (releaseClient) {
            if (gridClient != null) {
                logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
                gridClient.releaseDeviceFromExecution(this);
            }
        }
        return text;
    }

    @Override
    public void releaseClient() {
        // The base release runs first; the grid-side release follows only when a GridClient was
        // supplied, otherwise the miss is just logged.
        super.releaseClient();
        if (gridClient != null) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        } else {
            logger.log(Level.DEBUG, "The method releaseClient failed to releaseDeviceFromExecution, gridClient is null", null);
        }

    }

    @Override
    public void getRemoteFile(String remoteLocation, int timeout, String localFile) throws Exception {

        // Bypasses execute and fetches directly; an empty derived destination returns the remote
        // path without any transfer.
        String destination = Utils.getDestinationDirectory(remoteLocation, localFile);
        DownloadInfo downloadInfo = new DownloadInfo(destination, remoteLocation);
        downloadFileFromRemoteMachine(downloadInfo);
    }


    @Override
    protected Map<String, Object> execute(String methodName, Object... args) {
        try {
            // After a successful call, a result marked for download has its "source" set to the
            // download result, unless that is null.
            Map<String, Object> mapResult = super.execute(methodName, args);
            if (toDownloadFile(mapResult)) {
                String downloadDestination = downloadFileFromRemoteMachine();
                if (downloadDestination != null) {
                    mapResult.put("source", downloadDestination);
                }
            }
            return mapResult;
        } catch (InternalException e) {
            // XML-RPC failures are reported as connectivity problems
            if (e.getCause() != null && e.getCause() instanceof XmlRpcException) {
                throw new InternalException(e.getCause(), "Connectivity Exception", InternalException.INTERNAL_ERROR);
            }
            throw e;
        }

    }


    // When the report result is a URL, stores its last path segment as the test id of the current thread
    private void setTestId(String text) {
        if (text == null) {
            return;
        }
        if (text.toLowerCase().startsWith("http://") || text.toLowerCase().startsWith("https://")) {
            int index = text.lastIndexOf('/');
            if (index >= 0) {
                String testId = text.substring(index + 1);
                System.setProperty("test.id." + Thread.currentThread().getId(), testId);
                if (System.getProperty("manager.url") == null) {
                    System.setProperty("manager.url", text.split("\\/\\#")[0]);
                }
            }
        }
    }


    private boolean toDownloadFile(Map<String, Object> mapResult) {
        // Only a value equal to Boolean.TRUE counts; a string such as "true" does not trigger a
        // download.
        return mapResult != null && mapResult.get("download-file") != null && mapResult.get("download-file").equals(Boolean.TRUE);

    }

    private String downloadFileFromRemoteMachine() {

        Map<String, Object> map = getLastCommandResultMap();
        String clientFile = (String) map.get("client-file");
        String remoteMachineFile = (String) map.get("remote-file");
        Boolean toDecompressFile = (Boolean) map.get("decompress-file");

        // When a check fails, the remote path itself is returned, so execute puts that path in
        // "source"; if the remote path is null, "source" stays unchanged.
        if (checkDownloadParameters(clientFile, remoteMachineFile)) {
            return downloadFileFromRemoteMachine(new DownloadInfo(clientFile, remoteMachineFile, toDecompressFile));
        } else {
            return remoteMachineFile;
        }
    }

    private boolean checkDownloadParameters(String clientFile, String remoteMachineFile) {
        // The remote path is checked first, so a request missing both values logs only the
        // remote-path message.
        if (remoteMachineFile == null || remoteMachineFile.isEmpty()) {
            logger.log(Level.DEBUG, "Error: No remote machine file destination found at download request", null);
            return false;
        }
        if (clientFile == null || clientFile.isEmpty()) {
            logger.log(Level.DEBUG, "There is no download destination specified, file location on remote machine: " +
                    remoteMachineFile + ", you can download the file via 'getRemoteFile' method", null);
            return false;
        }
        return true;
    }


    private String downloadFileFromRemoteMachine(DownloadInfo downloadInfo) {

        // An empty destination skips the transfer and returns the remote path, matching the
        // fallback used when parameters are missing.
        if (downloadInfo.getFileDestination().isEmpty()) {
            logger.log(Level.DEBUG, "File download destination not specified, you can download the file through 'getRemoteFile' method," +
                    " file location on remote machine: " + downloadInfo.getFilePathOnRemoteMachine(), null);
            return downloadInfo.getFilePathOnRemoteMachine();
        } else {
            return FileTransferService.downloadFileFromRemoteMachine(downloadInfo, connectionInfo);
        }

    }


    private void uploadFolderToRemoteMachine(String folderToUpload, FileFilter fileFilter) {

        // Declared outside the try so the finally block can delete the temporary archive whether
        // the upload succeeded or failed.
        File compressedFileToUpload = null;
        try {
            compressedFileToUpload = Utils.compressFolder(folderToUpload, fileFilter);
            String relativePathOnRemoteMachine = FileTransferService.uploadFolderToRemoteMachine(compressedFileToUpload, connectionInfo);
            setRemoteFileMapping(folderToUpload, relativePathOnRemoteMachine);
        } catch (InternalException e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
            // InternalException is rethrown so its error code reaches the caller; other exceptions
            // fall through to the next handler and are only logged.
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
        } finally {
            Utils.deleteFileOrDirectory(compressedFileToUpload);
        }
    }

    private void uploadFileToRemoteMachine(String path) {
        // Values that isFilePath rejects are left untouched and passed to the server as given,
        // with no upload and no mapping.
        if (!Utils.isFilePath(path)) {
            return;
        }

        File fileToUpload = new File(path);
        if (!fileToUpload.exists()) {
            handleFileNotExistError(path);
        } else {
            String relativePathOnRemoteMachine = FileTransferService.uploadFileToRemoteMachine(fileToUpload, connectionInfo);
            setRemoteFileMapping(path, relativePathOnRemoteMachine);
        }
    }


    private void handleFileNotExistError(String path) {
        String errorMessage = "File: " + path + " not exists.";
        logger.log(Level.WARN, errorMessage, null);
        // Reported as USER_INPUT_ERROR, unlike the INTERNAL_ERROR used for forbidden methods.
        throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionException(String methodName) {
        String errorMessage = String.format("The method %s could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        // Declared to return String so callers can write "return handle...", but it always throws
        // first.
        throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionWarning(String methodName) {
        String errorMessage = String.format("The method %s currently could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        return errorMessage;
    }


    /**
     * Returns the session id as given to the constructor, with colons intact.
     */
    String getSessionId() {
        return sessionId;
    }

}
