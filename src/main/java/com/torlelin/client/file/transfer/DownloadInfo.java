package com.torlelin.client.file.transfer;

/**
 * A file to download from the remote machine, and where to put it.
 */
public class DownloadInfo {

    /**
     * With decompress, the directory the archive is unpacked into, not the archive's own path.
     */
    private final String fileDestination;
    private final String filePathOnRemoteMachine;
    /**
     * Boxed so null can be given; isDecompress treats null like FALSE.
     */
    private final Boolean decompress;

    /**
     * Creates a new instance of <i>DownloadInfo</i> for a file that is saved as it is.
     *
     * @param fileDestination         the local path to save the file at
     * @param filePathOnRemoteMachine the file's path on the remote machine
     */
    public DownloadInfo(String fileDestination, String filePathOnRemoteMachine) {
        // Always saves the file as it is; the three-argument form is needed to unpack a zip.
        this(fileDestination, filePathOnRemoteMachine, false);
    }

    /**
     * Creates a new instance of <i>DownloadInfo</i>
     *
     * @param fileDestination         the local path to save the file at, or the directory to unpack it into
     * @param filePathOnRemoteMachine the file's path on the remote machine
     * @param decompress              TRUE: the file is a zip archive to unpack; null or FALSE: save it as it is
     */
    public DownloadInfo(String fileDestination, String filePathOnRemoteMachine, Boolean decompress) {
        this.fileDestination = fileDestination;
        this.filePathOnRemoteMachine = filePathOnRemoteMachine;
        this.decompress = decompress;
    }

    /**
     * @return the local path to save the file at
     */
    public String getFileDestination() {
        return fileDestination;
    }

    /**
     * @return the file's path on the remote machine
     */
    public String getFilePathOnRemoteMachine() {
        return filePathOnRemoteMachine;
    }

    boolean isDecompress() {
        return Boolean.TRUE.equals(decompress);
    }
}
